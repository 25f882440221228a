/*
 * Checks the password entered to confirm device destruction.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.content.res.Resources

import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R

internal fun validateDestroyPassword(
    password: String,
    resources: Resources,
): ValidationMessage? {
    // Surrounding whitespace is ignored for the length check only. For example, "  ab " counts as
    // 2 characters and fails, while "abcd" passes.
    return if (password.trim().length < 4) {
        ValidationMessage(resources.getString(R.string.device_add_pwd_invalid).asUiText())
    } else {
        null
    }
}
