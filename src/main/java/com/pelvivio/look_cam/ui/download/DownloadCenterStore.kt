/*
 * Loads and saves download history, and reads an enabled flag and a kbps limit.
 */
package com.pelvivio.look_cam.ui.download

interface DownloadCenterStore {
    fun loadHistory(): List<DownloadTaskRecord>
    fun saveHistory(tasks: List<DownloadTaskRecord>)
    fun getEnabled(): Boolean
    fun getLimitKbps(): Int
}
