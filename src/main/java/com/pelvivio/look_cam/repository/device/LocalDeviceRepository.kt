/*
 * Keeps the locally stored camera list and turns it into domain models, and works out each
 * device's live status through the PPCS SDK. A status check first reads the cached entity, then
 * takes one of four exits in order: no SDK, a restriction policy verdict, a bare online probe when
 * the device is not cached, or a full access check. After a successful access check, values the
 * device reported (time flag, device type, network identity) are written back to the local store
 * before the snapshot is built. Mutations that change the device list notify the optional
 * list-change listener, and deletions also clear selection references.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.datasource.media.DeviceSelectionCleaner
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessState
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.PpcsOnlineState
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.push.DeviceListChangeListener

/**
 * The SDK, policy, listener and cleaner are optional collaborators. With a null SDK every status
 * check reports Offline without contacting the device. With the default policy, None, whether a
 * status is ever restricted depends on that policy's resolve.
 */
class LocalDeviceRepository(
    private val localDataSource: DeviceLocalDataSource,
    private val ppcsSdk: PpcsBootstrapSdk?,
    private val accessChecker: PpcsAccessChecker,
    private val logger: Logger,
    private val statusRestrictionPolicy: DeviceStatusRestrictionPolicy = DeviceStatusRestrictionPolicy.None,
    private val deviceListChangeListener: DeviceListChangeListener? = null,
    private val deviceSelectionCleaner: DeviceSelectionCleaner? = null
) : DeviceRepository, BaseRepository() {

    /**
     * Every listed device starts as Offline because no network call is made here. Live status
     * comes only from the status-check methods, so callers must run those per device to show
     * anything else.
     */
    override suspend fun loadDevices(): AppResult<List<Device>> = safeCall {
        // The thumbnail path is looked up once per entity, so the cost grows with the list size.
        // The 4G flag uses the same resolved-versus-expected rule as the status check.
        localDataSource.readDeviceList().map { entity ->
            Device(
                deviceId = entity.deviceId,
                alias = entity.alias,
                status = DeviceStatus.Offline,
                thumbnailPath = localDataSource.getDeviceThumbnailPath(entity.deviceId),
                isFourGDevice = resolveDisplayedNetworkType(
                    deviceType = entity.deviceType,
                    iccid = entity.iccid,
                    expectedFourG = entity.expectedFourG,
                    networkTypeResolved = entity.networkTypeResolved
                ),
                supportsTimeFlag = entity.supportsTimeFlag,
                timeStatus = entity.timeStatus,
                sortIndex = entity.index
            )
        }
    }

    /**
     * Runs the same check as checkDeviceStatusWithSource and drops the source and session flags.
     * Errors pass through unchanged because AppResult.Error holds no data type to convert.
     */
    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        return when (val result = checkDeviceStatusWithSource(deviceId)) {
            is AppResult.Success -> AppResult.Success(result.data.snapshot)
            is AppResult.Error -> result
        }
    }

    override suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        return when (val result = refreshDeviceStatusWithSource(deviceId)) {
            is AppResult.Success -> AppResult.Success(result.data.snapshot)
            is AppResult.Error -> result
        }
    }

    /**
     * forceOnlineProbe is false here and in the refresh variant, so every status check ends in the
     * access-check path or an earlier exit. It never forces a probe.
     */
    override suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        return checkDeviceStatusInternal(deviceId = deviceId, forceOnlineProbe = false)
    }

    /**
     * Differs from the cached check only in bypassStatusCache. That flips the access checker's
     * third argument to false and selects the StatusCheck session purpose.
     */
    override suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        return checkDeviceStatusInternal(
            deviceId = deviceId,
            forceOnlineProbe = false,
            bypassStatusCache = true
        )
    }

    /**
     * The exits are tried in a fixed order: missing SDK, restriction policy, missing cache entry,
     * access check. The restriction policy therefore wins even for devices that are not in local
     * storage. Every successful result is tagged FreshCheck.
     */
    private suspend fun checkDeviceStatusInternal(
        deviceId: String,
        forceOnlineProbe: Boolean,
        bypassStatusCache: Boolean = false
    ): AppResult<DeviceStatusCheckResult> {
        return safeCallResult {
            // scene only prefixes log lines, so the two entry points can be told apart in logs.
            val scene = if (bypassStatusCache) "refreshDeviceStatus" else "checkDeviceStatus"
            val device = localDataSource.readDevice(deviceId)
            // Defaults for an uncached device are no time flag, time status 0 and an empty type.
            // These feed the snapshot whenever the device reports nothing newer.
            val cachedSupportTimeFlag = device?.supportsTimeFlag ?: false
            val cachedTimeStatus = device?.timeStatus ?: 0
            val cachedDeviceType = device?.deviceType.orEmpty()
            // This is a var because a successful device-info read can replace it later. Until then
            // it reflects the cached expected-or-resolved rule.
            var isFourGDevice = resolveDisplayedNetworkType(
                deviceType = cachedDeviceType,
                iccid = device?.iccid,
                expectedFourG = device?.expectedFourG ?: false,
                networkTypeResolved = device?.networkTypeResolved ?: false
            )
            logger.i(TAG, "$scene.start device=$deviceId cached=${device != null}")

            // Without an SDK, both the probe status and the access status are Skipped. The result
            // is still Success, so callers cannot tell this apart from a real Offline device
            // except through those Skipped markers.
            if (ppcsSdk == null) {
                val result = DeviceStatusCheckResult(
                    snapshot = buildSnapshot(
                        status = DeviceStatus.Offline,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = cachedSupportTimeFlag,
                        timeStatus = cachedTimeStatus,
                        onlineProbeStatus = DeviceOnlineProbeStatus.Skipped,
                        accessCheckStatus = DeviceAccessCheckStatus.Skipped
                    ),
                    source = DeviceStatusCheckSource.FreshCheck
                )
                logger.w(TAG, "$scene.skipPpcs device=$deviceId status=${result.snapshot.status}")
                return@safeCallResult AppResult.Success(result)
            }

            // realDeviceId is used for the policy lookup, the platform label and logging. The SDK
            // calls below still receive the original deviceId.
            val realDeviceId = PpcsIdConverter.virtualToReal(deviceId)
            val platformType = platformTypeOf(realDeviceId)
            // A non-null status from the policy ends the check immediately, with no network
            // traffic and no cache updates.
            statusRestrictionPolicy.resolve(deviceId, realDeviceId)?.let { status ->
                val result = DeviceStatusCheckResult(
                    snapshot = buildSnapshot(
                        status = status,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = cachedSupportTimeFlag,
                        timeStatus = cachedTimeStatus,
                        onlineProbeStatus = DeviceOnlineProbeStatus.Skipped,
                        accessCheckStatus = DeviceAccessCheckStatus.Skipped
                    ),
                    source = DeviceStatusCheckSource.FreshCheck
                )
                logger.w(
                    TAG,
                    "$scene.restricted device=$deviceId real=$realDeviceId platform=$platformType final=$status"
                )
                return@safeCallResult AppResult.Success(result)
            }

            // An uncached id has no stored password, so only a reachability probe is possible and
            // no access check is made.
            if (device == null) {
                val probe = ppcsSdk.checkOnline(deviceId)
                val onlineProbe = toProbeStatus(probe.state)
                val probeDeviceStatus = toDeviceStatus(probe.state)
                logger.i(
                    TAG,
                    "$scene.onlineProbe.fallback device=$deviceId real=$realDeviceId platform=$platformType " +
                        "probe=$onlineProbe probeErrorCode=${probe.errorCode} probed=$probeDeviceStatus"
                )
                // A device that answers online but is not saved locally is reported as not found,
                // not as Online. For example, an unsaved id that probes Online yields
                // device_not_found, while an unsaved id that probes Offline or InvalidId yields
                // Success with that status.
                if (probeDeviceStatus == DeviceStatus.Online) {
                    return@safeCallResult AppResult.Error(
                        message = UiText.Resource(R.string.device_not_found)
                    )
                }

                val result = DeviceStatusCheckResult(
                    snapshot = buildSnapshot(
                        status = probeDeviceStatus,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = cachedSupportTimeFlag,
                        timeStatus = cachedTimeStatus,
                        onlineProbeStatus = onlineProbe,
                        accessCheckStatus = DeviceAccessCheckStatus.Skipped
                    ),
                    source = DeviceStatusCheckSource.FreshCheck
                )
                logger.w(TAG, "$scene.missingCache device=$deviceId final=${result.snapshot.status}")
                return@safeCallResult AppResult.Success(result)
            }

            // The third argument is true for the cached check and false on refresh. The purpose is
            // AccessCheck or StatusCheck to match, and the last argument is always true.
            val access = accessChecker.checkAccessDetail(
                deviceId,
                device.password,
                !bypassStatusCache,
                if (bypassStatusCache) PpcsSessionPurpose.StatusCheck else PpcsSessionPurpose.AccessCheck,
                true
            )
            val status = access.state
            // The same access state is mapped twice. finalDeviceStatus collapses NotInitialized
            // and UnknownError into Offline, while accessCheckStatus keeps them distinct for
            // diagnostics.
            val finalDeviceStatus = toDeviceStatus(status)
            val accessCheckStatus = toAccessCheckStatus(status)
            logger.i(
                TAG,
                "$scene.access " +
                    "device=$deviceId " +
                    "forceProbe=$forceOnlineProbe " +
                    "bypassStatusCache=$bypassStatusCache " +
                    "access=$accessCheckStatus final=$finalDeviceStatus " +
                    "loadDeviceInfo=${access.deviceInfo != null}"
            )

            // Login values override the cache only when a login response exists; otherwise the
            // cached values carry through unchanged. deviceType stays empty without a login so
            // that it never overwrites the stored type.
            val timeFlag = access.loginResponse?.supportsTimeFlag ?: cachedSupportTimeFlag
            val timeStatus = access.loginResponse?.timeStatus ?: cachedTimeStatus
            val deviceType = access.loginResponse?.deviceType.orEmpty()
            val deviceInfo = access.deviceInfo
            val resolvedDeviceType = deviceType.ifBlank { cachedDeviceType }
            // resolvedIccid feeds only the log line below. The 4G decision uses the ICCID from
            // device info directly.
            val resolvedIccid = deviceInfo?.iccid ?: device.iccid
            // The flag is recomputed only when device info came back. For example, type "X-4G"
            // with a null ICCID gives true, and type "WIFI" with a blank ICCID gives false.
            isFourGDevice = deviceInfo?.let { isFourGDevice(resolvedDeviceType, it.iccid) } ?: isFourGDevice

            if (access.loginResponse != null &&
                (timeFlag != cachedSupportTimeFlag || timeStatus != cachedTimeStatus)
            ) {
                // Cache writes are wrapped in runCatching so a storage failure cannot fail a
                // status check that already succeeded. The snapshot still carries the fresh
                // values.
                runCatching {
                    localDataSource.updateTimeFlagCapability(deviceId, timeFlag, timeStatus)
                }
            }
            // The comparison uses the raw login type, not resolvedDeviceType, so a blank reported
            // type never replaces a stored one.
            if (access.loginResponse != null && deviceType.isNotBlank() && deviceType != cachedDeviceType) {
                runCatching {
                    localDataSource.updateDeviceType(deviceId, deviceType)
                }
            }
            if (deviceInfo != null) {
                logger.d(
                    TAG,
                    "$scene.networkType.resolve device=$deviceId cachedExpectedFourG=${device.expectedFourG} " +
                        "cachedResolved=${device.networkTypeResolved} cachedDeviceType=$cachedDeviceType " +
                        "cachedIccid=${device.iccid.orEmpty()} loginDeviceType=$deviceType " +
                        "resolvedDeviceType=$resolvedDeviceType getDevInfoIccid=${deviceInfo.iccid.orEmpty()} " +
                        "resolvedIccid=${resolvedIccid.orEmpty()} finalIsFourG=$isFourGDevice"
                )
                // Once device info has been read, the device is marked resolved. From then on,
                // displayed 4G follows the device type and ICCID, and
                // updateExpectedNetworkTypeCache stops changing the expected hint.
                runCatching {
                    localDataSource.updateNetworkTypeResolved(deviceId, true)
                }
            }

            // orEmpty makes null and "" compare equal, so a device with no ICCID on either side
            // causes no write. When a field differs, null values from device info are stored as
            // empty strings.
            if (deviceInfo != null && (
                    deviceInfo.imei.orEmpty() != device.imei.orEmpty() ||
                        deviceInfo.iccid.orEmpty() != device.iccid.orEmpty()
                    )
            ) {
                runCatching {
                    localDataSource.updateDeviceNetworkIdentity(
                        deviceId = deviceId,
                        imei = deviceInfo.imei.orEmpty(),
                        iccid = deviceInfo.iccid.orEmpty()
                    )
                }
            }

            // Only this path carries openedNewSession and loginDevExecuted from the access result.
            // The earlier exits leave them at whatever defaults DeviceStatusCheckResult declares.
            val result = DeviceStatusCheckResult(
                snapshot = buildSnapshot(
                    status = finalDeviceStatus,
                    isFourGDevice = isFourGDevice,
                    supportsTimeFlag = timeFlag,
                    timeStatus = timeStatus,
                    onlineProbeStatus = DeviceOnlineProbeStatus.Skipped,
                    accessCheckStatus = accessCheckStatus
                ),
                source = DeviceStatusCheckSource.FreshCheck,
                openedNewSession = access.openedNewSession,
                loginDevExecuted = access.loginDevExecuted
            )
            logger.i(
                TAG,
                "$scene.complete device=$deviceId final=${result.snapshot.status} " +
                    "openedNew=${result.openedNewSession} loginDevExecuted=${result.loginDevExecuted}"
            )
            AppResult.Success(result)
        }
    }

    /**
     * Returns the stored password in plain form inside DeviceDetail. A missing id becomes an
     * AppResult.Error, never a null detail.
     */
    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> {
        return safeCallResult {
            val device = localDataSource.readDevice(deviceId)
            if (device == null) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(
                    DeviceDetail(
                        deviceId = device.deviceId,
                        alias = device.alias,
                        password = device.password,
                        hdMode = device.hdMode,
                        stream = device.stream,
                        deviceType = device.deviceType,
                        isFourGDevice = resolveDisplayedNetworkType(
                            deviceType = device.deviceType,
                            iccid = device.iccid,
                            expectedFourG = device.expectedFourG,
                            networkTypeResolved = device.networkTypeResolved
                        ),
                        imei = device.imei,
                        iccid = device.iccid,
                        suppressDefaultPasswordPrompt = device.suppressDefaultPasswordPrompt
                    )
                )
            }
        }
    }

    /**
     * The data source's false return is read as a duplicate id, so it maps to
     * device_add_uid_exist, not not-found. The listener fires only after a successful insert.
     */
    override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> {
        return safeCallResult {
            val added = localDataSource.addDevice(deviceId, alias, password)
            if (!added) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_add_uid_exist)
                )
            } else {
                deviceListChangeListener?.onDeviceListChanged()
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * Unlike addDevice and updateDeviceConnectionInfo, this does not notify
     * deviceListChangeListener. The id is passed to the data source untrimmed.
     */
    override suspend fun updateDevice(
        deviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateDevice(deviceId, alias, password)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * The ids are trimmed before storage and lookup. This differs from the other update methods,
     * which pass ids through as given.
     */
    override suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> {
        return safeCallResult {
            val normalizedOldDeviceId = oldDeviceId.trim()
            val normalizedNewDeviceId = newDeviceId.trim()

            // Only the new id is validated. An old id that is blank after trimming goes to the
            // data source and comes back as not found.
            if (normalizedNewDeviceId.isBlank()) {
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.device_add_id_invalid)
                )
            }

            val updated = localDataSource.updateDeviceConnectionInfo(
                oldDeviceId = normalizedOldDeviceId,
                newDeviceId = normalizedNewDeviceId,
                alias = alias,
                password = password
            )

            if (!updated) {
                // A false update is ambiguous, so the cause is inferred afterwards. For example,
                // old "A", new "B" with "B" already stored gives device_add_uid_exist, while old
                // "A", new "A" gives device_not_found without a second read.
                val duplicated = normalizedOldDeviceId != normalizedNewDeviceId &&
                    localDataSource.readDevice(normalizedNewDeviceId) != null
                AppResult.Error(
                    message = UiText.Resource(
                        if (duplicated) R.string.device_add_uid_exist else R.string.device_not_found
                    )
                )
            } else {
                deviceListChangeListener?.onDeviceListChanged()
                AppResult.Success(Unit)
            }
        }
    }


    /**
     * The stream value is stored as given. Any range rule for it is left to the data source and
     * its callers.
     */
    override suspend fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateDeviceStreamSettings(deviceId, hdMode, stream)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * A false return means no row matched the id, which surfaces as device_not_found.
     */
    override suspend fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean
    ): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateDefaultPasswordPromptSuppressed(deviceId, suppressed)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * This is the same storage call the status check makes after login, but here a missing device
     * is reported rather than ignored.
     */
    override suspend fun updateDeviceTypeCache(deviceId: String, deviceType: String): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateDeviceType(deviceId, deviceType)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    override suspend fun updateExpectedNetworkTypeCache(
        deviceId: String,
        expectedFourG: Boolean
    ): AppResult<Unit> {
        return safeCallResult {
            val existing = localDataSource.readDevice(deviceId)
            // A resolved device keeps its measured network type, so the hint is skipped and
            // Success is returned without writing. When the device is missing, the data source
            // call below reports not found.
            if (existing != null && existing.networkTypeResolved) {
                logger.d(
                    TAG,
                    "updateExpectedNetworkType.skipResolved device=$deviceId expectedFourG=$expectedFourG"
                )
                return@safeCallResult AppResult.Success(Unit)
            }
            val updated = localDataSource.updateExpectedNetworkType(deviceId, expectedFourG)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * Stores the values exactly as given. Unlike the status check, this performs no
     * compare-before-write.
     */
    override suspend fun updateDeviceNetworkIdentityCache(
        deviceId: String,
        imei: String,
        iccid: String
    ): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateDeviceNetworkIdentity(deviceId, imei, iccid)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * Passing false re-enables the expected-type hint for display and for
     * updateExpectedNetworkTypeCache.
     */
    override suspend fun updateNetworkTypeResolvedCache(
        deviceId: String,
        resolved: Boolean
    ): AppResult<Unit> {
        return safeCallResult {
            val updated = localDataSource.updateNetworkTypeResolved(deviceId, resolved)
            if (!updated) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                AppResult.Success(Unit)
            }
        }
    }


    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> {
        return safeCallResult {
            // The id is trimmed so it matches ids stored through updateDeviceConnectionInfo, and
            // the same trimmed id is passed to the cleaner.
            val normalizedDeviceId = deviceId.trim()
            val deleted = localDataSource.deleteDevice(normalizedDeviceId)
            if (!deleted) {
                AppResult.Error(
                    message = UiText.Resource(R.string.device_not_found)
                )
            } else {
                // References are cleared before listeners are notified, so anything reacting to
                // the list change no longer finds the deleted id selected.
                deviceSelectionCleaner?.clearDeletedDeviceReferences(normalizedDeviceId)
                deviceListChangeListener?.onDeviceListChanged()
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * The data source result is not checked, so this returns Success whenever no exception
     * escapes, including when the list was already empty.
     */
    override suspend fun deleteAllDevices(): AppResult<Unit> {
        return safeCallResult {
            localDataSource.deleteAllDevices()
            deviceSelectionCleaner?.clearAllDeviceReferences()
            deviceListChangeListener?.onDeviceListChanged()
            AppResult.Success(Unit)
        }
    }


    /**
     * Mapping for the bare online probe. NotInitialized and UnknownError display as Offline.
     */
    private fun toDeviceStatus(state: PpcsOnlineState): DeviceStatus {
        return when (state) {
            PpcsOnlineState.Online -> DeviceStatus.Online
            PpcsOnlineState.InvalidId -> DeviceStatus.InvalidId
            PpcsOnlineState.Offline -> DeviceStatus.Offline
            PpcsOnlineState.NotInitialized -> DeviceStatus.Offline
            PpcsOnlineState.UnknownError -> DeviceStatus.Offline
        }
    }

    /**
     * Mirrors toDeviceStatus but keeps NotInitialized and errors separate, so the snapshot records
     * why a device shows Offline.
     */
    private fun toProbeStatus(state: PpcsOnlineState): DeviceOnlineProbeStatus {
        return when (state) {
            PpcsOnlineState.Online -> DeviceOnlineProbeStatus.Online
            PpcsOnlineState.Offline -> DeviceOnlineProbeStatus.Offline
            PpcsOnlineState.InvalidId -> DeviceOnlineProbeStatus.InvalidId
            PpcsOnlineState.NotInitialized -> DeviceOnlineProbeStatus.NotInitialized
            PpcsOnlineState.UnknownError -> DeviceOnlineProbeStatus.Error
        }
    }

    /**
     * Every snapshot is built here, so all exits fill the same six fields.
     */
    private fun buildSnapshot(
        status: DeviceStatus,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        onlineProbeStatus: DeviceOnlineProbeStatus,
        accessCheckStatus: DeviceAccessCheckStatus
    ): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            onlineProbeStatus = onlineProbeStatus,
            accessCheckStatus = accessCheckStatus
        )
    }

    /**
     * Overload for access results. Ready is the only state that maps to Online.
     */
    private fun toDeviceStatus(state: PpcsAccessState): DeviceStatus {
        return when (state) {
            PpcsAccessState.Ready -> DeviceStatus.Online
            PpcsAccessState.PasswordError -> DeviceStatus.PasswordError
            PpcsAccessState.ConnectOver -> DeviceStatus.ConnectOver
            PpcsAccessState.InvalidId -> DeviceStatus.InvalidId
            PpcsAccessState.Denied -> DeviceStatus.Denied
            PpcsAccessState.Offline -> DeviceStatus.Offline
            PpcsAccessState.NotInitialized -> DeviceStatus.Offline
            PpcsAccessState.UnknownError -> DeviceStatus.Offline
        }
    }

    private fun toAccessCheckStatus(state: PpcsAccessState): DeviceAccessCheckStatus {
        return when (state) {
            PpcsAccessState.Ready -> DeviceAccessCheckStatus.Ready
            PpcsAccessState.PasswordError -> DeviceAccessCheckStatus.PasswordError
            PpcsAccessState.ConnectOver -> DeviceAccessCheckStatus.ConnectOver
            PpcsAccessState.InvalidId -> DeviceAccessCheckStatus.InvalidId
            PpcsAccessState.Denied -> DeviceAccessCheckStatus.Denied
            PpcsAccessState.Offline -> DeviceAccessCheckStatus.Offline
            PpcsAccessState.NotInitialized -> DeviceAccessCheckStatus.NotInitialized
            PpcsAccessState.UnknownError -> DeviceAccessCheckStatus.Error
        }
    }

    /**
     * Any non-blank ICCID alone makes the device 4G. Otherwise a case-insensitive "4g" anywhere in
     * the type decides, so "LC4G" and "lc-4g-x" both count.
     */
    private fun isFourGDevice(deviceType: String, iccid: String?): Boolean {
        return !iccid.isNullOrBlank() || deviceType.contains("4g", ignoreCase = true)
    }

    /**
     * Before resolution, the stored hint decides whatever type or ICCID is cached. For example,
     * resolved=false with expectedFourG=true and ICCID "" gives true.
     */
    private fun resolveDisplayedNetworkType(
        deviceType: String,
        iccid: String?,
        expectedFourG: Boolean,
        networkTypeResolved: Boolean
    ): Boolean {
        return if (networkTypeResolved) {
            isFourGDevice(deviceType, iccid)
        } else {
            expectedFourG
        }
    }

    /**
     * The label is used only in logs. "ABC-123-XYZ" yields "ABC", or "ABC(MYKJ)" when the
     * converter flags the id. An id with no dash is returned whole.
     */
    private fun platformTypeOf(realDeviceId: String): String {
        if (realDeviceId.isBlank()) {
            return "Unknown"
        }
        return buildString {
            append(realDeviceId.substringBefore('-'))
            if (PpcsIdConverter.isMykjPlatform(realDeviceId)) {
                append("(MYKJ)")
            }
        }
    }
    /**
     * The tag is shared by every log line in this repository.
     */
    private companion object {
        const val TAG = "LocalDeviceRepo"
    }
}
