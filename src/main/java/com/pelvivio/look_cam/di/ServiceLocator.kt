/*
 * Builds the app-wide object graph once per process and hands each piece out through a getter that
 * throws until init has run. init creates the parts in a fixed order because later constructors
 * read earlier getters: the session manager comes before the access checker, the checker before
 * the SDK adapter, the push coordinator and device repository before the parts that need them, and
 * the repositories before the download center. Live-preview and cloud-playback controllers are not
 * built in init. They are created on first request per trimmed device id and kept in lock-guarded
 * maps until a release method stops them. The lifecycle and release helpers read the nullable
 * fields, so most of them do nothing before init or after resetForTest, which stops retained
 * controllers and drops every reference it nulls so init can run again.
 */
package com.pelvivio.look_cam.di

import android.app.Application
import android.content.pm.ApplicationInfo

import androidx.core.content.ContextCompat

import com.kongzue.dialogx.DialogX
import com.pelvivio.dialog.api.DialogBackDispatcher
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.DialogUiConfig
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.dialogx.DialogXDialogsFactory
import com.pelvivio.dialog.dialogx.DialogXRendererConfig
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.ConsentManager
import com.pelvivio.look_cam.ads.UmpConsentManager
import com.pelvivio.look_cam.base.network.NetworkAvailabilityMonitor
import com.pelvivio.look_cam.base.network.NetworkAvailabilityMonitorFactory
import com.pelvivio.look_cam.base.permission.PermissionRequester
import com.pelvivio.look_cam.base.permission.PermissionRequesterFactory
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.LoggerFactory
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.common.toast.AppToaster
import com.pelvivio.look_cam.common.toast.DialogXPopTipToaster
import com.pelvivio.look_cam.common.toast.DialogXToasterInitializer
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.MmkvDeviceUsageStore
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.datasource.message.AlarmMessageLocalDataSourceImpl
import com.pelvivio.look_cam.datasource.message.NetworkMessageRemoteDataSource
import com.pelvivio.look_cam.datasource.prefs.LegacyWifiPasswordStore
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchDataSource
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackControllerImpl
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfVideoListRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.live.InMemoryLivePreviewSessionHandoffStore
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewControllerImpl
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewSessionHandoffStore
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsConnectRestrictionPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ppcs.session.PpcsWarmSessionAppStateController
import com.pelvivio.look_cam.ppcs.session.PpcsWarmSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.push.MmkvPushTokenStore
import com.pelvivio.look_cam.push.NetworkPushRepository
import com.pelvivio.look_cam.push.PushCoordinator
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cloud.CachedCloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudObsRegionStartupSyncCoordinator
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepositoryImpl
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.devfile.CachedDeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.PpcsDeviceFileRepository
import com.pelvivio.look_cam.repository.device.AlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.ApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.DevicePasswordRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusStore
import com.pelvivio.look_cam.repository.device.DeviceStatusStoreImpl
import com.pelvivio.look_cam.repository.device.ImeiDeviceLookupRepository
import com.pelvivio.look_cam.repository.device.IrSettingsRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.repository.device.LegacyMykjStatusRestrictionPolicy
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.device.NetworkImeiDeviceLookupRepository
import com.pelvivio.look_cam.repository.device.PpcsAlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsApDeviceProvisioningRepository
import com.pelvivio.look_cam.repository.device.PpcsDeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.PpcsDevicePasswordRepository
import com.pelvivio.look_cam.repository.device.PpcsIrSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsLanSearchRepository
import com.pelvivio.look_cam.repository.device.PpcsSdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsWifiConfigRepository
import com.pelvivio.look_cam.repository.device.SdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.WifiConfigRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.repository.message.CachedMessageRepository
import com.pelvivio.look_cam.repository.message.LocalMessageRepository
import com.pelvivio.look_cam.repository.message.MessageRepository
import com.pelvivio.look_cam.review.GooglePlayInAppReviewManager
import com.pelvivio.look_cam.review.InAppReviewManager
import com.pelvivio.look_cam.review.MmkvReviewPromptStateStore
import com.pelvivio.look_cam.review.PersistentReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.startup.InMemoryStartupBootstrapStore
import com.pelvivio.look_cam.startup.StartupBootstrapStore
import com.pelvivio.look_cam.ui.device.filter.PersistentSharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.dialog.DialogService
import com.pelvivio.look_cam.ui.dialog.LegacyDialogServiceAdapter
import com.pelvivio.look_cam.ui.download.AndroidDownloadNotificationController
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadCenterStore
import com.pelvivio.look_cam.ui.download.DownloadNotificationController
import com.pelvivio.look_cam.ui.download.MmkvDownloadCenterStore
import com.pelvivio.look_cam.ui.media.preview.InMemoryMediaPreviewSessionStore
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.runBlocking

/**
 * A Kotlin object has one instance per class loader, so every field below is process-wide shared
 * state. init and resetForTest are the only places that write the service fields.
 */
object ServiceLocator {
    private const val TAG = "ServiceLocator"
    /**
     * Passed to the session manager as enableWarmSession. The warm-session and app-state helpers
     * below reach that behaviour only by casting the manager to PpcsWarmSessionController or
     * PpcsWarmSessionAppStateController, and they skip silently when the cast fails.
     */
    private const val ENABLE_PPCS_WARM_SESSION = true
    /**
     * Bottom-menu text size in sp, used only by dialogXRendererConfig at init.
     * refreshDialogXThemeResources builds its config without it.
     */
    private const val DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP = 16
    // Points the cloud API, push/message and IMEI lookup clients at one server, e.g. a stand-in
    // on this machine (http://127.0.0.1:18080/); unset keeps the three production addresses.
    private const val SERVER_URL_PROPERTY = "lookcam.server.url"

