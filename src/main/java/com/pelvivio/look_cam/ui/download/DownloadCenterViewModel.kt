/*
 * Builds the download center screen state by merging repository state with the user's own tab,
 * history filter and edit-mode selection. The init block starts a local-video sync and a collector
 * that re-applies those user choices on each repository emission. Selection methods read
 * uiState.value, check their guards, then write through setState. Bulk retry and delete pass
 * eligible ids to the repository one at a time and then leave edit mode.
 */
package com.pelvivio.look_cam.ui.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DownloadCenterViewModel(
    private val repository: DownloadCenterRepository,
) : BaseViewModel<DownloadCenterUiState>(repository.uiState.value) {

    init {
        // The sync runs in its own coroutine, so it does not hold up the collector started below.
        viewModelScope.launch {
            repository.syncDownloadedLocalVideos()
        }
        viewModelScope.launch {
            // Take the repository data, but keep the tab, filter and edit selection the user has set.
            repository.uiState.collectLatest { state ->
                setState { current ->
                    val shouldKeepEditMode =
                        current.isEditMode &&
                            current.selectedTab == DownloadCenterTab.History &&
                            state.historyTasks.isNotEmpty()
                    // The selection is cut down to ids still visible under the current filter; for
                    // example, if selected task a turns Succeeded while the filter is Failed, a is
                    // dropped.
                    val visibleHistoryTaskIds = filteredHistoryTaskIds(state.historyTasks, current.historyFilter)
                    state.copy(
                        selectedTab = current.selectedTab,
                        historyFilter = current.historyFilter,
                        isEditMode = shouldKeepEditMode,
                        selectedTaskIds = if (shouldKeepEditMode) {
                            current.selectedTaskIds.filterTo(linkedSetOf()) { it in visibleHistoryTaskIds }
                        } else {
                            // Whenever edit mode is dropped (another tab, or no history tasks
                            // left), the selection is cleared too.
                            emptySet()
                        },
                    )
                }
            }
        }
    }

    fun selectTab(tab: DownloadCenterTab) {
        // This early return skips a state write when the tab is unchanged.
        if (uiState.value.selectedTab == tab) return
        // Leaving History turns off edit mode and clears the selection; moving to History keeps
        // both as they are.
        setState { current ->
            current.copy(
                selectedTab = tab,
                isEditMode = if (tab == DownloadCenterTab.History) current.isEditMode else false,
                selectedTaskIds = if (tab == DownloadCenterTab.History) current.selectedTaskIds else emptySet(),
            )
        }
    }

    fun selectHistoryFilter(filter: DownloadCenterHistoryFilter) {
        if (uiState.value.historyFilter == filter) return
        setState { current ->
            current.copy(
                historyFilter = filter,
                selectedTaskIds = if (current.isEditMode) {
                    // In edit mode, the selection keeps only ids that match the new filter;
                    // outside edit mode it stays untouched.
                    current.selectedTaskIds.filterTo(linkedSetOf()) {
                        it in filteredHistoryTaskIds(current.historyTasks, filter)
                    }
                } else {
                    current.selectedTaskIds
                },
            )
        }
    }

    fun toggleEditMode() {
        val state = uiState.value
        if (state.isEditMode) {
            exitEditMode()
            return
        }
        // Edit mode opens only on the History tab with at least one visible task, and it always
        // starts with an empty selection.
        if (state.selectedTab != DownloadCenterTab.History || state.visibleTasks.isEmpty()) return
        setState {
            it.copy(
                isEditMode = true,
                selectedTaskIds = emptySet(),
            )
        }
    }

    fun exitEditMode() {
        if (!uiState.value.isEditMode) return
        setState {
            it.copy(
                isEditMode = false,
                selectedTaskIds = emptySet(),
            )
        }
    }

    fun toggleTaskSelection(task: DownloadTaskUi) {
        val state = uiState.value
        if (!state.isEditMode || state.selectedTab != DownloadCenterTab.History) return
        // A task that is not visible cannot be selected, even by id.
        if (task.taskId !in state.visibleTasks.map { it.taskId }) return
        val nextSelected = state.selectedTaskIds.toMutableSet()
        // add returns false when the id is already present, so calling this twice on the same task
        // removes it again.
        if (!nextSelected.add(task.taskId)) {
            nextSelected.remove(task.taskId)
        }
        setState { it.copy(selectedTaskIds = nextSelected) }
    }

    fun startSelection(task: DownloadTaskUi) {
        val state = uiState.value
        if (state.selectedTab != DownloadCenterTab.History) return
        if (task.taskId !in state.visibleTasks.map { it.taskId }) return
        // Outside edit mode, this enters edit mode with this task as the only selection; inside,
        // it behaves like toggleTaskSelection.
        if (!state.isEditMode) {
            setState {
                it.copy(
                    isEditMode = true,
                    selectedTaskIds = linkedSetOf(task.taskId),
                )
            }
            return
        }
        toggleTaskSelection(task)
    }

    fun toggleSelectAll() {
        val state = uiState.value
        if (!state.isEditMode) return
        // Only tasks with showSelection count here; ids selected some other way are kept when
        // deselecting.
        val selectableTaskIds = state.visibleTasks
            .filter { it.showSelection }
            .map { it.taskId }
        if (selectableTaskIds.isEmpty()) return
        val nextSelected = state.selectedTaskIds.toMutableSet()
        val allSelected = selectableTaskIds.all(nextSelected::contains)
        // For example, with selectable {a, b}: selected {a} becomes {a, b}, and calling again
        // gives {}.
        if (allSelected) {
            nextSelected.removeAll(selectableTaskIds.toSet())
        } else {
            nextSelected.addAll(selectableTaskIds)
        }
        setState { it.copy(selectedTaskIds = nextSelected) }
    }

    fun cancelTask(taskId: String) {
        repository.cancelTask(taskId)
    }

    fun retryTask(taskId: String) {
        repository.retryTask(taskId)
    }

    fun deleteTask(taskId: String) {
        repository.deleteTask(taskId)
    }

    fun retrySelectedTasks() {
        // Only selected tasks passing supportsRetryAction are retried; if none pass, nothing
        // happens and edit mode stays on.
        val taskIds = uiState.value.selectedTasks
            .filter { it.supportsRetryAction() }
            .map(DownloadTaskUi::taskId)
        if (taskIds.isEmpty()) return
        taskIds.forEach(repository::retryTask)
        exitEditMode()
    }

    fun deleteSelectedTasks() {
        // Only selected tasks whose status supportsDelete are deleted; if none qualify, edit mode
        // stays on.
        val taskIds = uiState.value.selectedTasks
            .filter { it.status.supportsDelete() }
            .map(DownloadTaskUi::taskId)
        if (taskIds.isEmpty()) return
        taskIds.forEach(repository::deleteTask)
        exitEditMode()
    }

    private fun filteredHistoryTaskIds(
        tasks: List<DownloadTaskUi>,
        filter: DownloadCenterHistoryFilter,
    ): Set<String> {
        val filteredTasks = when (filter) {
            DownloadCenterHistoryFilter.All -> tasks
            // The Completed filter matches the Succeeded status; the result keeps the tasks' list
            // order.
            DownloadCenterHistoryFilter.Completed -> tasks.filter { it.status == DownloadTaskStatus.Succeeded }
            DownloadCenterHistoryFilter.Failed -> tasks.filter { it.status == DownloadTaskStatus.Failed }
            DownloadCenterHistoryFilter.Canceled -> tasks.filter { it.status == DownloadTaskStatus.Canceled }
        }
        return filteredTasks.mapTo(linkedSetOf(), DownloadTaskUi::taskId)
    }

    class Factory(
        private val repository: DownloadCenterRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: create returns this view model whatever modelClass is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DownloadCenterViewModel(repository) as T
        }
    }
}
