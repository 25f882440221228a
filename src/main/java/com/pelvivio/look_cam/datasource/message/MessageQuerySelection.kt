/*
 * Pairs SQL selection text with its positional arguments.
 */
package com.pelvivio.look_cam.datasource.message

data class MessageQuerySelection(
    val selection: String,
    val selectionArgs: Array<String>,
) {
    /**
     * Arrays compare by identity by default, so equality checks the argument contents instead; two
     * selections with the same text and values are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessageQuerySelection

        if (selection != other.selection) return false
        if (!selectionArgs.contentEquals(other.selectionArgs)) return false

        return true
    }

    /**
     * Hashes the argument contents so the hash agrees with equals.
     */
    override fun hashCode(): Int {
        var result = selection.hashCode()
        result = 31 * result + selectionArgs.contentHashCode()
        return result
    }
}
