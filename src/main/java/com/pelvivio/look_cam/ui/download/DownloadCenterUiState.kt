package com.pelvivio.look_cam.ui.download

/**
 * UI state for the Download Center.
 *
 * Tracks active downloads, download history (completed, failed, canceled),
 * tab selection (Active/History), edit mode for multi-select, and computed counts per status.
 *
 * - [selectedTab]: current tab (Active or History).
 * - [activeTasks]: currently active download tasks.
 * - [historyTasks]: completed/failed/canceled tasks.
 * - [isEditMode]: whether history tab is in multi-select edit mode.
 * - [selectedTaskIds]: set of task IDs selected in edit mode.
 */
data class DownloadCenterUiState(
    val selectedTab: DownloadCenterTab = DownloadCenterTab.Active,
    val historyFilter: DownloadCenterHistoryFilter = DownloadCenterHistoryFilter.All,
    val activeTasks: List<DownloadTaskUi> = emptyList(),
    val historyTasks: List<DownloadTaskUi> = emptyList(),
    val isEditMode: Boolean = false,
    val selectedTaskIds: Set<String> = emptySet(),
    val speedLimit: DownloadSpeedLimitUiState = DownloadSpeedLimitUiState(),
) {
    /** Number of active (in-progress) download tasks. */
    val activeCount: Int get() = activeTasks.size
    /** Total number of history tasks. */
    val historyCount: Int get() = historyTasks.size
    /** Number of completed history tasks. */
    val completedHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Succeeded }
    /** Number of failed history tasks. */
    val failedHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Failed }
    /** Number of canceled history tasks. */
    val canceledHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Canceled }
    
    /** Number of selected tasks in edit mode. */
    val selectedCount: Int get() = selectedTaskIds.size
    /** The list of currently selected task objects. */
    val selectedTasks: List<DownloadTaskUi> get() = visibleTasks.filter { selectedTaskIds.contains(it.taskId) }
    /**
     * Uses selectedTasks, which holds only visible tasks, so ids hidden by the tab or filter do
     * not affect the mode, while selectedCount still counts them.
     */
    internal val selectedSelectionMode: DownloadCenterSelectionMode get() = selectedTasks.selectionMode()

    /** Whether all selectable visible tasks are selected. */
    val allSelectableVisibleSelected: Boolean
        get() {
            // Only History in edit mode marks tasks selectable, so on Active this list is always
            // empty.
            val selectableIds = visibleTasks.filter { it.showSelection }.map { it.taskId }
            // Guard needed because all() is true on an empty list; e.g. a filter matching no tasks
            // yields false, not true.
            return selectableIds.isNotEmpty() && selectableIds.all { selectedTaskIds.contains(it) }
        }

    /**
     * The list of tasks visible in the current tab.
     * 
     * [DownloadCenterTab.Active] → [activeTasks] (no selection markers).
     * [DownloadCenterTab.History] → filtered by [historyFilter], with selection markers if [isEditMode] is true.
     */
    val visibleTasks: List<DownloadTaskUi>
        get() = when (selectedTab) {
            // Markers are forced off here even if the stored tasks carry them.
            DownloadCenterTab.Active -> activeTasks.map {
                it.copy(
                    showSelection = false,
                    selected = false,
                )
            }
            DownloadCenterTab.History -> filteredHistoryTasks()
                .map {
                    // Requires edit mode too, so ids left in selectedTaskIds outside edit mode
                    // never show as selected.
                    it.copy(
                        showSelection = isEditMode,
                        selected = isEditMode && selectedTaskIds.contains(it.taskId),
                    )
                }
        }

    /**
     * Recomputed on every read of visibleTasks, as are the counts above.
     */
    private fun filteredHistoryTasks(): List<DownloadTaskUi> = when (historyFilter) {
        DownloadCenterHistoryFilter.All -> historyTasks
        DownloadCenterHistoryFilter.Completed -> historyTasks.filter { it.status == DownloadTaskStatus.Succeeded }
        DownloadCenterHistoryFilter.Failed -> historyTasks.filter { it.status == DownloadTaskStatus.Failed }
        DownloadCenterHistoryFilter.Canceled -> historyTasks.filter { it.status == DownloadTaskStatus.Canceled }
    }
}
