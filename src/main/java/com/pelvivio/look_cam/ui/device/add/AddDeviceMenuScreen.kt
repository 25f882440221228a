/*
 * Shows the add-device screen as one of two bodies: a scrollable list of four add-method cards,
 * or, when a LAN guide mode is set, a guide page for that mode. AddDeviceMenuScreen reads
 * AddDeviceMenuUiState and picks the body by whether guideMode is null. It has no navigation logic
 * of its own and passes every tap to a callback supplied by the caller. The menu stacks
 * AddDeviceMenuSection cards, and each card wraps one AddDeviceMenuActionRow. The guide page shows
 * mode-specific text, the current Wi-Fi name and a frame animation hosted in an ImageView. The
 * AndroidView callbacks and the lifecycle handlers both start and stop that animation through a
 * drawable reference kept in Compose state.
 */
package com.pelvivio.look_cam.ui.device.add

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * 添加设备方式选择页。
 */
@Composable
fun AddDeviceMenuScreen(
    state: AddDeviceMenuUiState,
    onNavigateUp: () -> Unit,
    onWifiClick: () -> Unit,
    onOnlineClick: () -> Unit,
    onFourGClick: () -> Unit,
    onApClick: () -> Unit,
    onOpenWifiSettingsClick: () -> Unit,
    onGuideContinueClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 底部留出导航栏与手势区中较大的高度。
    val bottomSysPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )
    // The bottom padding sits on the outer Column, so both the menu and the guide keep clear of
    // the system area. For example, a 48dp navigation bar and a 32dp gesture inset give 48dp of
    // padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomSysPadding)
    ) {
        // The title comes from state.titleResId, so this one bar labels both the menu and the
        // guide, and its back action calls onNavigateUp in either case.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = stringResource(state.titleResId),
                onNavigateUp = onNavigateUp,
                contentColor = LookCamComposeColors.themeBlue
            )
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // A null guideMode shows the menu. Any non-null value replaces the whole body with the
            // guide for that mode, and the four menu callbacks can then no longer be reached.
            if (state.guideMode == null) {
                AddDeviceMenuContent(
                    onWifiClick = onWifiClick,
                    onOnlineClick = onOnlineClick,
                    onFourGClick = onFourGClick,
                    onApClick = onApClick,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // In this branch guideMode is smart-cast to non-null, so it is passed straight to
                // AddDeviceGuideContent.
                AddDeviceGuideContent(
                    guideMode = state.guideMode,
                    currentWifiName = state.currentWifiName,
                    onOpenWifiSettingsClick = onOpenWifiSettingsClick,
                    onContinueClick = onGuideContinueClick,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
private fun AddDeviceMenuContent(
    onWifiClick: () -> Unit,
    onOnlineClick: () -> Unit,
    onFourGClick: () -> Unit,
    onApClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The scroll modifier comes before the padding, so the 16dp inset scrolls with the cards
    // instead of staying fixed around the viewport.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // The first card has no top padding. Each later card adds 14dp above its caption, so the
        // gap appears only between sections.
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_wifi_title),
            iconRes = R.drawable.add_device_wifi,
            actionText = stringResource(R.string.add_menu_wifi),
            onClick = onWifiClick
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_online_title),
            iconRes = R.drawable.add_device_add,
            actionText = stringResource(R.string.add_menu_online),
            onClick = onOnlineClick,
            modifier = Modifier.padding(top = 14.dp)
        )
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_4g_title),
            iconRes = R.drawable.add_device_add,
            actionText = stringResource(R.string.add_menu_4g),
            onClick = onFourGClick,
            modifier = Modifier.padding(top = 14.dp)
        )
        // The AP card uses the Wi-Fi icon, while the online and 4G cards share the add icon.
        AddDeviceMenuSection(
            title = stringResource(R.string.add_menu_ap_title),
            iconRes = R.drawable.add_device_wifi,
            actionText = stringResource(R.string.add_menu_ap),
            onClick = onApClick,
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}

