/*
 * Shows a full-screen media preview route with a paging view. The item session is built from the
 * route's URL list when the source is "message", and is otherwise read from the shared session
 * store. The view model is scoped to the route's entry token. The screen hands its ViewPager2 in
 * and out through bind and release callbacks; the pager, its page callback, a
 * pending-initial-scroll flag and the current index live in state remembered per entry token. Each
 * list change resubmits items to the adapter and then applies resolvePreviewPagerSyncDecision.
 * Long-press or the more button opens an action sheet filtered by the item's flags and paths.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.content.Context
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.ui.applyBottomSystemGestureInsets
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.compose.interop.ApplyDarkPreviewSystemBarStyle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.pelvivio.look_cam.MainActivity

@Composable
fun LocalMediaPreviewRouteEntry(
    route: LocalMediaPreviewRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val mediaPreviewSessionStore = remember {
        ServiceLocator.mediaPreviewSessionStore
    }
    val entryToken = route.entryToken
    // Keyed on the entry token, so the saved-state handle is fetched again only when the route
    // entry changes.
    val entryHandle = remember(entryToken) {
        navigationState.entryHandle(route)
    }
    val defaultPreviewTitle = resources.getString(R.string.message_preview_title)
    // Remote message previews get fresh items and an empty subtitle prefix; every other source
    // reuses the store's current session. The default title is a key because remote names fall
    // back to it.
    val session = remember(entryToken, defaultPreviewTitle) {
        if (
            isRemoteMessagePreview(route)
        ) {
            MediaPreviewSession(
                items = buildRemotePreviewItems(route, defaultPreviewTitle),
                subtitlePrefixText = "",
            )
        } else {
            mediaPreviewSessionStore.currentSession()
        }
    }
    // The factory is consulted only when the provider has no model under the key; an existing
    // model in the store is returned unchanged.
    val factory = LocalMediaPreviewViewModel.Factory(entryHandle, session)
    val viewModelStore = remember(entryToken, activity) {
        // The store comes from the navigator per route, so the view model survives recomposition
        // for as long as the navigator keeps that store.
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(viewModelStore, entryToken, factory) {
        val viewModelProvider = ViewModelProvider.create(store = viewModelStore, factory = factory)
        // A blank token falls back to the provider's default class key, so such entries share one
        // model within the store.
        if (entryToken.isNotBlank()) {
            viewModelProvider[entryToken, LocalMediaPreviewViewModel::class]
        } else {
            viewModelProvider[LocalMediaPreviewViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These holders are reset whenever the entry token changes. pendingInitialScroll stays true
    // until a sync finds the adapter populated, and the current index is updated by the
    // page-change callback.
    val viewPagerState = remember(entryToken) { mutableStateOf<ViewPager2?>(null) }
    val pageChangeCallbackState =
        remember(entryToken) { mutableStateOf<ViewPager2.OnPageChangeCallback?>(null) }
    val pendingInitialScrollState = remember(entryToken) { mutableStateOf(true) }
    val currentIndexState = remember(entryToken) { mutableIntStateOf(0) }
    ApplyDarkPreviewSystemBarStyle(entryToken)
    val items = uiState.session?.items.orEmpty()
    val currentIndex = currentIndexState.intValue
    // getOrNull keeps a stale index safe. For example, index 3 after the list shrinks to 3 items
    // yields no item, so the chrome shows an empty title and hides all actions.
    val currentItem = items.getOrNull(currentIndex)
    val subtitle = buildSubtitle(
        route = route,
        session = uiState.session,
        itemsSize = items.size,
        currentIndex = currentIndex,
    )
    // A blank item name shows the default title; no item at all gives an empty title.
    val state = LocalMediaPreviewChromeState(
        title = currentItem?.name?.ifBlank { defaultPreviewTitle }.orEmpty(),
        subtitle = subtitle,
        canShare = currentItem?.allowShare == true,
        canSaveToAlbum = currentItem?.allowSaveToAlbum == true,
        canDelete = currentItem?.allowDelete == true,
        canOpenInBrowser = currentItem?.allowOpenInBrowser == true,
        showEmptyHint = items.isEmpty(),
    )
    // The adapter outlives recompositions, so its action callback goes through this handler.
    lateinit var showActionDialog: (PreviewMediaItem) -> Unit
    val adapter = remember(entryToken) {
        LocalMediaPreviewPagerAdapter(
            onClick = { item -> handlePageClick(onUiEvent = onUiEvent, item = item) },
            onLongClick = { item -> showActionDialog(item) },
        )
    }
    // Rebuilt whenever any captured dependency changes, so a dialog opened later uses current
    // values.
    showActionDialog = remember(
        context,
        activity,
        scope,
        resources,
        viewModel,
        mediaPreviewSessionStore,
        navigationState,
        route,
        onUiEvent,
    ) {
        { item: PreviewMediaItem ->
            showMediaActionDialog(
                scope = scope,
                context = context,
                activity = activity,
                resources = resources,
                viewModel = viewModel,
                mediaPreviewSessionStore = mediaPreviewSessionStore,
                navigationState = navigationState,
                route = route,
                onUiEvent = onUiEvent,
                item = item,
            )
        }
    }
    // Reruns when the item list or the bound pager instance changes; until a pager is bound
    // nothing is submitted. The sync runs inside the submitList commit callback, so the adapter's
    // item count already reflects the new list.
    DisposableEffect(items, viewPagerState.value) {
        viewPagerState.value?.let { pager ->
            adapter.submitList(items) {
                // An empty list, for example after deleting the last item, closes the preview.
                if (items.isEmpty()) {
                    onNavigateUp()
                } else {
                    // State values are read when the callback fires, not when the effect started.
                    syncPagerForItems(
                        route = route,
                        items = items,
                        pager = pager,
                        pendingInitialScroll = pendingInitialScrollState.value,
                        currentIndex = currentIndexState.intValue,
                        onPendingInitialScrollChanged = { pendingInitialScrollState.value = it },
                        onCurrentIndexChanged = { currentIndexState.intValue = it },
                    )
                }
            }
        }
        // Nothing to undo here; pager cleanup is handled by onPagerRelease and the entry-token
        // effect below.
        onDispose { }
    }
    BackHandler {
        // An open dialog gets the first chance to consume back before the route is left.
        if (!consumeDialogBackIfNeeded(activity)) {
            onNavigateUp()
        }
    }
    // Keyed only on the current item, so the other captured values are the ones present when that
    // item last changed.
    val onMoreClick = remember(currentItem) {
        {
            currentItem?.let { item ->
                showMediaActionDialog(
                    scope = scope,
                    context = context,
                    activity = activity,
                    resources = resources,
                    viewModel = viewModel,
                    mediaPreviewSessionStore = mediaPreviewSessionStore,
                    navigationState = navigationState,
                    route = route,
                    onUiEvent = onUiEvent,
                    item = item,
                )
            }
            // Ensures the lambda returns Unit whether or not an item exists.
            Unit
        }
    }

    LocalMediaPreviewScreen(
        state = state,
        onNavigateUp = onNavigateUp,
        onMoreClick = onMoreClick,
        onPagerBind = { pager ->
            bindPager(
                adapter = adapter,
                route = route,
                items = items,
                viewPagerState = viewPagerState,
                currentIndexState = currentIndexState,
                pageChangeCallbackState = pageChangeCallbackState,
                pendingInitialScrollState = pendingInitialScrollState,
                pager = pager,
            )
        },
        onPagerRelease = { pager ->
            releasePager(
                pageChangeCallbackState = pageChangeCallbackState,
                viewPagerState = viewPagerState,
                pager = pager,
            )
        },
    )

    // When the entry leaves composition or its token changes, any pager still bound has its
    // callback unregistered and its adapter cleared.
    DisposableEffect(entryToken) {
        onDispose {
            viewPagerState.value?.let { pager ->
                releasePager(
                    pageChangeCallbackState = pageChangeCallbackState,
                    viewPagerState = viewPagerState,
                    pager = pager,
                )
            }
        }
    }
}

private fun showMediaActionDialog(
    scope: CoroutineScope,
    context: Context,
    activity: MainActivity,
    resources: Resources,
    viewModel: LocalMediaPreviewViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    navigationState: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    onUiEvent: (UiEvent) -> Unit,
    item: PreviewMediaItem,
) {
    // Pairs of label resource and action, in a fixed order. Share and delete need a local path,
    // save accepts a local path or a remote URL, and open-in-browser needs a remote URL.
    val actions = buildList {
        if (item.allowShare && !item.localPath.isNullOrBlank()) {
            add(R.string.media_share to { shareMedia(context = context, activity = activity, item = item) })
        }
        if (item.allowSaveToAlbum && (!item.localPath.isNullOrBlank() || !item.remoteUrl.isNullOrBlank())) {
            add(R.string.photos_save_to_album to { saveToSystemAlbum(context = context, activity = activity, item = item) })
        }
        if (item.allowDelete && !item.localPath.isNullOrBlank()) {
            add(R.string.media_delete to {
                showDeleteConfirmDialog(
                    scope = scope,
                    resources = resources,
                    viewModel = viewModel,
                    mediaPreviewSessionStore = mediaPreviewSessionStore,
                    context = context,
                    navigationState = navigationState,
                    route = route,
                    item = item,
                )
            })
        }
        if (item.allowOpenInBrowser && !item.remoteUrl.isNullOrBlank()) {
            add(R.string.global_open_in_browser to {
                openInBrowser(
                    onUiEvent = onUiEvent,
                    item = item,
                )
            })
        }
    }
    // With no permitted action the sheet is not shown at all.
    if (actions.isEmpty()) {
        return
    }
    scope.launch {
        val dialogs = ServiceLocator.dialogs
        val result = dialogs.actionSheet(
            ActionSheetSpec {
                title = item.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                // Item ids are only labels; the selection is mapped back through result.index into
                // this same list order.
                actions.forEachIndexed { index, actionItem ->
                    item(
                        id = "action_$index",
                        label = resources.getString(actionItem.first),
                    )
                }
            },
        )
        // Cancelling or any other result leaves everything untouched.
        if (result is ActionSheetResult.ItemSelected) {
            actions[result.index].second.invoke()
        }
    }
}

private fun shareMedia(
    context: Context,
    activity: MainActivity,
    item: PreviewMediaItem,
) {
    // The path is trimmed, and a blank or missing path makes this a no-op.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    LocalMediaUiActions.shareMedia(
        context = context,
        activity = activity,
        absolutePath = localPath,
    )
}

private fun saveToSystemAlbum(
    context: Context,
    activity: MainActivity,
    item: PreviewMediaItem,
) {
    // A local file takes priority; the remote URL is used only when no local path is present.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank)
    if (localPath != null) {
        // Work runs in the activity's lifecycle scope, so it is not tied to this composable's
        // coroutine scope.
        LocalMediaUiActions.saveToSystemAlbum(
            context = context,
            activity = activity,
            lifecycleScope = activity.lifecycleScope,
            absolutePath = localPath,
        )
        return
    }
    val remoteUrl = item.remoteUrl?.trim()?.takeIf(String::isNotBlank) ?: return
    // The item name is passed as the suggested file name for the downloaded image.
    LocalMediaUiActions.saveRemoteImageToSystemAlbum(
        context = context,
        activity = activity,
        lifecycleScope = activity.lifecycleScope,
        remoteUrl = remoteUrl,
        suggestedName = item.name,
    )
}

private fun openInBrowser(
    onUiEvent: (UiEvent) -> Unit,
    item: PreviewMediaItem,
) {
    val remoteUrl = item.remoteUrl?.trim()?.takeIf(String::isNotBlank) ?: return
    onUiEvent(UiEvent.OpenBrowser(remoteUrl))
}

private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    resources: Resources,
    viewModel: LocalMediaPreviewViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    context: Context,
    navigationState: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    item: PreviewMediaItem,
) {
    // Only AlertResult.Confirmed proceeds to deletion; every other result is ignored.
    scope.launch {
        val dialogs = ServiceLocator.dialogs
        if (
            dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                    confirm(id = "delete", label = resources.getString(R.string.media_delete))
                    cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
                },
            ) == AlertResult.Confirmed
        ) {
            deleteMedia(
                scope = scope,
                resources = resources,
                viewModel = viewModel,
                mediaPreviewSessionStore = mediaPreviewSessionStore,
                context = context,
                navigationState = navigationState,
                route = route,
                item = item,
            )
        }
    }
}

private fun deleteMedia(
    scope: CoroutineScope,
    resources: Resources,
    viewModel: LocalMediaPreviewViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    context: Context,
    navigationState: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    item: PreviewMediaItem,
) {
    // Deletion needs a trimmed, non-blank local path; remote-only items return here.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    scope.launch {
        when (val result = ServiceLocator.mediaRepository.deleteLocalMedia(localPath)) {
            is AppResult.Success -> {
                // Dropping the path from the view model changes the observed items. If none
                // remain, the submit callback navigates up; otherwise the pager index is
                // re-clamped.
                viewModel.removeLocalPath(localPath)
                // Removing it from the store as well keeps later sessions read from the store from
                // showing the deleted file.
                mediaPreviewSessionStore.removeLocalPath(localPath)
                notifyDeletedPath(
                    navigationState = navigationState,
                    route = route,
                    localPath = localPath,
                )
                ServiceLocator.toaster.show(resources.getString(R.string.media_delete_success))
            }

            is AppResult.Error -> {
                // The failure message is resolved against the context before it is shown.
                ServiceLocator.toaster.show(result.message.asString(context))
            }
        }
    }
}

// Records the deleted path on the previous entry so that screen can drop it.
private fun notifyDeletedPath(
    navigationState: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    localPath: String,
) {
    // Without a previous entry there is no one to inform, and nothing is recorded.
    val previousHandle = navigationState.previousEntryHandle(route) ?: return
    val deletedPaths = previousHandle.get<ArrayList<String>>("mediaPreviewDeletedPaths")
        ?: arrayListOf()
    // Duplicates are skipped. For example, deleting a and then b stores [a, b]; deleting a again
    // leaves it unchanged.
    if (!deletedPaths.contains(localPath)) {
        deletedPaths.add(localPath)
        // Written back explicitly so that a list newly created above is stored in the handle.
        previousHandle["mediaPreviewDeletedPaths"] = deletedPaths
    }
}

private fun bindPager(
    adapter: LocalMediaPreviewPagerAdapter,
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
    viewPagerState: MutableState<ViewPager2?>,
    currentIndexState: MutableIntState,
    pageChangeCallbackState: MutableState<ViewPager2.OnPageChangeCallback?>,
    pendingInitialScrollState: MutableState<Boolean>,
    pager: ViewPager2,
) {
    // Binding the same pager twice is a no-op, which prevents a second callback registration.
    if (viewPagerState.value === pager) {
        return
    }
    viewPagerState.value = pager
    pager.applyBottomSystemGestureInsets()
    pager.adapter = adapter
    val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Negative positions are clamped to 0 before being stored as the current index.
            currentIndexState.intValue = position.coerceAtLeast(0)
        }
    }
    pageChangeCallbackState.value = callback
    pager.registerOnPageChangeCallback(callback)
    // Syncs immediately, because items may already be present before the list effect reruns for
    // this pager.
    syncPagerForItems(
        route = route,
        items = items,
        pager = pager,
        pendingInitialScroll = pendingInitialScrollState.value,
        currentIndex = currentIndexState.intValue,
        onPendingInitialScrollChanged = { pendingInitialScrollState.value = it },
        onCurrentIndexChanged = { currentIndexState.intValue = it },
    )
}

private fun releasePager(
    pageChangeCallbackState: MutableState<ViewPager2.OnPageChangeCallback?>,
    viewPagerState: MutableState<ViewPager2?>,
    pager: ViewPager2,
) {
    // The adapter is detached from the view along with the callback, so the pager stops
    // referencing the list.
    pageChangeCallbackState.value?.let(pager::unregisterOnPageChangeCallback)
    pageChangeCallbackState.value = null
    pager.adapter = null
    // State is cleared only when it still points at this pager, so releasing an old view does not
    // drop a newer binding.
    if (viewPagerState.value === pager) {
        viewPagerState.value = null
    }
}

private fun handlePageClick(
    onUiEvent: (UiEvent) -> Unit,
    item: PreviewMediaItem,
) {
    // Tapping an image does nothing; other kinds are opened externally.
    if (item.kind == PreviewMediaKind.Image) {
        return
    }
    val mediaType = when (item.kind) {
        PreviewMediaKind.Video -> "video/*"
        PreviewMediaKind.Audio -> "audio/*"
        else -> "*/*"
    }
    // Opening requires a local file; remote-only items are ignored.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    onUiEvent(
        UiEvent.OpenFile(
            absolutePath = localPath,
            mimeType = mediaType,
        ),
    )
}