    /**
     * Assigned only in init. The create*Controller helpers and refreshDialogXThemeResources read
     * it. Reading it before the first init throws UninitializedPropertyAccessException rather than
     * the "not initialized" message the getters give.
     */
    private lateinit var app: Application
    /**
     * Each backing field stays null until init assigns it. The matching getter wraps it in
     * requireNotNull, so access before init, or after resetForTest, throws
     * IllegalArgumentException with the "ServiceLocator not initialized" message.
     */
    private var _toaster: AppToaster? = null
    private var _consentManager: ConsentManager? = null
    private var _inAppReviewManager: InAppReviewManager? = null
    private var _pushCoordinator: PushCoordinator? = null
    private var _ppcsSdk: PpcsBootstrapSdk? = null
    private var _ppcsAccessChecker: PpcsAccessChecker? = null
    private var _ppcsSessionManager: PpcsSessionManager? = null
    private var _permissionRequester: PermissionRequester? = null
    private var _networkAvailabilityMonitor: NetworkAvailabilityMonitor? = null
    /**
     * The cloud API client. It is built on the cloud base URL and used only by
     * NetworkCloudRepository.
     */
    private var _networkClient: NetworkClient? = null
    /**
     * Built on the push base URL, which carries the "4gcardv/" path. The push repository and the
     * message remote data source both share this one client.
     */
    private var _legacyNetworkClient: NetworkClient? = null
    /**
     * Built on the separate lookup base URL and handed only to NetworkImeiDeviceLookupRepository.
     */
    private var _imeiLookupNetworkClient: NetworkClient? = null
    private var _imeiDeviceLookupRepository: ImeiDeviceLookupRepository? = null
    private var _deviceRepository: DeviceRepository? = null
    /**
     * Has no public getter. init reads it back with requireNotNull only to pass it into
     * CachingDeviceRepository.
     */
    private var _deviceStatusStore: DeviceStatusStore? = null
    private var _deviceUsageStore: DeviceUsageStore? = null
    private var _lanSearchRepository: LanSearchRepository? = null
    private var _apDeviceProvisioningRepository: ApDeviceProvisioningRepository? = null
    private var _wifiConfigRepository: WifiConfigRepository? = null
    private var _sdCardSettingsRepository: SdCardSettingsRepository? = null
    private var _irSettingsRepository: IrSettingsRepository? = null
    private var _alarmSettingsRepository: AlarmSettingsRepository? = null
    private var _devicePasswordRepository: DevicePasswordRepository? = null
    private var _deviceMaintenanceRepository: DeviceMaintenanceRepository? = null
    private var _mediaRepository: MediaRepository? = null
    private var _mediaOperatePrefs: MediaOperatePrefs? = null
    private var _sharedDeviceSelectionStore: SharedDeviceSelectionStore? = null
    private var _mediaPreviewSessionStore: MediaPreviewSessionStore? = null
    private var _livePreviewSessionHandoffStore: LivePreviewSessionHandoffStore? = null
    /**
     * There are four independent invalidation stores, one each for the cloud, local media, message
     * and SD pages. The download center receives the cloud, SD and local media ones. The cloud one
     * is also marked by the region-sync callback in init.
     */
    private var _cloudRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _messageRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _sdRefreshInvalidationStore: RefreshInvalidationStore? = null
    private var _startupBootstrapStore: StartupBootstrapStore? = null
    private var _messageRepository: MessageRepository? = null
    private var _deviceFileRepository: DeviceFileRepository? = null
    private var _cloudRepository: CloudRepository? = null
    private var _cloudObsRegionStartupSyncCoordinator: CloudObsRegionStartupSyncCoordinator? = null
    private var _legacyCloudDownloadRepository: LegacyCloudDownloadRepository? = null
    /**
     * Neither this field nor the notification controller has a getter. Both are built only to be
     * passed into DownloadCenterRepository. resetForTest also calls clear on the notification
     * controller.
     */
    private var _downloadCenterStore: DownloadCenterStore? = null
    private var _downloadNotificationController: DownloadNotificationController? = null
    private var _downloadCenterRepository: DownloadCenterRepository? = null
    private var _dialogService: DialogService? = null
    private var _dialogs: Dialogs? = null
    private var _dialogBackDispatcher: DialogBackDispatcher? = null

    // Controllers are retained per trimmed device id; blank ids get an unretained instance.
    private val retainedLivePreviewControllersLock = Any()
    /**
     * linkedMapOf keeps insertion order. Because of that, the bulk release methods stop
     * controllers in the order they were first created. Each map is guarded only by its own lock,
     * so work on previews never waits on cloud playback and the reverse.
     */
    private val retainedLivePreviewControllers = linkedMapOf<String, LivePreviewController>()
    private val retainedCloudEncryptedPlaybackControllersLock = Any()
    private val retainedCloudEncryptedPlaybackControllers = linkedMapOf<String, CloudEncryptedPlaybackController>()
    private var _logger: Logger? = null
    private var _reviewPromptTracker: ReviewPromptTracker? = null

    /**
     * init writes this inside its synchronized block, but refreshDialogXThemeResources reads it
     * without a lock. Volatile makes the final write of true visible to other threads. Since that
     * write is the last statement of init, seeing true means every field init assigns has already
     * been set.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * All the getters below follow one pattern: they return the field or throw the same "not
     * initialized" error. The only exceptions are the *OrNull getters and
     * downloadCompletionTipCoordinator.
     */
    val logger: Logger
        get() = requireNotNull(_logger) { "ServiceLocator not initialized" }

    val toaster: AppToaster
        get() = requireNotNull(_toaster) { "ServiceLocator not initialized" }

    val permissionRequester: PermissionRequester
        get() = requireNotNull(_permissionRequester) { "ServiceLocator not initialized" }

