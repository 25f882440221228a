/*
 * Draws centered full-width status panels for loading, error and blocked screens, all laid out
 * through RefreshStateBody with a caller-chosen background and padding. The error and blocked
 * variants scan their message text for known localized phrases, ignoring case, to pick a
 * RefreshStateIllustration, then hand everything to RefreshStatePanel. RefreshStatePanel stacks an
 * illustration card, a title, an optional message and an optional action button.
 * refreshStateIllustrationRes maps each illustration type to its mipmap image. A non-null
 * illustration type always replaces the caller's custom illustration slot.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Content appears top to bottom in a fixed order: an 88dp tinted card with the illustration, a
 * bold 18sp title, then the message and the action button only when their inputs allow. The title
 * is always shown and is not line-limited, while the message is cut to four lines with an
 * ellipsis.
 */
@Composable
fun RefreshStatePanel(
    modifier: Modifier = Modifier,
    title: String,
    message: String? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.surface,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    illustrationType: RefreshStateIllustration? = null,
    illustration: @Composable BoxScope.() -> Unit
) {
    RefreshStateBody(
        modifier = modifier,
        containerColor = containerColor,
        contentPadding = contentPadding
    ) {
        // The card is themeBlue at 8% alpha with no elevation, so it reads as a flat tint. The
        // inner 12dp padding leaves 64dp (88 − 2 × 12), and a 72dp image placed inside is held to
        // that space by the incoming constraints.
        Card(
            modifier = Modifier.size(88.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.08f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                // A known illustration type takes precedence over the custom slot content
                if (illustrationType != null) {
                    RefreshStateIllustrationGraphic(
                        illustrationType = illustrationType
                    )
                } else {
                    illustration()
                }
            }
        }
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        // isNullOrBlank hides the message for null, empty or whitespace-only text, so a message of
        // "   " adds no line and no 8dp gap.
        if (!message.isNullOrBlank()) {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4
            )
        }
        // The button needs both a non-blank label and a non-null callback. A label without
        // onAction, or onAction without a label, shows no button. widthIn keeps short labels at
        // least 120dp wide.
        if (!actionLabel.isNullOrBlank() && onAction != null) {
            Button(
                onClick = onAction,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .widthIn(min = 120.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = actionLabel,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows a 32dp spinner, a semibold title and a secondary message clamped to two lines. The default
 * title and message come from string resources during composition, so they follow the current
 * locale.
 */
@Composable
fun RefreshLoadingState(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.background,
    title: String = stringResource(R.string.state_loading_title),
    message: String = stringResource(R.string.state_loading_message)
) {
    RefreshStateBody(
        modifier = modifier,
        containerColor = containerColor,
        contentPadding = contentPadding
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = LookCamComposeColors.themeBlue,
            strokeWidth = 2.5.dp
        )
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )
        // message is non-nullable here, so only blank text hides it. Passing "" drops the second
        // line and its 6dp gap.
        if (message.isNotBlank()) {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

@Composable
fun RefreshErrorState(
    modifier: Modifier = Modifier,
    message: String,
    onRetryClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.background,
    title: String = stringResource(R.string.state_error_title),
    allowNetworkIllustration: Boolean = true
) {
    // This counts as a password error when the raw message contains any of three localized
    // phrases, ignoring case. Because || stops early, later resources are read only when earlier
    // phrases miss.
    val isPasswordErrorMessage = message.contains(
        stringResource(R.string.device_status_password_error),
        ignoreCase = true
    ) || message.contains(
        stringResource(R.string.live_view_error_password),
        ignoreCase = true
    ) || message.contains(
        stringResource(R.string.password_error_dialog_title),
        ignoreCase = true
    )
    // The branch order decides ties. A password phrase wins even when allowNetworkIllustration is
    // false. With the flag false, any other message gets GenericError, even one that contains a
    // network phrase. Otherwise, matching any of the five network phrases gives NetworkError. For
    // example, a message containing the timeout text with the flag true gives NetworkError.
    val illustrationType = when {
        isPasswordErrorMessage -> RefreshStateIllustration.DevicePasswordError
        !allowNetworkIllustration -> RefreshStateIllustration.GenericError
        message.contains(
            stringResource(com.pelvivio.look_cam.common.R.string.common_error_network),
            ignoreCase = true
        ) || message.contains(
            stringResource(com.pelvivio.look_cam.common.R.string.common_error_host_unreachable),
            ignoreCase = true
        ) || message.contains(
            stringResource(com.pelvivio.look_cam.common.R.string.common_error_connect_failed),
            ignoreCase = true
        ) || message.contains(
            stringResource(com.pelvivio.look_cam.common.R.string.common_error_request_timeout),
            ignoreCase = true
        ) || message.contains(
            stringResource(com.pelvivio.look_cam.common.R.string.common_error_secure_connection_failed),
            ignoreCase = true
        ) -> RefreshStateIllustration.NetworkError
        else -> RefreshStateIllustration.GenericError
    }
    // The retry label is resolved only when onRetryClick is non-null, which satisfies
    // RefreshStatePanel's rule that a button needs both a label and a callback.
    RefreshStatePanel(
        modifier = modifier,
        title = title,
        message = message.ifBlank {
            // The default message is used only for display. Classification above already ran on
            // the original message, so a blank message falls through to GenericError.
            stringResource(R.string.state_error_message_default)
        },
        contentPadding = contentPadding,
        containerColor = containerColor,
        actionLabel = onRetryClick?.let { stringResource(com.pelvivio.look_cam.base.R.string.base_retry) },
        onAction = onRetryClick,
        illustrationType = illustrationType
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_state_generic_error),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Unlike RefreshErrorState, there is no network branch. Every message that is not a password error
 * shows DeviceOffline, and the default background is surface rather than background.
 */
@Composable
fun RefreshBlockedState(
    message: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    containerColor: Color = LookCamComposeColors.surface,
    title: String = stringResource(R.string.state_blocked_title),
    onRetryClick: (() -> Unit)? = null
) {
    // This repeats RefreshErrorState's three-phrase password check. The two lists must be edited
    // together, or the same message could get different illustrations on error and blocked
    // screens.
    val isPasswordErrorMessage = message.contains(
        stringResource(R.string.device_status_password_error),
        ignoreCase = true
    ) || message.contains(
        stringResource(R.string.live_view_error_password),
        ignoreCase = true
    ) || message.contains(
        stringResource(R.string.password_error_dialog_title),
        ignoreCase = true
    )
    RefreshStatePanel(
        modifier = modifier,
        title = title,
        message = message.ifBlank {
            stringResource(R.string.state_blocked_message_default)
        },
        contentPadding = contentPadding,
        containerColor = containerColor,
        actionLabel = onRetryClick?.let { stringResource(com.pelvivio.look_cam.base.R.string.base_retry) },
        onAction = onRetryClick,
        illustrationType = if (isPasswordErrorMessage) {
            // A password phrase overrides the offline picture, so a blocked device rejected for
            // its password shows the password illustration.
            RefreshStateIllustration.DevicePasswordError
        } else {
            RefreshStateIllustration.DeviceOffline
        }
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_state_device_offline),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The image is always 72dp and uses a null contentDescription, so accessibility services treat it
 * as decorative and read only the title and message.
 */
@Composable
private fun RefreshStateIllustrationGraphic(
    illustrationType: RefreshStateIllustration,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(
            id = refreshStateIllustrationRes(illustrationType)
        ),
        contentDescription = null,
        modifier = modifier.size(72.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * The when is used as an expression with no else branch, so a new RefreshStateIllustration case
 * must be mapped here before the code compiles. Each case returns a distinct mipmap id that
 * painterResource loads.
 */
private fun refreshStateIllustrationRes(
    illustrationType: RefreshStateIllustration
): Int {
    return when (illustrationType) {
        RefreshStateIllustration.DeviceEmpty -> R.mipmap.ic_state_device_empty
        RefreshStateIllustration.DeviceOffline -> R.mipmap.ic_state_device_offline
        RefreshStateIllustration.DevicePasswordError -> R.mipmap.ic_state_device_password_error
        RefreshStateIllustration.PhotoEmpty -> R.mipmap.ic_state_photo_empty
        RefreshStateIllustration.VideoEmpty -> R.mipmap.ic_state_video_empty
        RefreshStateIllustration.MessageEmpty -> R.mipmap.ic_state_message_empty
        RefreshStateIllustration.CloudEmpty -> R.mipmap.ic_state_cloud_empty
        RefreshStateIllustration.NetworkError -> R.mipmap.ic_state_network_error
        RefreshStateIllustration.GenericError -> R.mipmap.ic_state_generic_error
    }
}
