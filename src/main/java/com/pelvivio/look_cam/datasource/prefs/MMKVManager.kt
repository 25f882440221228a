/*
 * Wraps MMKV behind string storage IDs. It initializes the library once, caches one MMKV instance
 * per ID, and moves legacy SharedPreferences files into MMKV. Each store in this package calls
 * initialize before every access, and every call rechecks migration for each listed ID using
 * boolean markers kept in a separate meta storage. The typed encode and decode methods only
 * forward to the cached instance for the given ID.
 */
package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

import com.tencent.mmkv.MMKV

import java.util.concurrent.ConcurrentHashMap

object MMKVManager {
    private const val MIGRATION_META_ID = "__mmkv_migration_meta__"
    private const val MIGRATION_MARKER_PREFIX = "sp_migrated_"

    /**
     * Holds opened instances, including the migration meta storage under its own ID.
     */
    private val instances = ConcurrentHashMap<String, MMKV>()
    /**
     * These IDs are migrated when initialize is called without its second argument, as the stores
     * in this package do.
     */
    private val defaultLegacySharedPreferencesIds = setOf(
        LegacyAppPreferenceStore.STORAGE_ID,
        MediaOperatePreferenceStore.SHARED_FILTER_STORAGE_ID,
        MediaOperatePreferenceStore.LAST_ALBUM_STORAGE_ID,
        MediaOperatePreferenceStore.LAST_DEV_FILE_STORAGE_ID
    )

    fun getDefaultLegacySharedPreferencesIds(): Set<String> = defaultLegacySharedPreferencesIds

    /**
     * Volatile, so the unlocked first check sees a write made inside the lock by another thread.
     */
    @Volatile
    private var initialized = false

    fun initialize(
        context: Context,
        legacySharedPreferencesIds: Set<String> = defaultLegacySharedPreferencesIds
    ) {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    MMKV.initialize(context.applicationContext)
                    initialized = true
                }
            }
        }
        // Runs on every call, not only the first. IDs that are already migrated skip the import
        // but still have their legacy file deleted.
        migrateLegacySharedPreferencesIfNeeded(context.applicationContext, legacySharedPreferencesIds)
    }

    fun encode(storageId: String, key: String, value: String?) {
        instance(storageId).encode(key, value)
    }

    fun encode(storageId: String, key: String, value: Int) {
        instance(storageId).encode(key, value)
    }

    fun encode(storageId: String, key: String, value: Long) {
        instance(storageId).encode(key, value)
    }

    fun encode(storageId: String, key: String, value: Boolean) {
        instance(storageId).encode(key, value)
    }

    fun encode(storageId: String, key: String, value: Float) {
        instance(storageId).encode(key, value)
    }

    fun encode(storageId: String, key: String, value: Set<String>?) {
        instance(storageId).encode(key, value)
    }

    fun decodeString(storageId: String, key: String, defaultValue: String? = null): String? {
        return instance(storageId).decodeString(key, defaultValue)
    }

    fun decodeInt(storageId: String, key: String, defaultValue: Int = 0): Int {
        return instance(storageId).decodeInt(key, defaultValue)
    }

    fun decodeLong(storageId: String, key: String, defaultValue: Long = 0L): Long {
        return instance(storageId).decodeLong(key, defaultValue)
    }

    fun decodeBool(storageId: String, key: String, defaultValue: Boolean = false): Boolean {
        return instance(storageId).decodeBool(key, defaultValue)
    }

    fun decodeFloat(storageId: String, key: String, defaultValue: Float = 0f): Float {
        return instance(storageId).decodeFloat(key, defaultValue)
    }

    fun decodeStringSet(
        storageId: String,
        key: String,
        defaultValue: Set<String>? = null
    ): Set<String>? {
        return instance(storageId).decodeStringSet(key, defaultValue)
    }

    fun removeValueForKey(storageId: String, key: String) {
        instance(storageId).removeValueForKey(key)
    }

    /**
     * 测试专用：清空实例缓存
     */
    internal fun resetForTest() {
        instances.clear()
    }

    /**
     * Clears the cached instance, the storage and its migration marker, so the next initialize
     * treats that ID as not yet migrated.
     */
    internal fun removeStorageForTest(storageId: String) {
        if (!initialized) return
        instances.remove(storageId)
        MMKV.removeStorage(storageId)
        migrationMetaKv().removeValueForKey(markerKey(storageId))
    }

    private fun migrateLegacySharedPreferencesIfNeeded(
        context: Context,
        legacySharedPreferencesIds: Set<String>
    ) {
        for (legacyId in legacySharedPreferencesIds) {
            if (isMigrated(legacyId)) {
                context.deleteSharedPreferences(legacyId)
                continue
            }

            val legacyPrefs = context.getSharedPreferences(legacyId, Context.MODE_PRIVATE)
            // An empty legacy file is not imported, but it still gets a marker and is deleted.
            if (legacyPrefs.all.isNotEmpty()) {
                instance(legacyId).importFromSharedPreferences(legacyPrefs)
            }
            // The marker is written only after the import, so if the import throws, the ID stays
            // unmarked and is tried again on the next initialize.
            migrationMetaKv().encode(markerKey(legacyId), true)
            context.deleteSharedPreferences(legacyId)
        }
    }

    private fun isMigrated(storageId: String): Boolean {
        return migrationMetaKv().decodeBool(markerKey(storageId), false)
    }

    private fun markerKey(storageId: String): String = MIGRATION_MARKER_PREFIX + storageId

    private fun migrationMetaKv(): MMKV = instance(MIGRATION_META_ID)

    /**
     * Double-checked lookup: the lock-free read handles the common case, and the lock stops two
     * threads from opening the same ID twice. A null from mmkvWithID becomes an
     * IllegalArgumentException.
     */
    private fun instance(storageId: String): MMKV {
        instances[storageId]?.let { return it }
        synchronized(instances) {
            val existing = instances[storageId]
            if (existing != null) return existing
            val created = MMKV.mmkvWithID(storageId)
                ?: throw IllegalArgumentException("Unable to open MMKV instance for id=$storageId")
            instances[storageId] = created
            return created
        }
    }
}
