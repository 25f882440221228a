/*
 * Builds SQL selection text with positional ? placeholders plus the matching argument array for
 * message queries; column names go straight into the text, while values travel only as arguments.
 */
package com.pelvivio.look_cam.datasource.message

fun buildMessageQuerySelection(
    deviceId: String?,
    deviceIdColumn: String = "devid",
    delFlagColumn: String = "delflag",
): MessageQuerySelection {
    // A null, empty or whitespace-only device id means no device filter at all.
    val normalizedDeviceId = deviceId?.trim()?.takeIf { it.isNotBlank() }
    // A null delete flag counts as active, just like 0.
    val activeOnly = "($delFlagColumn IS NULL OR $delFlagColumn=0)"
    return if (normalizedDeviceId == null) {
        MessageQuerySelection(
            selection = activeOnly,
            selectionArgs = emptyArray(),
        )
    } else {
        MessageQuerySelection(
            selection = "$deviceIdColumn=? AND $activeOnly",
            selectionArgs = arrayOf(normalizedDeviceId),
        )
    }
}

fun buildMessagePrimaryKeySelection(
    messageId: Long,
    idColumn: String = "id",
): MessageQuerySelection {
    return MessageQuerySelection(
        selection = "$idColumn=?",
        selectionArgs = arrayOf(messageId.toString()),
    )
}