private fun syncPagerForItems(
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
    pager: ViewPager2,
    pendingInitialScroll: Boolean,
    currentIndex: Int,
    onPendingInitialScrollChanged: (Boolean) -> Unit,
    onCurrentIndexChanged: (Int) -> Unit,
) {
    // A null decision, meaning there are no items, leaves the pager and state unchanged.
    val decision = resolvePreviewPagerSyncDecision(
        route = route,
        items = items,
        adapterItemCount = pager.adapter?.itemCount ?: 0,
        pendingInitialScroll = pendingInitialScroll,
        currentIndex = currentIndex,
    ) ?: return

    if (decision.consumePendingInitialScroll) {
        onPendingInitialScrollChanged(false)
    }
    if (decision.nextCurrentIndex != currentIndex) {
        onCurrentIndexChanged(decision.nextCurrentIndex)
    }
    decision.targetIndex?.let { targetIndex ->
        if (pager.currentItem != targetIndex) {
            // Jumps without animation, and only when the pager is not already on the target.
            pager.setCurrentItem(targetIndex, false)
        }
    }
}

private fun resolveStartIndex(
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
): Int {
    val startPath = route.mediaPreviewStartPath
    if (!startPath.isNullOrBlank()) {
        // Matches the exact stored local path, untrimmed; the first match wins.
        val matchedIndex = items.indexOfFirst { item -> item.localPath == startPath }
        if (matchedIndex >= 0) {
            return matchedIndex
        }
    }
    // Falls back to the route index clamped into range. With 3 items, index 5 becomes 2 and -1
    // becomes 0; with no items the range collapses to 0.
    return route.mediaPreviewStartIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
}

