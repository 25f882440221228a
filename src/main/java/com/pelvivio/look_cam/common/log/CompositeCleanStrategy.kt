/*
 * Combines XLog clean strategies: a file is cleaned when any one of them says so, and an empty
 * list cleans nothing.
 */
package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.printer.file.clean.CleanStrategy

import java.io.File

internal class CompositeCleanStrategy(
    private val strategies: List<CleanStrategy>
) : CleanStrategy {

    override fun shouldClean(file: File): Boolean {
        return strategies.any { strategy ->
            strategy.shouldClean(file)
        }
    }
}
