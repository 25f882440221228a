/*
 * Hosts the app's single Compose navigation host and sends every cross-screen request through a
 * LookCamNavigator that is created inside composition. onCreate holds the splash screen until a
 * startup bootstrap coroutine finishes, restores the per-tab handle state, mounts the Compose
 * content and defers the ad SDK and push coordinator to the first frame. A push intent that
 * arrives before the navigator is attached is parked in pendingPushIntent and replayed by
 * attachNavigator; once handled, the intent is marked with a push_consumed extra. Screens report
 * UiEvents to handleEvent, which turns them into routes, external intents or consent flows. Owners
 * push system bar profiles onto a stack whose top decides bar colors, icon contrast, visibility
 * and cutout mode; when the stack empties, the captured baseline appearance is restored.
 */
package com.pelvivio.look_cam

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Choreographer
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.ads.AboutPromoAdBinder
import com.pelvivio.look_cam.ads.ActivityFeedAdManager
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.common.ui.input.shouldHideKeyboardOnTouchDown
import com.pelvivio.look_cam.common.ui.input.hideSoftKeyboard
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AboutRoute
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.CloudDeleteRoute
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.CloudHistoryRoute
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.CloudStorageRoute
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LogCompassRoute
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.navigation.PrivacyRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.push.PushDeepLinkCompat
import com.pelvivio.look_cam.stability.NavigationBreadcrumbStore
import com.pelvivio.look_cam.startup.MainActivityStartupBootstrap
import com.pelvivio.look_cam.ui.compose.interop.setLookCamComposeContent
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.download.DownloadCompletionTipEvent
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.R
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 注意：
 * - 主入口为 `MainActivity`。
 * - 导航栈方案：`LookCamNavigator`。
 */

class MainActivity : ComponentActivity() {

  /**
   * NAVIGATION_HANDLE_STATE is the Bundle key that onSaveInstanceState writes and onCreate reads
   * back. Both sides must use the same key, or per-tab back state is lost when the process is
   * recreated.
   */
  companion object {
    private const val TAG = "MainActivity"
    private const val NAVIGATION_HANDLE_STATE = "lookcam_navigation_handle_state"
  }

  /**
   * Set only from composition, through attachNavigator. It stays null until the first SideEffect
   * runs, so every reader either returns early, uses ?. or goes through requireLookCamNavigator,
   * which throws while it is null.
   */
  private var navigator: com.pelvivio.look_cam.navigation.LookCamNavigator? = null

  /**
   * Assigned in onCreate before setContentView so that the first composition, which calls
   * rememberLookCamNavigationState, sees the restored bundle.
   */
  private var restoredHandleState: Bundle? = null
  /**
   * Holds at most one intent. A second push that arrives while the navigator is still null
   * overwrites the first.
   */
  private var pendingPushIntent: Intent? = null

  /**
   * Lazy, so the manager is built on first access, either from a binder accessor or from
   * onDestroy.
   */
  private val activityFeedAdManager by lazy {
    ActivityFeedAdManager(
      activity = this,
      logger = ServiceLocator.logger,
      consentManager = ServiceLocator.consentManager,
      1
    )
  }

  /**
   * 约束：所有跨页面导航都通过 navigator 完成。
   */
  internal fun requireLookCamNavigator() = navigator
    ?: error("LookCam navigator is not ready")

  @Volatile
  private var keepSplashScreenVisible = true

  /**
   * The splash screen is installed and edge-to-edge is enabled before super.onCreate. The
   * bootstrap coroutine only starts after the rest of onCreate has queued it, so the Compose
   * content is mounted behind the splash while bootstrap is still running.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // 约束：启动页停留条件必须在内容视图挂载前注册。
    val splashScreen = installSplashScreen()
    splashScreen.setKeepOnScreenCondition { keepSplashScreenVisible }

    // 开启边到边（Edge-to-Edge）绘制。
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)

    // 先完成启动期必要判断，再展示主界面。
    lifecycleScope.launch {
      // The finally block releases the splash in every outcome of run(): success, a logged failure
      // or cancellation. A throwing bootstrap therefore cannot keep the splash on screen.
      try {
        MainActivityStartupBootstrap(
          activity = this@MainActivity,
          startupBootstrapStore = ServiceLocator.startupBootstrapStore
        ).run()
      } catch (cancellation: CancellationException) {
        // Cancellation is rethrown instead of logged, so the cancellation of lifecycleScope
        // propagates normally. The finally block still clears the splash flag.
        throw cancellation
      } catch (error: Throwable) {
        // Any other failure is only logged as a warning. The main UI is then shown as if bootstrap
        // had finished.
        ServiceLocator.logger.w(TAG, "startup.bootstrap.failed", error)
      } finally {
        keepSplashScreenVisible = false
      }
    }

    // 恢复返回 handle 的状态：
    // - 在首次创建 Navigator 前恢复，才能把“每 Tab handle 状态”传递给 Navigator。
    restoredHandleState = savedInstanceState?.getBundle(NAVIGATION_HANDLE_STATE)

    // 统一挂载 Compose 内容。
    setContentView(createContentView())
    // Ad initialization, push startup and tip collection are set up only after the content view
    // exists. The first two are posted as frame callbacks, so they run on the next frame rather
    // than inside onCreate.
    scheduleAdsPlusInitializationAfterFirstFrame()
    schedulePushCoordinatorStartAfterFirstFrame()
    observeDownloadCompletionTips()

    initWindowInsetsPolicy()
    setupBackHandling()
    // If composition has not attached a navigator yet, this only parks the launch intent;
    // attachNavigator replays it once a navigator instance is set.
    handlePushIntentIfNeeded(intent)
  }

  /**
   * 将广告 SDK 初始化延后到首帧之后。
   */
  private fun scheduleAdsPlusInitializationAfterFirstFrame() {
    // The callback captures the application object and the logger, not the activity.
    val appContext = application
    val logger = ServiceLocator.logger
    // postFrameCallback fires once, on the next frame. runCatching turns an exception from the SDK
    // initialization into a warning instead of letting it escape the frame callback.
    Choreographer.getInstance().postFrameCallback {
      runCatching { AdsPlusInitializer.initializeIfNeeded(appContext, logger, 1) }
        .onFailure { error ->
          logger.w(TAG, "adsPlus.initialize.failed", error)
        }
    }
  }