/**
 * A pure decision function, with no access to the pager or state holders.
 */
internal fun resolvePreviewPagerSyncDecision(
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
    adapterItemCount: Int,
    pendingInitialScroll: Boolean,
    currentIndex: Int,
): PreviewPagerSyncDecision? {
    if (items.isEmpty()) {
        return null
    }
    if (pendingInitialScroll) {
        // The adapter is still empty, so no scroll happens and the pending flag is kept; the next
        // sync retries.
        if (adapterItemCount <= 0) {
            return PreviewPagerSyncDecision(
                targetIndex = null,
                nextCurrentIndex = currentIndex,
                consumePendingInitialScroll = false,
            )
        }
        // The first sync with a populated adapter jumps to the start item and consumes the flag.
        val startIndex = resolveStartIndex(route = route, items = items)
        return PreviewPagerSyncDecision(
            targetIndex = startIndex,
            nextCurrentIndex = startIndex,
            consumePendingInitialScroll = true,
        )
    }

    // Afterwards the index is only clamped. With 4 items, index 6 becomes 3 and the target is 3;
    // index 2 is in range, so the target is null and no scroll happens.
    val normalizedCurrentIndex = currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    return PreviewPagerSyncDecision(
        targetIndex = normalizedCurrentIndex.takeIf { newIndex -> newIndex != currentIndex },
        nextCurrentIndex = normalizedCurrentIndex,
        consumePendingInitialScroll = false,
    )
}

