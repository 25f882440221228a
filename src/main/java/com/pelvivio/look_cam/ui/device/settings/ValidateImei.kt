/*
 * Validates a typed IMEI. It returns a localized message for the first rule broken, or null when
 * the input is acceptable.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.content.res.Resources

import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R

internal fun validateImei(
    imei: String,
    resources: Resources,
): ValidationMessage? {
    val trimmed = imei.trim()
    // After trimming, blank means empty, so whitespace-only input gets the "required" message.
    if (trimmed.isBlank()) {
        return ValidationMessage(resources.getString(R.string.device_settings_imei_required).asUiText())
    }
    // isDigit also accepts non-ASCII Unicode digits. Input such as "12a4" fails here.
    if (!trimmed.all { it.isDigit() }) {
        return ValidationMessage(resources.getString(R.string.device_settings_imei_invalid).asUiText())
    }
    // "1234567" is all digits but has only 7 characters, so it fails. Lengths from 8 to 20 pass.
    if (trimmed.length !in 8..20) {
        return ValidationMessage(resources.getString(R.string.device_settings_imei_invalid).asUiText())
    }
    return null
}