  /**
   * 首帧之后再启动推送协调器。
   */
  private fun schedulePushCoordinatorStartAfterFirstFrame() {
    // When the service locator has no push coordinator, nothing is scheduled.
    val coordinator = ServiceLocator.pushCoordinatorOrNull ?: return
    Choreographer.getInstance().postFrameCallback {
      coordinator.start()
    }
  }

  /**
   * 注意：下载完成 Toast 是用户可见反馈，必须绑定 Activity 生命周期。
   * - 在 STARTED 状态收集，避免后台页面误弹 Toast。
   */
  private fun observeDownloadCompletionTips() {
    lifecycleScope.launch {
      // repeatOnLifecycle cancels collection when the activity drops below STARTED and starts it
      // again on return. While the activity is stopped, this collector shows no toasts.
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        ServiceLocator.downloadCenterRepository.completionTips.collect { event ->
          ServiceLocator.toaster.show(event.toTipMessage())
        }
      }
    }
  }

  /**
   * 构建 Activity 内容视图。
   * - Activity 只负责宿主挂载与冷启动恢复。
   */
  private fun createContentView(): ComposeView {
    // The navigator is remembered with navigationState as its key. A new navigation state
    // therefore produces a new navigator instance, and attachNavigator detects the change by
    // identity.
    return ComposeView(this).apply {
      setLookCamComposeContent {
        val navigationState = com.pelvivio.look_cam.navigation.rememberLookCamNavigationState(
          restoredHandleState = restoredHandleState
        )
        val rememberedNavigator = androidx.compose.runtime.remember(navigationState) {
          com.pelvivio.look_cam.navigation.LookCamNavigator(state = navigationState)
        }
        // SideEffect runs after every successful recomposition, so attachNavigator is called
        // repeatedly. It only acts on a parked push when the instance has changed.
        SideEffect {
          attachNavigator(rememberedNavigator)
        }

        // The host reports destination changes and UI events back to this activity through bound
        // method references.
        com.pelvivio.look_cam.navigation.LookCamNavigationHost(
          navigator = rememberedNavigator,
          onDestinationChanged = this@MainActivity::onNavigationDestinationChanged,
          onUiEvent = this@MainActivity::handleEvent
        )
      }
    }
  }

  /**
   * Compares by reference, so a recomposition that keeps the same navigator does nothing. On a
   * change, the parked intent is cleared before it is replayed, so the same intent is not replayed
   * on a later change. Because the navigator is now set, handlePushIntentIfNeeded proceeds to
   * handling instead of parking the intent again.
   */
  private fun attachNavigator(rememberedNavigator: com.pelvivio.look_cam.navigation.LookCamNavigator) {
    val navigatorChanged = navigator !== rememberedNavigator
    navigator = rememberedNavigator
    if (navigatorChanged) {
      pendingPushIntent?.let { pendingIntent ->
        pendingPushIntent = null
        handlePushIntentIfNeeded(pendingIntent)
      }
    }
  }

  /**
   * A single-task message is used only when both singleTaskName and singleStatus are set and the
   * status is Succeeded, Failed or Canceled. Any other combination falls back to the summary of
   * the completed, failed and canceled counts. Example: name "clip.mp4" with status Failed yields
   * the single-failed string with "clip.mp4", while a null name with counts 3, 1, 0 yields the
   * summary format filled with 3, 1 and 0.
   */
  internal fun DownloadCompletionTipEvent.toTipMessage(): String {
    return when {
      singleTaskName == null || singleStatus == null -> getString(
        R.string.download_center_notification_finished_summary_format,
        completedCount,
        failedCount,
        canceledCount
      )
      singleStatus == com.pelvivio.look_cam.ui.download.DownloadTaskStatus.Succeeded -> {
        getString(R.string.download_center_tip_single_completed, singleTaskName)
      }
      singleStatus == com.pelvivio.look_cam.ui.download.DownloadTaskStatus.Failed -> {
        getString(R.string.download_center_tip_single_failed, singleTaskName)
      }
      singleStatus == com.pelvivio.look_cam.ui.download.DownloadTaskStatus.Canceled -> {
        getString(R.string.download_center_tip_single_canceled, singleTaskName)
      }
      else -> getString(
        R.string.download_center_notification_finished_summary_format,
        completedCount,
        failedCount,
        canceledCount
      )
    }
  }

  /**
   * 关闭系统对导航栏的对比度增强（Android 10 及以上）。
   */
  private fun initWindowInsetsPolicy() {
    // Window.isNavigationBarContrastEnforced exists from API 29 (Q). On older releases the call is
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
  }

  /**
   * setIntent replaces the intent returned by getIntent, so later reads of intent see this newest
   * push along with the push_consumed flag it receives during handling.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handlePushIntentIfNeeded(intent)
  }

  /**
   * 保存“每个底部 Tab handle”的返回状态：
   * - 这样系统回收进程后恢复仍能重建 per-tab 的返回语义。
   */
  override fun onSaveInstanceState(outState: Bundle) {
    // State is saved only when a navigator exists. If the activity is saved before composition
    // attaches one, nothing is stored and the next onCreate restores with null handle state.
    val nav = navigator
    if (nav != null) {
      outState.putBundle(NAVIGATION_HANDLE_STATE, nav.saveHandlesState())
    }
    super.onSaveInstanceState(outState)
  }

  /**
   * Holds the previous destination's resource entry name for breadcrumbs. It is null before the
   * first change, so the first record uses the new route as its own "from".
   */
  private var lastDestinationName: String? = null

  internal fun onNavigationDestinationChanged(
    route: com.pelvivio.look_cam.navigation.LookCamRoute,
    currentTopLevelTab: com.pelvivio.look_cam.navigation.LookCamTopLevelTab
  ) {
    // Orientation is re-evaluated on every destination change, before the breadcrumb is recorded.
    applyOrientationPolicy(route)
    val routeName = routeName(route)
    // The graph name comes from the tab's graph id through resourceEntryName, which falls back to
    // the decimal id when no entry name resolves.
    val graphName = resourceEntryName(com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.graphId(currentTopLevelTab))
    NavigationBreadcrumbStore.record(
      source = "destination_changed",
      from = lastDestinationName ?: routeName,
      toTab = graphName,
      toDestination = routeName,
      argsKeys = com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.publicArgumentKeys(route)
    )
    lastDestinationName = routeName
  }

  private fun setupBackHandling() {
    // The callback is registered with this activity as its LifecycleOwner, so the dispatcher uses
    // it only while the activity is at least STARTED and removes it when the activity is
    // destroyed.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // 若当前页面处于全局弹窗或选择器模式中，返回操作只关闭该层状态。
          if (consumeDialogBackIfNeeded(this@MainActivity)) {
            return
          }

          // 暂时停用自身，将返回交给后续回调或 Activity 默认行为。
          isEnabled = false
          // Without the disabling above, this onBackPressed call would invoke this same callback
          // again and recurse. The finally block re-enables the callback even if the fallback
          // throws, so later back presses are intercepted again.
          try {
            onBackPressedDispatcher.onBackPressed()
          } finally {
            isEnabled = true
          }
        }
      }
    )
  }

  /**
   * 根据当前路由显式更新 Activity 方向策略。
   * - 支持横屏的页面跟随用户方向。
   * - 其余页面统一回到竖屏。
   */
  private fun applyOrientationPolicy(route: com.pelvivio.look_cam.navigation.LookCamRoute) {
    // SCREEN_ORIENTATION_USER lets the device rotate according to the user's setting. Routes that
    // LookCamNavRuntimeSpec.supportsLandscape rejects are locked to portrait.
    val targetOrientation = if (
      com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.supportsLandscape(route)
    ) {
      ActivityInfo.SCREEN_ORIENTATION_USER
    } else {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // Every destination change calls this method, so requestedOrientation is written only when the
    // value actually differs.
    if (requestedOrientation != targetOrientation) {
      requestedOrientation = targetOrientation
    }
  }

  /**
   * Does nothing when no navigator is attached or the navigator has no current route.
   */
  internal fun syncOrientationPolicyWithCurrentRoute() {
    val route = navigator?.currentRoute ?: return
    applyOrientationPolicy(route)
  }

  // ---------------------------------------------------------------------------
  // Push Notification: Deep link intent handling
  // ---------------------------------------------------------------------------

  private fun handlePushIntentIfNeeded(intent: Intent?) {
    // A null intent is ignored without being parked.
    if (intent == null) return
    val nav = navigator
    // The parked intent is not marked consumed here, so it is fully handled once, when
    // attachNavigator replays it.
    if (nav == null) {
      pendingPushIntent = intent
      return
    }
    // A true result from PushDeepLinkCompat.normalizeIntent is logged with the intent data's
    // scheme and path. Handling continues in either case, reading extras from the same intent
    // object.
    if (PushDeepLinkCompat.normalizeIntent(intent)) {
      ServiceLocator.logger.i(
        TAG,
        "push.deepLinkCompat.normalized scheme=${intent.data?.scheme.orEmpty()} path=${intent.data?.path.orEmpty()}"
      )
    }
    // An intent object already handled here carries push_consumed and is ignored, so a repeated
    // call with the same object does nothing.
    if (intent.getBooleanExtra("push_consumed", false)) return

    val openTab = intent.getStringExtra("push_open_tab")?.trim().orEmpty()
    // An intent without a non-blank push_open_tab is left untouched and unmarked, so a plain
    // launch intent passes through with no effect.
    if (openTab.isBlank()) return
    val deviceId = intent.getStringExtra("push_device_id")?.trim().orEmpty()
    val target = intent.getStringExtra("push_target")?.trim().orEmpty()
    val url = intent.getStringExtra("push_url")?.trim().orEmpty()
    // A missing extra gives an empty list. Each entry is trimmed, and blank entries are dropped.
    // Example: [" a ", "", "b"] becomes ["a", "b"].
    val urlList = intent.getStringArrayListExtra("push_url_list")
      ?.mapNotNull { raw -> raw.trim().takeIf { value -> value.isNotBlank() } }
      .orEmpty()
    val title = intent.getStringExtra("push_title")?.trim().orEmpty()
    // The intent is marked consumed after the extras are read and before any navigation, so an
    // exception further down does not cause the same intent object to be processed again.
    intent.putExtra("push_consumed", true)

    val currentRouteName = routeName(requireLookCamNavigator().currentRoute)
    // The breadcrumb stores only the names of the non-empty push extras, never their values.
    NavigationBreadcrumbStore.record(
      source = "push_intent",
      from = currentRouteName,
      toTab = openTab,
      toDestination = target.takeIf { it.isNotBlank() },
      argsKeys = buildList {
        if (deviceId.isNotBlank()) add("push_device_id")
        if (target.isNotBlank()) add("push_target")
        if (url.isNotBlank()) add("push_url")
        if (urlList.isNotEmpty()) add("push_url_list")
        if (title.isNotBlank()) add("push_title")
      }
    )

    // The shared device selection is written with Restore as its source, and only when the push
    // has a device id and the open-tab/target pair is not message-related.
    if (deviceId.isNotBlank() && shouldSyncSharedDeviceSelectionForPush(openTab, target)) {
      ServiceLocator.sharedDeviceSelectionStore.setSelection(
        SharedDeviceSelection.Device(deviceId),
        source = SharedSelectionSource.Restore
      )
    }

    // target takes precedence. Every recognized target returns after it is handled, so openTab is
    // consulted only when target is blank or unrecognized. Example: target "cloud" with openTab
    // "message" opens the Videos tab, not Message.
    when (target) {
      "preview" -> {
        // A preview push without a device id does nothing further and does not fall back to
        // openTab.
        if (deviceId.isNotBlank()) {
          navigateSharedRouteAfterSelectingTab(
            targetTab = LookCamTopLevelTab.Device,
            route = LiveViewRoute(LookCamTopLevelTab.Device, deviceId)
          )
        }
        return
      }
      "web" -> {
        // Only http or https URLs, matched case-insensitively, open in the WebView; anything else,
        // including a blank URL, falls back to the Message tab. titleResId is
        // message_preview_title only when the push has no title, and 0 otherwise, with the title
        // passed as text.
        if (url.isNotBlank() && url.toUri().scheme?.lowercase() in setOf("http", "https")) {
          navigateSharedRouteAfterSelectingTab(
            targetTab = LookCamTopLevelTab.Message,
            route = WebViewRoute(
              topLevelTab = LookCamTopLevelTab.Message,
              titleResId = if (title.isBlank()) R.string.message_preview_title else 0,
              urlResId = 0,
              titleText = title,
              url = url
            )
          )
        } else {
          openMessageTab(deviceId, deviceId.isNotBlank())
        }
        return
      }
      "download_center" -> {
        openDownloadCenterFromNotification()
        return
      }
      "cloud" -> {
        if (deviceId.isNotBlank()) {
          // The selection is not written again here. The shared-selection step above has already
          // done so, unless openTab is "message".
          openVideosCloudTab(deviceId, syncSharedSelection = false)
        } else {
          openVideosCloudTab()
        }
        return
      }
      "message_detail" -> {
        if (urlList.isNotEmpty()) {
          // The preview opens at index 0 of the cleaned URL list, with source "message". Without
          // URLs, the push falls back to the Message tab.
          navigateSharedRouteAfterSelectingTab(
            targetTab = LookCamTopLevelTab.Message,
            route = LocalMediaPreviewRoute(
              topLevelTab = LookCamTopLevelTab.Message,
              mediaPreviewStartIndex = 0,
              mediaPreviewSource = "message",
              titleText = title,
              urlList = urlList
            )
          )
        } else {
          openMessageTab(deviceId, deviceId.isNotBlank())
        }
        return
      }
    }

    // Unknown openTab values do nothing beyond the breadcrumb and the selection update. "device"
    // only switches tabs when Device is not already current.
    when (openTab) {
      "message" -> openMessageTab(deviceId, deviceId.isNotBlank())
      "videos" -> {
        if (deviceId.isNotBlank()) {
          openVideosCloudTab(deviceId, syncSharedSelection = false)
        } else {
          openVideosCloudTab()
        }
      }
      "device" -> {
        if (requireLookCamNavigator().currentTopLevelTab != LookCamTopLevelTab.Device) {
          requireLookCamNavigator().selectTopLevel(LookCamTopLevelTab.Device)
        }
      }
    }
  }

  /**
   * The Message tab is selected even when no refresh is requested. Push callers pass forceRefresh
   * = deviceId.isNotBlank(), so a refresh is marked exactly when a device id is present.
   */
  private fun openMessageTab(deviceId: String = "", forceRefresh: Boolean = false) {
    val nav = navigator ?: return
    val normalizedDeviceId = deviceId.trim()
    nav.selectTopLevel(LookCamTopLevelTab.Message, true)
    // 只有需要强制刷新或带有设备 ID 时才标记消息页刷新。
    if (!forceRefresh && normalizedDeviceId.isBlank()) {
      return
    }
    // Runs after the tab switch, so if markDirty or graphHandle throws, the tab has already
    // changed and the failure is only logged. A blank id is passed to markDirty as null but
    // written to the handle as an empty string.
    runCatching {
      ServiceLocator.messageRefreshInvalidationStore.markDirty(
        deviceId = normalizedDeviceId.takeIf { it.isNotBlank() },
        reason = PageRefreshReason.ExternalInvalidation
      )
      val messageHandle = nav.graphHandle(LookCamTopLevelTab.Message)
      messageHandle["messagePushDeviceId"] = normalizedDeviceId
      // 使用时间戳 token，确保相同 deviceId 也能触发一次新的推送处理。
      messageHandle["messagePushRefreshToken"] = System.currentTimeMillis()
    }.onFailure { error ->
      ServiceLocator.logger.w(TAG, "push.openMessageTab.request.failed: ${error.message}", error)
    }
  }

  /**
   * The shared selection is written only when syncSharedSelection is true and the trimmed id is
   * non-blank. Push handling passes false, and the OpenCloudStorage "videos" entry passes true.
   */
  private fun openVideosCloudTab(
    deviceId: String = "",
    syncSharedSelection: Boolean = false,
    selectionSource: SharedSelectionSource = SharedSelectionSource.Restore
  ) {
    val nav = navigator ?: return
    val normalizedDeviceId = deviceId.trim()
    if (syncSharedSelection && normalizedDeviceId.isNotBlank()) {
      ServiceLocator.sharedDeviceSelectionStore.setSelection(
        SharedDeviceSelection.Device(normalizedDeviceId),
        source = selectionSource
      )
    }
    nav.selectTopLevel(LookCamTopLevelTab.Videos, true)
    // 在视频图谱的 SavedStateHandle 中写入打开云端页的标记。
    runCatching {
      nav.graphHandle(LookCamTopLevelTab.Videos)["openCloudTab"] = true
    }
  }

  /**
   * Returns early when the download center is already current, so a repeated notification tap does
   * not push a second instance.
   */
  private fun openDownloadCenterFromNotification() {
    val nav = navigator ?: return
    if (nav.currentRoute is DownloadCenterRoute) {
      return
    }
    val targetRoute = DownloadCenterRoute(topLevelTab = LookCamTopLevelTab.Videos)
    NavigationBreadcrumbStore.record(
      source = "download_notification",
      from = routeName(nav.currentRoute),
      toTab = resourceEntryName(
        com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.graphId(LookCamTopLevelTab.Videos)
      ),
      toDestination = routeName(targetRoute),
      argsKeys = emptyList()
    )
    // 注意：后台下载通知入口要求固定回到视频 Tab 根路由，
    // 注意：再按需进入下载中心，避免该页面出现多实例。
    nav.selectTopLevel(LookCamTopLevelTab.Videos, true)
    nav.navigate(targetRoute)
  }

  /**
   * Records the breadcrumb before navigating. selectTopLevel is skipped when the target tab is
   * already current, and navigate then pushes the route from whatever that tab is showing.
   */
  private fun navigateSharedRouteAfterSelectingTab(
    targetTab: LookCamTopLevelTab,
    route: LookCamRoute
  ) {
    val nav = navigator ?: return
    NavigationBreadcrumbStore.record(
      source = "navigate_shared_route_after_selecting_tab",
      from = routeName(nav.currentRoute),
      toTab = resourceEntryName(
        com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.graphId(targetTab)
      ),
      toDestination = routeName(route),
      argsKeys = com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec.publicArgumentKeys(route)
    )
    if (nav.currentTopLevelTab != targetTab) {
      nav.selectTopLevel(targetTab, true)
    }
    nav.navigate(route)
  }

  /**
   * Returns false when openTab is "message", and also for targets "message_detail", "web" or
   * "message"; every other target, including a blank one, returns true. Example: openTab "videos"
   * with target "" gives true, while openTab "device" with target "web" gives false.
   */
  private fun shouldSyncSharedDeviceSelectionForPush(openTab: String, target: String): Boolean {
    if (openTab == "message") {
      return false
    }
    return when (target) {
      "message_detail", "web", "message" -> false
      else -> true
    }
  }

  /**
   * A null route maps to id 0. getResourceEntryName fails for 0, so the name becomes "0".
   */
  private fun routeName(route: LookCamRoute?): String {
    return resourceEntryName(route?.let(com.pelvivio.look_cam.navigation.LookCamNavRuntimeSpec::destinationId) ?: 0)
  }

  private fun resourceEntryName(id: Int): String {
    // A lookup failure is converted to the decimal id, so breadcrumbs always carry some name.
    return runCatching { resources.getResourceEntryName(id) }.getOrNull() ?: id.toString()
  }

  /**
   * Navigation events use navigator?., so events that arrive before attachment are silently
   * dropped.
   */
  fun handleEvent(event: UiEvent) {
    when (event) {
      is UiEvent.Back -> {
        // When goBack returns false or there is no navigator, the back press goes through the
        // dispatcher. Dialog consumption therefore still applies, followed by the default back
        // behavior.
        val navigatedBack = navigator?.goBack() ?: false
        if (!navigatedBack) {
          onBackPressedDispatcher.onBackPressed()
        }
      }
      UiEvent.OpenAbout -> {
        navigator?.navigate(AboutRoute)
      }
      UiEvent.OpenPrivacy -> {
        navigator?.navigate(PrivacyRoute)
      }
      UiEvent.OpenLogCompass -> {
        navigator?.navigate(LogCompassRoute)
      }
      UiEvent.OpenAddDeviceMenu -> navigator?.navigate(AddDeviceMenuRoute)
      is UiEvent.OpenCloudStorage -> {
        // The "videos" entry switches to the Videos tab and syncs the shared selection instead of
        // pushing a route. Other entries push CloudStorageRoute under the current tab, or under
        // Device when no tab is current.
        if (event.entry == "videos") {
          openVideosCloudTab(
            deviceId = event.deviceId,
            syncSharedSelection = true,
            selectionSource = SharedSelectionSource.Restore
          )
          return
        }
        val nav = navigator ?: return
        val owner = nav.currentTopLevelTab ?: LookCamTopLevelTab.Device
        nav.navigate(
          CloudStorageRoute(
            topLevelTab = owner,
            deviceId = event.deviceId,
            entry = event.entry
          )
        )
      }
      UiEvent.OpenCloudSdCloudTab -> {
        openVideosCloudTab()
      }
      UiEvent.ShowAdPrivacyOptions -> {
        // 注意：入口先刷新同意状态。
        ServiceLocator.consentManager.gatherConsent(this@MainActivity) { consentError ->
          if (consentError != null) {
            ServiceLocator.logger.w(
              TAG,
              "adPrivacy.gatherConsent.failed: ${consentError.message}",
              consentError
            )
            /**
             * SG: Show a user toast when consent gather fails.
             * EN: Show a user toast when consent gather fails.
             */
            ServiceLocator.toaster.show(
              UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
            )
            return@gatherConsent
          }
          if (!ServiceLocator.consentManager.isPrivacyOptionsRequired()) {
            /**
             * SG: Show a user toast when privacy options are not required.
             * EN: Show a user toast when privacy options are not required.
             */
            ServiceLocator.toaster.show(
              UiText.Resource(R.string.privacy_ad_not_available).asString(this@MainActivity)
            )
            return@gatherConsent
          }
          ServiceLocator.consentManager.showPrivacyOptionsForm(this@MainActivity) { formError ->
            if (formError != null) {
              ServiceLocator.logger.w(
                TAG,
                "adPrivacy.showForm.failed: ${formError.message}",
                formError
              )
              /**
               * SG: Show a user toast when the consent form fails.
               * EN: Show a user toast when the consent form fails.
               */
              ServiceLocator.toaster.show(
                UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
              )
            }
          }
        }
      }
      is UiEvent.OpenEmail -> {
        // ACTION_SENDTO with a bare "mailto:" URI limits the candidate apps to email handlers. The
        // recipient goes in the EXTRA_EMAIL array, and the subject is resolved from UiText.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
          data = "mailto:".toUri()
          putExtra(Intent.EXTRA_EMAIL, arrayOf(event.email))
          putExtra(Intent.EXTRA_SUBJECT, event.subject.asString(this@MainActivity))
        }
        // resolveActivity is checked before startActivity, so a missing handler becomes a toast
        // rather than an ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        } else {
          /**
           * SG: Show a user toast when no email app is available.
           * EN: Show a user toast when no email app is available.
           */
          ServiceLocator.toaster.show(
            UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
          )
        }
      }
      is UiEvent.OpenBrowser -> {
        val uri = event.url.toUri()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        } else {
          /**
           * SG: Show a user toast when no browser app is available.
           * EN: Show a user toast when no browser app is available.
           */
          ServiceLocator.toaster.show(
            UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
          )
        }
      }
      is UiEvent.OpenUrl -> {
        val uri = event.url.toUri()
        // Tries a viewer for the given MIME type first. If there is none, the event is retried as
        // OpenBrowser with the same URL and no type, which in turn toasts if no browser exists.
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, event.mimeType)
        }
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        } else {
          /**
           * SG: Fallback to the browser when no app can handle the MIME type.
           * EN: Fallback to the browser when no app can handle the MIME type.
           */
          handleEvent(UiEvent.OpenBrowser(event.url))
        }
      }
      is UiEvent.OpenStoreListing -> {
        // There are three tiers: the Play Store package, then any app handling market: links, then
        // the web listing through OpenBrowser. return@runCatching only exits the lambda once an
        // activity has started.
        val storeUri = "market://details?id=${event.packageName}".toUri()
        val storeIntent = Intent(Intent.ACTION_VIEW, storeUri).apply {
          setPackage("com.android.vending")
        }
        val fallbackStoreIntent = Intent(Intent.ACTION_VIEW, storeUri)
        val webUrl = "https://play.google.com/store/apps/details?id=${event.packageName}"
        runCatching {
          if (storeIntent.resolveActivity(packageManager) != null) {
            ServiceLocator.logger.d(
              TAG,
              "openStoreListing: googlePlay package=${event.packageName}"
            )
            startActivity(storeIntent)
            return@runCatching
          }
          if (fallbackStoreIntent.resolveActivity(packageManager) != null) {
            ServiceLocator.logger.d(
              TAG,
              "openStoreListing: anyMarket package=${event.packageName}"
            )
            startActivity(fallbackStoreIntent)
            return@runCatching
          }
          ServiceLocator.logger.d(
            TAG,
            "openStoreListing: browser package=${event.packageName}"
          )
          handleEvent(UiEvent.OpenBrowser(webUrl))
        }.onFailure { error ->
          ServiceLocator.logger.w(TAG, "openStoreListing.failed: ${error.message}", error)
          handleEvent(UiEvent.OpenBrowser(webUrl))
        }
      }
      is UiEvent.RequestInAppReview -> {
        // The outcome is reported to reviewPromptTracker, as failed on error and as completed
        // otherwise.
        ServiceLocator.inAppReviewManager.launchReviewFlow(this@MainActivity) { reviewError ->
          if (reviewError != null) {
            ServiceLocator.reviewPromptTracker.markRequestFailed()
            ServiceLocator.logger.w(
              TAG,
              "inAppReview.failed: ${reviewError.message}",
              reviewError
            )
          } else {
            ServiceLocator.reviewPromptTracker.markRequestCompleted()
            ServiceLocator.logger.d(TAG, "inAppReview.completed")
          }
        }
      }
      is UiEvent.OpenFile -> {
        val file = File(event.absolutePath)
        // File existence is checked before FileProvider is used, so a missing file only produces
        // the failure toast.
        if (!file.exists()) {
          /**
           * SG: Show a user toast when the file is missing.
           * EN: Show a user toast when the file is missing.
           */
          ServiceLocator.toaster.show(
            UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
          )
          return
        }
        ServiceLocator.logger.d(
          TAG,
          "openFile: path=${event.absolutePath} mime=${event.mimeType}"
        )
        // The authority is packageName plus ".fileprovider" and has to match the provider declared
        // for this package.
        val uri = FileProvider.getUriForFile(
          this@MainActivity,
          packageName + ".fileprovider",
          file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, event.mimeType)
          // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI without
          // storage access of its own.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        } else {
          /**
           * SG: Show a user toast when no app can open the file.
           * EN: Show a user toast when no app can open the file.
           */
          ServiceLocator.toaster.show(
            UiText.Resource(R.string.global_operation_failed).asString(this@MainActivity)
          )
        }
      }
      is UiEvent.Toast -> ServiceLocator.toaster.show(event.message.asString(this))
      is UiEvent.OpenWebView -> navigator?.navigate(
        WebViewRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          titleResId = event.titleResId,
          urlResId = event.urlResId,
          titleText = event.titleText,
          url = event.url
        )
      )
      is UiEvent.OpenLiveView -> navigator?.navigate(
        LiveViewRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId
        )
      )
      is UiEvent.OpenDeviceDetail -> navigator?.navigate(DeviceDetailRoute(event.deviceId))
      is UiEvent.OpenDeviceSettings -> navigator?.navigate(DeviceSettingsRoute(event.deviceId))
      is UiEvent.OpenLocalMediaPreview -> navigator?.navigate(
        LocalMediaPreviewRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          mediaPreviewStartIndex = event.mediaPreviewStartIndex,
          mediaPreviewStartPath = event.mediaPreviewStartPath,
          mediaPreviewSource = event.mediaPreviewSource,
          titleText = event.titleText,
          urlList = event.urlList
        )
      )
      is UiEvent.OpenCloudHistory -> navigator?.navigate(
        CloudHistoryRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId
        )
      )
      is UiEvent.OpenCloudPlayback -> navigator?.navigate(
        CloudPlaybackRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId
        )
      )
      is UiEvent.OpenCloudFiles -> navigator?.navigate(
        CloudFilesRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId,
          deviceDisplayName = event.deviceDisplayName,
          localMode = event.localMode
        )
      )
      is UiEvent.OpenDownloadCenter -> navigator?.navigate(
        DownloadCenterRoute(topLevelTab = toLookCamTopLevelTab(event.owner))
      )
      is UiEvent.OpenCloudDelete -> navigator?.navigate(
        CloudDeleteRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId
        )
      )
      is UiEvent.OpenCloudBuy -> navigator?.navigate(
        CloudBuyRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId
        )
      )
      is UiEvent.OpenCloudVideoPlayer -> navigator?.navigate(
        CloudVideoPlayerRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId,
          deviceDisplayName = event.deviceDisplayName,
          titleText = event.titleText,
          url = event.url,
          urlList = event.urlList,
          localPath = event.localPath,
          playlistItemDurationsMs = event.playlistItemDurationsMs
        )
      )
      is UiEvent.OpenDeviceFilePlayback -> navigator?.navigate(
        DeviceFilePlaybackRoute(
          topLevelTab = toLookCamTopLevelTab(event.owner),
          deviceId = event.deviceId,
          remotePath = event.remotePath,
          fileName = event.fileName
        )
      )
      is UiEvent.HideBottomBar -> navigator?.state?.isBottomBarVisible = false
      is UiEvent.ShowBottomBar -> navigator?.state?.isBottomBarVisible = true
    }
  }

  // ---------------------------------------------------------------------------
  // UiEvent 所属 Tab 到导航 Tab 的映射
  // ---------------------------------------------------------------------------

  private fun toLookCamTopLevelTab(
    owner: UiEvent.TopLevelTabOwner
  ): LookCamTopLevelTab {
    // Maps each UiEvent owner one-to-one to a navigation tab. Because the when is used as an
    // expression, a new owner value will not compile until it is mapped here.
    return when (owner) {
      UiEvent.TopLevelTabOwner.DEVICE -> LookCamTopLevelTab.Device
      UiEvent.TopLevelTabOwner.PHOTOS -> LookCamTopLevelTab.Photos
      UiEvent.TopLevelTabOwner.VIDEOS -> LookCamTopLevelTab.Videos
      UiEvent.TopLevelTabOwner.MESSAGE -> LookCamTopLevelTab.Message
      UiEvent.TopLevelTabOwner.MORE -> LookCamTopLevelTab.More
    }
  }

  internal fun deviceHomeFeedAdBinder(): DeviceFeedAdBinder {
    // Delegates to the lazily built ad manager.
    return activityFeedAdManager.deviceHomeFeedAdBinder()
  }

  internal fun morePromoAdBinder(): AboutPromoAdBinder {
    return activityFeedAdManager.morePromoAdBinder()
  }

  override fun onDestroy() {
    // The ad manager is torn down before super.onDestroy.
    activityFeedAdManager.onDestroy()
    super.onDestroy()
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Runs only on ACTION_DOWN, before any view sees the touch. The keyboard is hidden and focus
    // cleared when the helper decides so, and the event is then dispatched normally.
    if (ev.action == MotionEvent.ACTION_DOWN &&
      shouldHideKeyboardOnTouchDown(currentFocus, ev)
    ) {
      hideSoftKeyboard()
      currentFocus?.clearFocus()
    }
    return super.dispatchTouchEvent(ev)
  }

  // ---------------------------------------------------------------------------
  // 系统栏外观配置栈
  // ---------------------------------------------------------------------------

  private var baselineSystemBarAppearance: SystemBarAppearanceSnapshot? = null
  /**
   * The last snapshot written to the window. While it is null, the next apply writes every field.
   */
  private var appliedSystemBarAppearance: SystemBarAppearanceSnapshot? = null
  /**
   * Acts as the profile stack, with the last element active. Push removes the owner before adding
   * it again, so each owner appears at most once.
   */
  private val systemBarProfileOrder = ArrayList<String>()
  /**
   * Holds the profile for each owner. It is looked up by the top owner from systemBarProfileOrder.
   */
  private val systemBarProfiles = linkedMapOf<String, SystemBarProfile>()

  internal fun pushSystemBarProfile(
    owner: String,
    profile: SystemBarProfile
  ) {
    // The baseline is captured only when none is held, that is, on the first push after the stack
    // emptied. Reapply clears it again.
    if (baselineSystemBarAppearance == null) {
      baselineSystemBarAppearance = snapshotSystemBarAppearance()
    }
    // An owner pushing an identical profile while already on top is a no-op. Otherwise the owner
    // moves to the top. Example: push A, push B, push A gives the order [B, A], with A active.
    if (systemBarProfiles[owner] == profile && systemBarProfileOrder.lastOrNull() == owner) {
      return
    }
    systemBarProfiles[owner] = profile
    systemBarProfileOrder.remove(owner)
    systemBarProfileOrder.add(owner)
    reapplySystemBarAppearance()
  }

  /**
   * Popping an owner that is not on top still calls reapply, but the resolved target is unchanged,
   * so reapply returns without writing.
   */
  internal fun popSystemBarProfile(owner: String) {
    systemBarProfiles.remove(owner)
    systemBarProfileOrder.remove(owner)
    reapplySystemBarAppearance()
  }

  private fun snapshotSystemBarAppearance(): SystemBarAppearanceSnapshot {
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    // Visibility is recorded as true rather than queried, and the cutout mode is recorded as 0
    // below API 28 (P).
    return SystemBarAppearanceSnapshot(
      statusBarColor = window.statusBarColor,
      navigationBarColor = window.navigationBarColor,
      lightStatusBars = insetsController.isAppearanceLightStatusBars,
      lightNavigationBars = insetsController.isAppearanceLightNavigationBars,
      systemBarsVisible = true,
      systemBarsBehavior = insetsController.systemBarsBehavior,
      // enableEdgeToEdge in onCreate leaves the decor not fitting the system windows.
      contentFitsSystemWindows = false,
      cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode else 0
    )
  }

  /**
   * 仅在目标外观发生变化时写回系统栏状态。
   */
  private fun applySystemBarAppearance(snapshot: SystemBarAppearanceSnapshot) {
    // Each field is written only when nothing has been applied yet or when it differs from the
    // last applied snapshot, which avoids redundant window updates.
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.lightStatusBars != snapshot.lightStatusBars
    ) {
      insetsController.isAppearanceLightStatusBars = snapshot.lightStatusBars
    }
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.lightNavigationBars != snapshot.lightNavigationBars
    ) {
      insetsController.isAppearanceLightNavigationBars = snapshot.lightNavigationBars
    }
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.statusBarColor != snapshot.statusBarColor
    ) {
      @Suppress("DEPRECATION")
      window.statusBarColor = snapshot.statusBarColor
    }
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.navigationBarColor != snapshot.navigationBarColor
    ) {
      window.navigationBarColor = snapshot.navigationBarColor
    }
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.systemBarsBehavior != snapshot.systemBarsBehavior
    ) {
      insetsController.systemBarsBehavior = snapshot.systemBarsBehavior
    }
    if (appliedSystemBarAppearance == null ||
      appliedSystemBarAppearance?.systemBarsVisible != snapshot.systemBarsVisible
    ) {
      if (snapshot.systemBarsVisible) {
        insetsController.show(WindowInsetsCompat.Type.systemBars())
      } else {
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
      }
    }
    // Uses ?. only, so while nothing has been applied the comparison against null is true and
    // setDecorFitsSystemWindows runs.
    if (appliedSystemBarAppearance?.contentFitsSystemWindows != snapshot.contentFitsSystemWindows) {
      WindowCompat.setDecorFitsSystemWindows(window, snapshot.contentFitsSystemWindows)
    }
    // The cutout mode is compared against the live window attributes rather than the applied
    // snapshot, and only from API 28 (P).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      window.attributes.layoutInDisplayCutoutMode != snapshot.cutoutMode
    ) {
      // window.attributes is assigned back because changing the returned LayoutParams alone does
      // not update the window.
      window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = snapshot.cutoutMode }
    }
    // Recorded after every write, so the next reapply can compare against it.
    appliedSystemBarAppearance = snapshot
  }

  private fun resolveSystemBarAppearance(profile: SystemBarProfile): SystemBarAppearanceSnapshot {
    // When no baseline is held, a fresh snapshot of the window stands in for it.
    val baseline = baselineSystemBarAppearance ?: snapshotSystemBarAppearance()
    // A null profile field inherits the baseline. For icon contrast, a per-bar value overrides
    // useDarkIcons, which overrides the baseline. Example: useDarkIcons = true with
    // lightNavigationBars = false gives light status bars and dark-icon-off navigation bars.
    // avoidCutout true selects NEVER; false or null keeps the baseline mode.
    return SystemBarAppearanceSnapshot(
      statusBarColor = profile.statusBarColor ?: baseline.statusBarColor,
      navigationBarColor = profile.navigationBarColor ?: baseline.navigationBarColor,
      lightStatusBars = profile.lightStatusBars ?: profile.useDarkIcons ?: baseline.lightStatusBars,
      lightNavigationBars = profile.lightNavigationBars ?: profile.useDarkIcons ?: baseline.lightNavigationBars,
      systemBarsVisible = profile.systemBarsVisible ?: baseline.systemBarsVisible,
      systemBarsBehavior = profile.systemBarsBehavior ?: baseline.systemBarsBehavior,
      contentFitsSystemWindows = profile.contentFitsSystemWindows ?: baseline.contentFitsSystemWindows,
      cutoutMode = if (profile.avoidCutout == true) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER else baseline.cutoutMode
    )
  }

  private fun reapplySystemBarAppearance() {
    // An empty stack restores the baseline and then clears it, so the next push captures a fresh
    // baseline.
    val currentOwner = systemBarProfileOrder.lastOrNull()
    if (currentOwner == null) {
      baselineSystemBarAppearance?.let(::applySystemBarAppearance)
      baselineSystemBarAppearance = null
      return
    }
    // An owner left in the order without a profile is dropped and resolution recurses. Each pass
    // shrinks the list, so the recursion ends.
    val currentProfile = systemBarProfiles[currentOwner] ?: run {
      systemBarProfileOrder.remove(currentOwner)
      return reapplySystemBarAppearance()
    }
    val target = resolveSystemBarAppearance(currentProfile)
    // Data class equality skips the write when the resolved target matches what was last applied.
    if (appliedSystemBarAppearance == target) {
      return
    }
    applySystemBarAppearance(target)
  }

  /**
   * Compared with == in reapply, so every property here takes part in deciding whether the window
   * is rewritten.
   */
  private data class SystemBarAppearanceSnapshot(
    val statusBarColor: Int,
    val navigationBarColor: Int,
    val lightStatusBars: Boolean,
    val lightNavigationBars: Boolean,
    val systemBarsVisible: Boolean,
    val systemBarsBehavior: Int,
    val contentFitsSystemWindows: Boolean,
    val cutoutMode: Int
  )
}