private fun buildSubtitle(
    route: LocalMediaPreviewRoute,
    session: MediaPreviewSession?,
    itemsSize: Int,
    currentIndex: Int,
): String? {
    if (itemsSize <= 0) {
        return null
    }
    // One-based position. With currentIndex 1 and 5 items this is "2/5".
    val position = "${currentIndex + 1}/$itemsSize"
    if (
        isRemoteMessagePreview(route)
    ) {
        // A single remote image shows no subtitle.
        if (itemsSize <= 1) {
            return null
        }
        return position
    }
    // For local sessions a non-blank prefix is joined with a dot. For example, prefix "Album"
    // gives "Album · 2/5".
    val prefix = session?.subtitlePrefixText.orEmpty().trim()
    return if (prefix.isBlank()) {
        position
    } else {
        "$prefix · $position"
    }
}

private fun isRemoteMessagePreview(
    route: LocalMediaPreviewRoute,
): Boolean {
    // The source string is compared exactly, with no trimming or case folding.
    return route.mediaPreviewSource == "message"
}

private fun buildRemotePreviewItems(
    route: LocalMediaPreviewRoute,
    defaultPreviewTitle: String,
): List<PreviewMediaItem> {
    // Blank entries are dropped before indexing, so numbering and the total count only the URLs
    // that are kept.
    val remoteUrls = route.urlList
        .map(String::trim)
        .filter(String::isNotBlank)
    return remoteUrls.mapIndexed { index, remoteUrl ->
        PreviewMediaItem.fromRemoteUrl(
            url = remoteUrl,
            name = buildRemotePreviewName(
                route = route,
                defaultPreviewTitle = defaultPreviewTitle,
                index = index,
                total = remoteUrls.size,
                remoteUrl = remoteUrl,
            ),
        )
    }
}

private fun buildRemotePreviewName(
    route: LocalMediaPreviewRoute,
    defaultPreviewTitle: String,
    index: Int,
    total: Int,
    remoteUrl: String,
): String {
    // Prefers the route title, then the last path segment without its query, then the default
    // title. For example, "a/photo.jpg?s=1" gives "photo.jpg".
    val baseName = route.titleText.takeIf(String::isNotBlank)
        ?: remoteUrl.substringAfterLast('/').substringBefore('?').takeIf(String::isNotBlank)
        ?: defaultPreviewTitle
    // A suffix is added only when there are several URLs. For example, the second of 3 becomes
    // "photo.jpg 2".
    return if (total <= 1) baseName else "$baseName ${index + 1}"
}