    internal val networkAvailabilityMonitor: NetworkAvailabilityMonitor
        get() = requireNotNull(_networkAvailabilityMonitor) { "ServiceLocator not initialized" }

    internal val networkClient: NetworkClient
        get() = requireNotNull(_networkClient) { "ServiceLocator not initialized" }

    internal val legacyNetworkClient: NetworkClient
        get() = requireNotNull(_legacyNetworkClient) { "ServiceLocator not initialized" }

    internal val imeiLookupNetworkClient: NetworkClient
        get() = requireNotNull(_imeiLookupNetworkClient) { "ServiceLocator not initialized" }

    internal val imeiDeviceLookupRepository: ImeiDeviceLookupRepository
        get() = requireNotNull(_imeiDeviceLookupRepository) { "ServiceLocator not initialized" }

    val deviceRepository: DeviceRepository
        get() = requireNotNull(_deviceRepository) { "ServiceLocator not initialized" }

    internal val deviceUsageStore: DeviceUsageStore
        get() = requireNotNull(_deviceUsageStore) { "ServiceLocator not initialized" }

    val lanSearchRepository: LanSearchRepository
        get() = requireNotNull(_lanSearchRepository) { "ServiceLocator not initialized" }

    val apDeviceProvisioningRepository: ApDeviceProvisioningRepository
        get() = requireNotNull(_apDeviceProvisioningRepository) { "ServiceLocator not initialized" }

    val wifiConfigRepository: WifiConfigRepository
        get() = requireNotNull(_wifiConfigRepository) { "ServiceLocator not initialized" }

    internal val sdCardSettingsRepository: SdCardSettingsRepository
        get() = requireNotNull(_sdCardSettingsRepository) { "ServiceLocator not initialized" }

    internal val irSettingsRepository: IrSettingsRepository
        get() = requireNotNull(_irSettingsRepository) { "ServiceLocator not initialized" }

    internal val alarmSettingsRepository: AlarmSettingsRepository
        get() = requireNotNull(_alarmSettingsRepository) { "ServiceLocator not initialized" }

    internal val devicePasswordRepository: DevicePasswordRepository
        get() = requireNotNull(_devicePasswordRepository) { "ServiceLocator not initialized" }

    internal val deviceMaintenanceRepository: DeviceMaintenanceRepository
        get() = requireNotNull(_deviceMaintenanceRepository) { "ServiceLocator not initialized" }

    val mediaRepository: MediaRepository
        get() = requireNotNull(_mediaRepository) { "ServiceLocator not initialized" }

    val mediaOperatePrefs: MediaOperatePrefs
        get() = requireNotNull(_mediaOperatePrefs) { "ServiceLocator not initialized" }

    val sharedDeviceSelectionStore: SharedDeviceSelectionStore
        get() = requireNotNull(_sharedDeviceSelectionStore) { "ServiceLocator not initialized" }

    val mediaPreviewSessionStore: MediaPreviewSessionStore
        get() = requireNotNull(_mediaPreviewSessionStore) { "ServiceLocator not initialized" }

    internal val livePreviewSessionHandoffStore: LivePreviewSessionHandoffStore
        get() = requireNotNull(_livePreviewSessionHandoffStore) { "ServiceLocator not initialized" }

