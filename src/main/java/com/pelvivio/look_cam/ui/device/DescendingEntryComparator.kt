/*
 * Orders map entries by their Long values from largest to smallest by swapping the compared
 * operands.
 */
package com.pelvivio.look_cam.ui.device

import java.util.Comparator
import java.util.Map

private class DescendingEntryComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int {
        return compareValues(b.value, a.value)
    }
}
