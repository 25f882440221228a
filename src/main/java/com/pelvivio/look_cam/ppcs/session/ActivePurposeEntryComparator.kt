/*
 * Orders map entries alphabetically by the enum name of their PpcsSessionPurpose key and ignores
 * the values.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlin.comparisons.compareValues

private class ActivePurposeEntryComparator : Comparator<Map.Entry<PpcsSessionPurpose, *>> {
    /**
     * Compares names, not ordinals, so AccessCheck sorts before Preview even though Preview is
     * declared first.
     */
    override fun compare(a: Map.Entry<PpcsSessionPurpose, *>, b: Map.Entry<PpcsSessionPurpose, *>): Int =
        compareValues(a.key.name, b.key.name)
}