    val cloudRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_cloudRefreshInvalidationStore) { "ServiceLocator not initialized" }

    val localMediaRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_localMediaRefreshInvalidationStore) { "ServiceLocator not initialized" }

    val messageRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_messageRefreshInvalidationStore) { "ServiceLocator not initialized" }

    val sdRefreshInvalidationStore: RefreshInvalidationStore
        get() = requireNotNull(_sdRefreshInvalidationStore) { "ServiceLocator not initialized" }

    internal val startupBootstrapStore: StartupBootstrapStore
        get() = requireNotNull(_startupBootstrapStore) { "ServiceLocator not initialized" }

    val messageRepository: MessageRepository
        get() = requireNotNull(_messageRepository) { "ServiceLocator not initialized" }

    val deviceFileRepository: DeviceFileRepository
        get() = requireNotNull(_deviceFileRepository) { "ServiceLocator not initialized" }

    val cloudRepository: CloudRepository
        get() = requireNotNull(_cloudRepository) { "ServiceLocator not initialized" }

    internal val legacyCloudDownloadRepository: LegacyCloudDownloadRepository
        get() = requireNotNull(_legacyCloudDownloadRepository) { "ServiceLocator not initialized" }

    val dialogService: DialogService
        get() = requireNotNull(_dialogService) { "ServiceLocator not initialized" }

    val dialogs: Dialogs
        get() = requireNotNull(_dialogs) { "ServiceLocator not initialized" }

    val downloadCenterRepository: DownloadCenterRepository
        get() = requireNotNull(_downloadCenterRepository) { "ServiceLocator not initialized" }

    val dialogBackDispatcher: DialogBackDispatcher
        get() = requireNotNull(_dialogBackDispatcher) { "ServiceLocator not initialized" }

    internal val consentManager: ConsentManager
        get() = requireNotNull(_consentManager) { "ServiceLocator not initialized" }

    internal val inAppReviewManager: InAppReviewManager
        get() = requireNotNull(_inAppReviewManager) { "ServiceLocator not initialized" }

    internal val reviewPromptTracker: ReviewPromptTracker
        get() = requireNotNull(_reviewPromptTracker) { "ServiceLocator not initialized" }

    internal val pushCoordinator: PushCoordinator
        get() = requireNotNull(_pushCoordinator) { "ServiceLocator not initialized" }

    /**
     * Returns null instead of throwing. This suits callers that may run before init finishes or
     * after resetForTest.
     */
    internal val pushCoordinatorOrNull: PushCoordinator?
        get() = _pushCoordinator

    /**
     * Gives nullable access like pushCoordinatorOrNull. The lifecycle callbacks below read the
     * backing field directly in the same way.
     */
    internal val cloudObsRegionStartupSyncCoordinatorOrNull: CloudObsRegionStartupSyncCoordinator?
        get() = _cloudObsRegionStartupSyncCoordinator

    internal val ppcsSdk: PpcsBootstrapSdk
        get() = requireNotNull(_ppcsSdk) { "ServiceLocator not initialized" }

    internal val ppcsAccessChecker: PpcsAccessChecker
        get() = requireNotNull(_ppcsAccessChecker) { "ServiceLocator not initialized" }

    internal val ppcsSessionManager: PpcsSessionManager
        get() = requireNotNull(_ppcsSessionManager) { "ServiceLocator not initialized" }

    /**
     * Builds a new coordinator on every access. Each one wraps the current download center's
     * completionTips. Because it goes through the downloadCenterRepository getter, calling it
     * before init throws.
     */
    val downloadCompletionTipCoordinator: DownloadCompletionTipCoordinator
        get() = DownloadCompletionTipCoordinator(downloadCenterRepository.completionTips)

    /** Closes a prepared session lease from a plain thread; a failure is only logged. */
    internal fun releaseSessionLease(lease: PpcsSessionLease) {
        // runBlocking lets a non-suspending caller run the suspending close. It blocks the calling
        // thread until close returns. runCatching also catches anything runBlocking itself throws,
        // and the safe-call on _logger means the log is skipped when the locator has been reset.
        runCatching { runBlocking { lease.close() } }
            .onFailure { throwable -> _logger?.w(TAG, "sessionLease.release.failed", throwable) }
    }

    /**
     * Does nothing when no session manager exists or when the manager does not implement
     * PpcsWarmSessionController.
     */
    internal fun releaseWarmSessions(reason: String) {
        (_ppcsSessionManager as? PpcsWarmSessionController)?.releaseWarmSessions(reason)
    }

    /**
     * Both steps are null-safe. The region sync coordinator is started again on every move to the
     * foreground, not just the first one.
     */
    internal fun onAppMovedToForeground() {
        (_ppcsSessionManager as? PpcsWarmSessionAppStateController)?.onAppMovedToForeground()
        _cloudObsRegionStartupSyncCoordinator?.start()
    }

    /**
     * Tells the session manager first, when it supports app-state callbacks. Then it cancels
     * SD-card downloads in the download center, which only happens if init has built one.
     */
    internal fun onAppMovedToBackground() {
        (_ppcsSessionManager as? PpcsWarmSessionAppStateController)?.onAppMovedToBackground()
        _downloadCenterRepository?.cancelSdDownloadsForAppBackground()
    }

    internal fun onSystemTimeZoneChanged() {
        // Starts the same region sync that runs on foregrounding, so a new zone is picked up
        // without a restart.
        _cloudObsRegionStartupSyncCoordinator?.start()
    }

    internal suspend fun disconnectPpcsSession(virtualDeviceId: String) {
        // Uses the throwing getter, so unlike the idle variant below, this call fails before init.
        ppcsSessionManager.disconnect(virtualDeviceId)
    }

    internal suspend fun disconnectPpcsSessionIfIdle(virtualDeviceId: String): Boolean {
        // Returns false in two cases: when no manager exists, and when the manager does not
        // implement PpcsIdleSessionController. Otherwise it returns whatever disconnectIfIdle
        // reports.
        val manager = _ppcsSessionManager as? PpcsIdleSessionController
        return manager?.disconnectIfIdle(virtualDeviceId) ?: false
    }

    /**
     * Returns one shared controller per device id. Ids are trimmed first, so " CAM1 " and "CAM1"
     * map to the same entry. A blank id returns a fresh controller on every call. That controller
     * is never put in the map, so the release methods never stop it.
     */
    fun livePreviewController(virtualDeviceId: String): LivePreviewController {
        val normalizedDeviceId = virtualDeviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            logger.w(TAG, "previewController.create.ephemeral reason=blankDevice")
            return createLivePreviewController()
        }
        // The lookup and the creation both happen while the lock is held. Two threads asking for
        // the same id therefore get the same instance, but any slow constructor also blocks other
        // lookups while it runs.
        return synchronized(retainedLivePreviewControllersLock) {
            retainedLivePreviewControllers[normalizedDeviceId]?.also {
                logger.d(TAG, "previewController.reuse device=$normalizedDeviceId retained=${retainedLivePreviewControllers.size}")
            } ?: createLivePreviewController().also {
                retainedLivePreviewControllers[normalizedDeviceId] = it
                logger.i(TAG, "previewController.create device=$normalizedDeviceId retained=${retainedLivePreviewControllers.size}")
            }
        }
    }

    /**
     * Follows the same rules as livePreviewController: ids are trimmed, a blank id gets an
     * unretained instance, and a non-blank id gets one retained instance. The difference is that
     * it uses the cloud-playback map and its own lock.
     */
    fun cloudEncryptedPlaybackController(
        virtualDeviceId: String,
    ): CloudEncryptedPlaybackController {
        val normalizedDeviceId = virtualDeviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            logger.w(TAG, "cloudPlaybackController.create.ephemeral reason=blankDevice")
            return createCloudEncryptedPlaybackController()
        }
        // Creation runs under this lock, so concurrent requests for one device id never produce
        // two retained controllers.
        return synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            retainedCloudEncryptedPlaybackControllers[normalizedDeviceId]?.also {
                logger.d(
                    TAG,
                    "cloudPlaybackController.reuse device=$normalizedDeviceId retained=${retainedCloudEncryptedPlaybackControllers.size}",
                )
            } ?: createCloudEncryptedPlaybackController().also {
                retainedCloudEncryptedPlaybackControllers[normalizedDeviceId] = it
                logger.i(
                    TAG,
                    "cloudPlaybackController.create device=$normalizedDeviceId retained=${retainedCloudEncryptedPlaybackControllers.size}",
                )
            }
        }
    }

    /**
     * The map is copied and cleared under the lock, and then each controller is stopped outside
     * it. This keeps a slow stop from blocking new lookups. Any request that arrives after the
     * clear gets a new controller instead of one that is being stopped.
     */
    internal fun releaseRetainedLivePreviewControllers(reason: String) {
        val snapshot = synchronized(retainedLivePreviewControllersLock) {
            // synchronized is inline, so this return leaves the whole function. An empty map logs
            // nothing and stops nothing.
            if (retainedLivePreviewControllers.isEmpty()) return
            retainedLivePreviewControllers.toMap().also { retainedLivePreviewControllers.clear() }
        }
        _logger?.i(TAG, "previewController.release.start reason=$reason size=${snapshot.size}")
        // One controller failing to stop is logged and does not stop the loop. For example, with
        // three retained controllers where the second throws, the first and third are still
        // stopped.
        snapshot.forEach { (deviceId, controller) ->
            runCatching { controller.stop() }
                .onFailure { throwable ->
                    _logger?.w(TAG, "previewController.release.failed device=$deviceId reason=$reason", throwable)
                }
        }
        _logger?.i(TAG, "previewController.release.complete reason=$reason")
    }

    /**
     * Trims the id the same way the lookup does, so " CAM1" releases the "CAM1" entry. A blank id,
     * or an id that has no entry, returns without logging anything.
     */
    internal fun releaseRetainedLivePreviewController(
        virtualDeviceId: String,
        reason: String,
    ) {
        val normalizedDeviceId = virtualDeviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        // Removing under the lock means only one caller can get a given controller back. Two
        // concurrent releases for the same id stop it once.
        val controller = synchronized(retainedLivePreviewControllersLock) {
            retainedLivePreviewControllers.remove(normalizedDeviceId)
        } ?: return
        _logger?.i(TAG, "previewController.release.single device=$normalizedDeviceId reason=$reason")
        runCatching { controller.stop() }
            .onFailure { throwable ->
                _logger?.w(
                    TAG,
                    "previewController.release.single.failed device=$normalizedDeviceId reason=$reason",
                    throwable,
                )
            }
    }

    /**
     * Mirrors releaseRetainedLivePreviewControllers for the cloud-playback map. It takes a
     * snapshot and clears under the lock, stops outside the lock, logs each failure and carries
     * on.
     */
    internal fun releaseRetainedCloudEncryptedPlaybackControllers(reason: String) {
        val snapshot = synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            // This non-local return also exits the function when the map is empty, with no logs
            // written.
            if (retainedCloudEncryptedPlaybackControllers.isEmpty()) return
            retainedCloudEncryptedPlaybackControllers.toMap().also { retainedCloudEncryptedPlaybackControllers.clear() }
        }
        _logger?.i(TAG, "cloudPlaybackController.release.start reason=$reason size=${snapshot.size}")
        snapshot.forEach { (deviceId, controller) ->
            runCatching { controller.stop() }
                .onFailure { throwable ->
                    _logger?.w(TAG, "cloudPlaybackController.release.failed device=$deviceId reason=$reason", throwable)
                }
        }
        _logger?.i(TAG, "cloudPlaybackController.release.complete reason=$reason")
    }

    /**
     * Mirrors the single live-preview release. It trims the id, ignores blank or unknown ids,
     * removes the entry under the lock and stops the controller after the lock is released.
     */
    internal fun releaseRetainedCloudEncryptedPlaybackController(
        virtualDeviceId: String,
        reason: String,
    ) {
        val normalizedDeviceId = virtualDeviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        val controller = synchronized(retainedCloudEncryptedPlaybackControllersLock) {
            retainedCloudEncryptedPlaybackControllers.remove(normalizedDeviceId)
        } ?: return
        _logger?.i(TAG, "cloudPlaybackController.release.single device=$normalizedDeviceId reason=$reason")
        runCatching { controller.stop() }
            .onFailure { throwable ->
                _logger?.w(
                    TAG,
                    "cloudPlaybackController.release.single.failed device=$normalizedDeviceId reason=$reason",
                    throwable,
                )
            }
    }

    /**
     * Reads the logger, ppcsSdk and ppcsSessionManager getters, so calling it before init throws.
     * cacheRootProvider is passed as a function reference, so the cache path is worked out
     * whenever the controller calls it rather than once here.
     */
    private fun createLivePreviewController(): LivePreviewController {
        return LivePreviewControllerImpl(
            context = app,
            logger = logger,
            ppcsSdk = ppcsSdk,
            sessionManager = ppcsSessionManager,
            cacheRootProvider = CacheRootPath::get,
            projectId = 1,
            debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
    }

    /**
     * Needs only app and the logger getter. The session stack is not involved. The storage root is
     * again passed as a function reference to CacheRootPath::get.
     */
    private fun createCloudEncryptedPlaybackController(): CloudEncryptedPlaybackController {
        return CloudEncryptedPlaybackControllerImpl(
            context = app,
            mediaStorageRootProvider = CacheRootPath::get,
            oemId = 1,
            logger = logger,
            isDebugBuild = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
    }

    @Synchronized
    fun init(app: Application) {
        if (initialized) return
        this.app = app
        val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Must come first, because every later constructor reads the logger getter.
        this._logger = LoggerFactory.create(app, debuggable)
        this._consentManager = UmpConsentManager(app, logger, debuggable)
        this._inAppReviewManager = GooglePlayInAppReviewManager(app, logger)
        // The DialogX initializer runs before the toaster object is stored, so the stored toaster
        // is never handed out before that setup.
        DialogXToasterInitializer.init(app)
        this._toaster = DialogXPopTipToaster
        this._permissionRequester = PermissionRequesterFactory.create()
        this._networkAvailabilityMonitor = NetworkAvailabilityMonitorFactory.create(app)
        logger.i(TAG, "oem=1 flavor=LookCam")
        // A missing or blank property gives null, and then all three defaults apply. If the
        // property is set to some base X, the cloud and lookup clients both use X and push uses X
        // followed by "4gcardv/". The plain concatenation adds no separator, so X needs its own
        // trailing slash.
        val serverUrl = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }
        val cloudApiBaseUrl = serverUrl ?: "https://api.camera.example/"
        val pushBaseUrl = serverUrl?.let { it + "4gcardv/" } ?: "http://push.camera.example:8765/4gcardv/"
        val imeiLookupBaseUrl = serverUrl ?: "http://lookup.camera.example:8000/"
        this._networkClient = NetworkClientFactory.create(
            baseUrl = cloudApiBaseUrl,
            debuggable = debuggable,
            logger = logger,
        )
        this._legacyNetworkClient = NetworkClientFactory.create(
            baseUrl = pushBaseUrl,
            debuggable = debuggable,
            logger = logger,
        )
        this._imeiLookupNetworkClient = NetworkClientFactory.create(
            baseUrl = imeiLookupBaseUrl,
            debuggable = debuggable,
            logger = logger,
        )
        // One instance is shared by the PPCS connect policy below and by LocalDeviceRepository.
        // The AP-mode lambda is evaluated each time the policy asks for it, so Wi-Fi changes after
        // init are seen.
        val deviceStatusRestrictionPolicy = LegacyMykjStatusRestrictionPolicy(
            oemId = 1,
            isDebugBuild = false,
            isApModeWifi = { app.isApModeWifi() },
        )
        // Adapts the device-status policy to session states. InvalidId and Denied map to the
        // session states of the same name, and every other result maps to null.
        val ppcsConnectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
            override fun resolve(
                virtualDeviceId: String,
                realDeviceId: String,
            ): PpcsSessionState? {
                return when (deviceStatusRestrictionPolicy.resolve(virtualDeviceId, realDeviceId)) {
                    DeviceStatus.InvalidId -> PpcsSessionState.InvalidId
                    DeviceStatus.Denied -> PpcsSessionState.Denied
                    else -> null
                }
            }
        }
        // The raw SDK is used directly by PpcsSdkConnector. Everyone else reaches it through the
        // ppcsSdk getter, which is the compat adapter built below that also holds the access
        // checker.
        val ppcsSdkImpl = PpcsSdkImpl(
            logger = logger,
            projectId = 1,
        )
        // One executor is shared by the session manager and the session command-bus factory, so
        // both send commands through the same object.
        val ppcsCommandExecutor = PpcsCommandExecutorImpl(logger)
        this._ppcsSessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, ppcsSdkImpl),
            commandExecutor = ppcsCommandExecutor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            idMapper = DefaultPpcsDeviceIdMapper,
            projectId = 1,
            sessionCmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger, ppcsCommandExecutor),
            logger = logger,
            connectRestrictionPolicy = ppcsConnectRestrictionPolicy,
            sessionPostLoginAction = PpcsAutoTimeSyncPostLoginAction(logger),
            enableWarmSession = ENABLE_PPCS_WARM_SESSION,
        )
        // Reads the ppcsSessionManager getter, so it has to follow the assignment above.
        this._ppcsAccessChecker = PpcsSessionAccessChecker(
            sessionManager = ppcsSessionManager,
            logger = logger,
        )
        // Reads the ppcsAccessChecker getter, so it must come after the checker. Repositories
        // built later receive this adapter, not ppcsSdkImpl.
        this._ppcsSdk = PpcsSdkCompatAdapter(
            delegate = ppcsSdkImpl,
            accessChecker = ppcsAccessChecker,
        )
        this._mediaOperatePrefs = MmkvMediaOperatePrefs(app)
        // Kept in a val so that the same instance can be both the public selection store and the
        // deviceSelectionCleaner given to LocalDeviceRepository.
        val persistentSharedDeviceSelectionStore = PersistentSharedDeviceSelectionStore(mediaOperatePrefs)
        this._sharedDeviceSelectionStore = persistentSharedDeviceSelectionStore
        // Shared by the push coordinator, LocalDeviceRepository, the message repository and the
        // region sync coordinator.
        val deviceLocalDataSource = DevicePrefsLocalDataSource(app, logger)
        this._deviceUsageStore = MmkvDeviceUsageStore(app)
        // Built before the device repository because that repository reads the pushCoordinator
        // getter to use it as its device-list change listener.
        this._pushCoordinator = PushCoordinator(
            context = app,
            logger = logger,
            tokenStore = MmkvPushTokenStore(app),
            repository = NetworkPushRepository(
                baseUrl = pushBaseUrl,
                logger = logger,
                projectId = 1,
                legacyNetworkClient = legacyNetworkClient,
            ),
            deviceLocalDataSource = deviceLocalDataSource,
            oemId = 1,
            isDebugBuild = debuggable,
        )
        // Assigned before CachingDeviceRepository, which reads it back straight away through
        // requireNotNull.
        this._deviceStatusStore = DeviceStatusStoreImpl(logger)
        this._deviceRepository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = deviceLocalDataSource,
                ppcsSdk = ppcsSdk,
                accessChecker = ppcsAccessChecker,
                logger = logger,
                statusRestrictionPolicy = deviceStatusRestrictionPolicy,
                deviceListChangeListener = pushCoordinator,
                deviceSelectionCleaner = persistentSharedDeviceSelectionStore,
            ),
            logger = logger,
            deviceStatusStore = requireNotNull(_deviceStatusStore),
        )
        // appId is the app's package name at runtime.
        this._imeiDeviceLookupRepository = NetworkImeiDeviceLookupRepository(
            baseUrl = imeiLookupBaseUrl,
            appId = app.packageName,
            logger = logger,
            networkClient = imeiLookupNetworkClient,
        )
        this._lanSearchRepository = PpcsLanSearchRepository(
            client = PpcsLanSearchClient(
                dataSource = PpcsLanSearchDataSource(
                    context = app,
                    ppcsSdk = ppcsSdk,
                    logger = logger,
                ),
            ),
        )
        // The repositories from here to the maintenance one all take the session manager, so the
        // PPCS stack built above must be in place first.
        this._apDeviceProvisioningRepository = PpcsApDeviceProvisioningRepository(
            sessionManager = ppcsSessionManager,
            logger = logger,
        )
        // Checks AP mode through ApNetworkDetector on each call, the same way the restriction
        // policy does.
        this._wifiConfigRepository = PpcsWifiConfigRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
            wifiPasswordStore = LegacyWifiPasswordStore(app),
            isApModeWifi = { ApNetworkDetector.isApModeContext(app) },
        )
        this._sdCardSettingsRepository = PpcsSdCardSettingsRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
        )
        this._irSettingsRepository = PpcsIrSettingsRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
        )
        this._alarmSettingsRepository = PpcsAlarmSettingsRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
        )
        // Reads the deviceRepository getter, so this and the maintenance repository must be built
        // after CachingDeviceRepository.
        this._devicePasswordRepository = PpcsDevicePasswordRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
            deviceRepository = deviceRepository,
        )
        this._deviceMaintenanceRepository = PpcsDeviceMaintenanceRepository(
            logger = logger,
            sessionManager = ppcsSessionManager,
            deviceRepository = deviceRepository,
        )
        // One policy instance serves the media, message, cloud and device-file caching wrappers.
        val repositoryCachePolicy = RepositoryCachePolicy.Default
        this._mediaRepository = CachedMediaRepository(
            delegate = LocalMediaRepository(
                localDataSource = LocalMediaDataSource(app, logger),
            ),
            cachePolicy = repositoryCachePolicy,
        )
        // These session, handoff and bootstrap stores, together with the four invalidation stores,
        // live only in memory, so their contents are lost when the process dies.
        this._mediaPreviewSessionStore = InMemoryMediaPreviewSessionStore()
        this._livePreviewSessionHandoffStore = InMemoryLivePreviewSessionHandoffStore()
        this._reviewPromptTracker = PersistentReviewPromptTracker(
            MmkvReviewPromptStateStore(app),
        )
        this._cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        this._localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        this._messageRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        this._sdRefreshInvalidationStore = InMemoryRefreshInvalidationStore()
        this._startupBootstrapStore = InMemoryStartupBootstrapStore()
        this._messageRepository = CachedMessageRepository(
            delegate = LocalMessageRepository(
                localDataSource = AlarmMessageLocalDataSourceImpl(app, logger),
                deviceLocalDataSource = deviceLocalDataSource,
                remoteDataSource = NetworkMessageRemoteDataSource(
                    baseUrl = pushBaseUrl,
                    logger = logger,
                    legacyNetworkClient = legacyNetworkClient,
                ),
                logger = logger,
            ),
            cachePolicy = repositoryCachePolicy,
        )
        // Remuxer, exporter and muxer are each built once. They are shared by
        // NetworkCloudRepository and by the legacy stream converter.
        val cloudVideoRemuxer = FfmpegCliCloudVideoRemuxer(app, logger)
        val cloudDownloadAudioExporter = CloudDownloadAudioExporterImpl(logger)
        val cloudDownloadAudioMuxer = FfmpegCliCloudDownloadAudioMuxer(
            context = app,
            logger = logger,
        )
        // Kept in a val because the region sync coordinator uses it directly, without the cache
        // wrapper, while every other caller gets the CachedCloudRepository built below.
        val networkCloudRepository = NetworkCloudRepository(
            context = app,
            logger = logger,
            networkClient = networkClient,
            cloudRegionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = cloudVideoRemuxer,
            cloudDownloadAudioExporter = cloudDownloadAudioExporter,
            cloudDownloadAudioMuxer = cloudDownloadAudioMuxer,
        )
        this._cloudObsRegionStartupSyncCoordinator = CloudObsRegionStartupSyncCoordinator(
            logger = logger,
            deviceLocalDataSource = deviceLocalDataSource,
            cloudRepository = networkCloudRepository,
            onAutoRegionChanged = { deviceId ->
                _cloudRefreshInvalidationStore?.markDirty(
                    deviceId = deviceId,
                    reason = PageRefreshReason.ExternalInvalidation,
                )
            },
        )
        this._cloudRepository = CachedCloudRepository(
            delegate = networkCloudRepository,
            cachePolicy = repositoryCachePolicy,
        )
        this._legacyCloudDownloadRepository = LegacyCloudDownloadRepositoryImpl(
            logger = logger,
            dataSource = LegacyCloudDownloadDataSource(app, logger),
            converter = CloudLegacyCsStreamConverterImpl(
                cloudVideoRemuxer = cloudVideoRemuxer,
                cloudDownloadAudioExporter = cloudDownloadAudioExporter,
                cloudDownloadAudioMuxer = cloudDownloadAudioMuxer,
            ),
        )
        // The three device-file data sources all run over the shared session manager, and the
        // cache wrapper uses the shared policy.
        this._deviceFileRepository = CachedDeviceFileRepository(
            delegate = PpcsDeviceFileRepository(
                context = app,
                tfVideoListRemoteDataSource = PpcsTfVideoListRemoteDataSource(
                    logger = logger,
                    sessionManager = ppcsSessionManager,
                ),
                tfFileDownloadRemoteDataSource = PpcsTfFileDownloadRemoteDataSource(
                    logger = logger,
                    sessionManager = ppcsSessionManager,
                ),
                tfFileDeleteRemoteDataSource = PpcsTfFileDeleteRemoteDataSource(
                    logger = logger,
                    sessionManager = ppcsSessionManager,
                ),
            ),
            cachePolicy = repositoryCachePolicy,
        )
        this._downloadCenterStore = MmkvDownloadCenterStore(app)
        this._downloadNotificationController = AndroidDownloadNotificationController(app, logger)
        // Reads the cloud, device-file and media repository getters and the cloud, SD and local
        // media invalidation stores. It must therefore come after all of them. The store and the
        // notification controller are read back through requireNotNull because they have no
        // getters.
        this._downloadCenterRepository = DownloadCenterRepository(
            cloudRepository = cloudRepository,
            deviceFileRepository = deviceFileRepository,
            mediaRepository = mediaRepository,
            cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
            sdRefreshInvalidationStore = sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
            store = requireNotNull(_downloadCenterStore),
            logger = logger,
            notificationController = requireNotNull(_downloadNotificationController),
        )
        // Set before the dialogs are created.
        DialogX.DEBUGMODE = false
        // Uses the iOS style and an automatic theme. The renderer config built here carries the
        // background color, the light tip theme and the bottom-menu text size.
        this._dialogs = DialogXDialogsFactory.create(
            application = app,
            uiConfig = DialogUiConfig(
                style = DialogStyle.Ios,
                theme = DialogTheme.Auto,
            ),
            rendererConfig = dialogXRendererConfig(),
        )
        this._dialogBackDispatcher = DialogXDialogsFactory.createBackDispatcher()
        // Reads the dialogs getter, so it must follow the assignment above. Old-style dialog calls
        // reach the new Dialogs through LegacyDialogServiceAdapter.
        this._dialogService = DialogService(
            adapter = LegacyDialogServiceAdapter(
                dialogs = dialogs,
                logger = logger,
            ),
            logger = logger,
        )
        // Set last, so a true value means every field init assigns has been set.
        this.initialized = true
    }

    /**
     * Receiver-style wrapper so the restriction policy's lambda can call the detector on app.
     */
    private fun Application.isApModeWifi(): Boolean {
        val application = this
        return ApNetworkDetector.isApModeContext(application)
    }

    /**
     * Before init this does nothing, so it is not limited by app being lateinit. Afterwards it
     * reads the background color again from the current resources and pushes a config that sets
     * only that color.
     */
    fun refreshDialogXThemeResources() {
        if (!initialized) return
        DialogXDialogsFactory.updateRendererConfig(
            DialogXRendererConfig(
                backgroundColor = ContextCompat.getColor(
                    app,
                    R.color.dialogx_ios_dialog_background,
                ),
            ),
        )
    }

    /**
     * Used once, when init creates the dialogs. It combines the light tip theme, the background
     * color resolved when it is called, and the fixed bottom-menu text size.
     */
    private fun dialogXRendererConfig(): DialogXRendererConfig {
        return DialogXRendererConfig(
            tipTheme = DialogTheme.Light,
            backgroundColor = ContextCompat.getColor(
                app,
                R.color.dialogx_ios_dialog_background,
            ),
            bottomMenuTextSizeSp = DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP,
        )
    }

    /**
     * Stops retained controllers, clears the flag and nulls the fields so that init will rebuild.
     * The handoff store, the bootstrap store and the notification controller get clear called on
     * them before their references are dropped.
     */
    fun resetForTest() {
        // Runs before _logger is nulled, so the release start, failure and complete messages still
        // reach the logger.
        releaseRetainedCloudEncryptedPlaybackControllers("resetForTest")
        releaseRetainedLivePreviewControllers("resetForTest")
        // Cleared before the fields are dropped. From this point refreshDialogXThemeResources does
        // nothing, and the next init call will not return early.
        initialized = false
        _logger = null
        _toaster = null
        _permissionRequester = null
        _networkAvailabilityMonitor = null
        _networkClient = null
        _legacyNetworkClient = null
        _imeiLookupNetworkClient = null
        _dialogBackDispatcher = null
        _deviceRepository = null
        _imeiDeviceLookupRepository = null
        _deviceStatusStore = null
        _deviceUsageStore = null
        _lanSearchRepository = null
        _apDeviceProvisioningRepository = null
        _wifiConfigRepository = null
        _sdCardSettingsRepository = null
        _irSettingsRepository = null
        _alarmSettingsRepository = null
        _devicePasswordRepository = null
        _deviceMaintenanceRepository = null
        _mediaRepository = null
        _mediaOperatePrefs = null
        _sharedDeviceSelectionStore = null
        _mediaPreviewSessionStore = null
        // clear runs through a safe call, so a reset when this store was never created skips it
        // and simply nulls the field.
        _livePreviewSessionHandoffStore?.clear()
        _livePreviewSessionHandoffStore = null
        _cloudRefreshInvalidationStore = null
        _localMediaRefreshInvalidationStore = null
        _messageRefreshInvalidationStore = null
        _sdRefreshInvalidationStore = null
        _startupBootstrapStore?.clear()
        _startupBootstrapStore = null
        _messageRepository = null
        _cloudRepository = null
        _cloudObsRegionStartupSyncCoordinator = null
        _deviceFileRepository = null
        _downloadCenterStore = null
        // Cleared before being dropped, as with the handoff and bootstrap stores above.
        _downloadNotificationController?.clear()
        _downloadNotificationController = null
        _downloadCenterRepository = null
        _dialogService = null
        _dialogs = null
        _ppcsSdk = null
        _ppcsAccessChecker = null
        // Once this is null, the warm-session, idle-disconnect and foreground/background helpers
        // all act as if no session manager exists.
        _ppcsSessionManager = null
        _reviewPromptTracker = null
        _pushCoordinator = null
    }
}