/**
 * Builds one labelled group: a bold caption above a flat, bordered card that holds a single
 * tappable row. The caller's modifier, which carries the spacing between sections, goes on the
 * outer column.
 */
@Composable
private fun AddDeviceMenuSection(
    title: String,
    iconRes: Int,
    actionText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider)
        ) {
            AddDeviceMenuActionRow(
                iconRes = iconRes,
                title = actionText,
                onClick = onClick
            )
        }
    }
}

@Composable
private fun AddDeviceMenuActionRow(
    iconRes: Int,
    title: String,
    onClick: () -> Unit
) {
    // clickable comes before the horizontal padding, so the whole 76dp row responds to taps,
    // including its 16dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp tile leaves 8dp on each side of the 28dp icon. Its backdrop is the theme blue
        // at 8% alpha.
        Box(
            modifier = Modifier
                .size(44.dp)
                // 浅主色圆角底托
                .background(LookCamComposeColors.themeBlue.copy(alpha = 0.08f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Neither the icon nor the chevron has a content description, so screen readers
            // announce only the row's text.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }
        // weight(1f) gives the label all the width left after the icon tile and the chevron.
        // maxLines = 2 keeps a long label inside the fixed 76dp row height.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp, end = 12.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2
        )
        Icon(
            painter = painterResource(R.drawable.ic_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
        )
    }
}

@Composable
private fun AddDeviceGuideContent(
    guideMode: AddDeviceLanMode,
    currentWifiName: String,
    onOpenWifiSettingsClick: () -> Unit,
    onContinueClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Unlike the menu, this column does not scroll. It fills the space it is given, so the Spacer
    // below can push the continue button to the bottom edge.
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The when has a branch for each of Wifi and Ap, and it picks the instruction string shown
        // above the animation.
        Text(
            text = stringResource(
                when (guideMode) {
                    AddDeviceLanMode.Wifi -> R.string.add_menu_wifi_guide
                    AddDeviceLanMode.Ap -> R.string.add_menu_ap_guide
                }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
        // A 120dp corner radius on a 180dp box is more than half its side, so the corners are
        // clamped to 90dp and the backdrop draws as a circle. The 150dp animation leaves 15dp of
        // that circle showing on each side.
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .size(180.dp)
                .background(LookCamComposeColors.surface, RoundedCornerShape(120.dp)),
            contentAlignment = Alignment.Center
        ) {
            // wifi_anim 帧动画
            AddDeviceGuideAnimation(
                active = true,
                modifier = Modifier.size(150.dp)
            )
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The caption and the value below show currentWifiName from the state in both
                // guide modes.
                Text(
                    text = stringResource(R.string.add_menu_ap_current_wifi),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 13.sp
                )
                // A blank name, including one made only of spaces, is replaced by the
                // not-connected string. ifBlank is inline, so its lambda runs in this composable
                // scope and can call stringResource.
                val wifiName = currentWifiName.ifBlank {
                    stringResource(R.string.add_menu_ap_wifi_not_connected)
                }
                Text(
                    text = wifiName,
                    modifier = Modifier.padding(top = 4.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // Both buttons share one 25dp-radius shape and the same theme-blue container with white
        // content.
        val buttonShape = RoundedCornerShape(25.dp)
        val buttonColors = ButtonDefaults.buttonColors(
            containerColor = LookCamComposeColors.themeBlue,
            contentColor = Color.White
        )
        // The vertical padding is inside the fixed 50dp height, so the 12dp top gap is taken out
        // of the button's own height rather than added above it.
        OutlinedButton(
            onClick = onOpenWifiSettingsClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(top = 12.dp),
            shape = buttonShape,
            colors = buttonColors,
            content = ComposableSingletonsAddDeviceMenuScreen.openWifiSettingsLabel
        )
        // The Spacer takes whatever height is left over, which keeps Continue at the bottom. On a
        // screen too short for the content, it shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))
        Button(
            onClick = onContinueClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(bottom = 0.dp),
            shape = buttonShape,
            colors = buttonColors,
            content = ComposableSingletonsAddDeviceMenuScreen.continueLabel
        )
    }
}

/**
 * Hosts the frame animation in a View-based ImageView. A drawable reference is kept so that both
 * the AndroidView callbacks and the lifecycle handlers can control the same animation.
 */
@Composable
private fun AddDeviceGuideAnimation(
    active: Boolean,
    modifier: Modifier = Modifier
) {
    // Holds the AnimationDrawable so the lifecycle handlers, which never receive the ImageView,
    // can still start and stop it. It is null before the view is created and after release or
    // disposal.
    var animationDrawable by remember { mutableStateOf<AnimationDrawable?>(null) }
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                // The animation is set as the view background, so it is read back from background
                // rather than from the image. If wifi_anim is not an AnimationDrawable, the as?
                // cast yields null and every later start and stop call is skipped.
                setBackgroundResource(R.drawable.wifi_anim)
                scaleType = ImageView.ScaleType.FIT_CENTER
                animationDrawable = background as? AnimationDrawable
                // The animation is started inside the factory so it runs on first display without
                // waiting for the first update pass.
                if (active) animationDrawable?.start()
            }
        },
        modifier = modifier,
        onRelease = { imageView ->
            (imageView.background as? AnimationDrawable)?.stop()
            animationDrawable = null
        },
        update = { imageView ->
            animationDrawable = imageView.background as? AnimationDrawable
            if (active) {
                // update runs after the factory and again on recomposition. It re-reads the
                // drawable from the view each time, so the stored reference matches the current
                // ImageView. With active fixed to true by its caller, the stop branch is not
                // reached from this screen.
                animationDrawable?.start()
            } else {
                animationDrawable?.stop()
            }
        }
    )
    // active is passed as the first argument. The handlers restart the animation on ON_START or
    // ON_RESUME only while active is true, and stop it on ON_PAUSE or ON_STOP. On dispose they
    // stop it and clear the stored reference.
    LegacyViewLifecycleEffect(
        active,
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME -> if (active) {
                    animationDrawable?.start()
                }
                // Stopping on both pause and stop means a later resume or start is needed before
                // frames run again.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> animationDrawable?.stop()
                else -> Unit
            }
        },
        onDispose = {
            animationDrawable?.stop()
            animationDrawable = null
        }
    )
}

