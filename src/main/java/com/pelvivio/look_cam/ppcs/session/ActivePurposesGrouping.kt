/*
 * Wraps an iterable of purposes as a Grouping keyed by each purpose itself, so grouping operations
 * tally how often each purpose occurs.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlin.collections.Grouping

private class ActivePurposesGrouping(
    private val source: Iterable<PpcsSessionPurpose>,
) : Grouping<PpcsSessionPurpose, PpcsSessionPurpose> {
    override fun sourceIterator(): Iterator<PpcsSessionPurpose> = source.iterator()

    /**
     * Identity key: [Preview, Preview, Config] groups into Preview with two elements and Config
     * with one.
     */
    override fun keyOf(element: PpcsSessionPurpose): PpcsSessionPurpose = element
}
