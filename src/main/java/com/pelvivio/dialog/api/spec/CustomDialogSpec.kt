/*
 * A dialog spec whose whole body is caller-supplied custom content, plus an optional mask color;
 * the other fields have defaults.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy

data class CustomDialogSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.AllowAll,
    val content: CustomContentSpec,
    val maskColor: Int? = null
) : DialogSpec