/**
 * Renders the screen with the default AddDeviceMenuUiState values and no-op callbacks, so the body
 * shown depends on that default guideMode.
 */
@Preview(showBackground = true)
@Composable
private fun AddDeviceMenuScreenPreview() {
    LookCamComposeTheme {
        AddDeviceMenuScreen(
            state = AddDeviceMenuUiState(),
            onNavigateUp = {},
            onWifiClick = {},
            onOnlineClick = {},
            onFourGClick = {},
            onApClick = {},
            onOpenWifiSettingsClick = {},
            onGuideContinueClick = {}
        )
    }
}

/**
 * Setting guideMode to Wifi makes the preview show the guide branch under the Wi-Fi title.
 * currentWifiName keeps its default value, so if that value is blank the not-connected text
 * appears.
 */
@Preview(showBackground = true)
@Composable
private fun AddDeviceGuideScreenPreview() {
    LookCamComposeTheme {
        AddDeviceMenuScreen(
            state = AddDeviceMenuUiState(
                titleResId = R.string.add_menu_wifi_title,
                guideMode = AddDeviceLanMode.Wifi
            ),
            onNavigateUp = {},
            onWifiClick = {},
            onOnlineClick = {},
            onFourGClick = {},
            onApClick = {},
            onOpenWifiSettingsClick = {},
            onGuideContinueClick = {}
        )
    }
}
