/*
 * Compose helpers that tie composables to the hosting MainActivity. They find the activity by
 * unwrapping the context, and they hand out ViewModels scoped to the activity or to a route entry.
 * They also collect one-shot UI events only while the lifecycle is STARTED, and keep system bar
 * profiles keyed by an owner. Every helper goes through rememberMainActivity, which throws when
 * the composition is not hosted by MainActivity.
 */
package com.pelvivio.look_cam.ui.compose.interop

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.SystemBarProfile
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.navigation.LookCamRoute
import kotlinx.coroutines.flow.Flow

/**
 * 获取宿主 Activity 作用域的 ViewModel。
 */
@Composable
inline fun <reified VM : ViewModel> rememberMainActivityViewModel(
    factory: ViewModelProvider.Factory? = null
): VM {
    val activity = rememberMainActivity()
    // Keyed on activity and factory, so a new factory instance passed on recomposition repeats the
    // provider lookup.
    return remember(activity, factory) {
        val provider = if (factory != null) {
            ViewModelProvider(activity, factory)
        } else {
            ViewModelProvider(activity)
        }
        provider.get(VM::class.java)
    }
}

/**
 * route 级 ViewModel 绑定到该路由条目对应的 ViewModelStore。
 *
 * `key` 用于显式区分同一路由下的多个独立 ViewModel 实例。
 */
@Composable
internal inline fun <reified VM : ViewModel> rememberRouteViewModel(
    route: LookCamRoute,
    key: String? = null,
    factory: ViewModelProvider.Factory? = null
): VM {
    val activity = rememberMainActivity()
    val entryToken = route.entryToken
    // The store is cached per entryToken, not per route object, so two entries of the same route
    // get separate stores. A route value with the same token reuses the cached store.
    val routeViewModelStore = remember(activity, entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    return remember(routeViewModelStore, key, factory) {
        val provider = if (factory != null) {
            ViewModelProvider.create(routeViewModelStore, factory)
        } else {
            ViewModelProvider.create(routeViewModelStore)
        }
        // A blank key is treated like null, so "" and " " both resolve to the default class-keyed
        // instance.
        if (key.isNullOrBlank()) {
            provider.get(VM::class)
        } else {
            provider.get(key, VM::class)
        }
    }
}

/**
 * UI 事件属于一次性交互语义，约定在生命周期进入 `STARTED` 后开始收集。
 *
 * 页面退到后台时不再消费一次性事件。
 */
@Composable
fun CollectUiEventsWithLifecycle(
    uiEvents: Flow<UiEvent>,
    onUiEvent: (UiEvent) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current

    // onUiEvent is an effect key, so passing a new lambda on each recomposition cancels and
    // restarts collection.
    LaunchedEffect(lifecycleOwner, uiEvents, onUiEvent) {
        // Collection is cancelled whenever the lifecycle drops below STARTED and restarted on the
        // next start, so events emitted while stopped are not consumed by this collector.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            uiEvents.collect(onUiEvent)
        }
    }
}

/** Receiver form of [CollectUiEventsWithLifecycle]: `viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)`. */
@Composable
@JvmName("CollectUiEventsWithLifecycleOf")
fun Flow<UiEvent>.CollectUiEventsWithLifecycle(onUiEvent: (UiEvent) -> Unit) =
    CollectUiEventsWithLifecycle(uiEvents = this, onUiEvent = onUiEvent)

/**
 * 获取当前 Compose 树对应的 MainActivity。
 *
 * Route 级 Interop 统一通过该入口取宿主 Activity。
 */
@Composable
fun rememberMainActivity(): MainActivity {
    val context = LocalContext.current
    return remember(context) {
        requireMainActivity(context)
    }
}

/**
 * 为当前页面应用深色预览系统栏样式。
 *
 * [ownerKey] 必须稳定且页面内唯一；不同用途的子页面应显式区分键值。
 */
@Composable
fun ApplyDarkPreviewSystemBarStyle(
    ownerKey: String
) {
    ApplySystemBarProfile(
        ownerKey = ownerKey,
        profile = darkPreviewSystemBarProfile
    )
}

/**
 * 按页面栈维护系统栏样式。
 *
 * 普通 Compose 页面通过 [SideEffect] 注册最新样式，通过 [DisposableEffect] 在页面移除后恢复下层样式。
 */
@Composable
fun ApplySystemBarProfile(
    ownerKey: String,
    profile: SystemBarProfile
) {
    val activity = rememberMainActivity()

    // Keyed on activity and ownerKey, so changing ownerKey pops the old owner's profile, and
    // leaving composition pops the current one.
    DisposableEffect(activity, ownerKey) {
        onDispose {
            activity.popSystemBarProfile(ownerKey)
        }
    }

    // Runs after every successful composition, pushing the latest profile under the same owner so
    // profile changes apply without a key change.
    SideEffect {
        activity.pushSystemBarProfile(
            owner = ownerKey,
            profile = profile
        )
    }
}

/**
 * 逐层解包 ContextWrapper，找到当前 Compose 宿主所属的 MainActivity。
 *
 * 若 Context 不属于 MainActivity，则直接抛出异常。
 */
private fun requireMainActivity(context: Context): MainActivity {
    var current: Context = context
    // Example: a theme wrapper around MainActivity is not MainActivity, so the loop steps to its
    // baseContext and returns it. A chain ending in a non-wrapper context falls through to the
    // error.
    while (current is ContextWrapper) {
        if (current is MainActivity) {
            return current
        }
        current = current.baseContext
    }

    error("Context $current is not hosted by MainActivity")
}
