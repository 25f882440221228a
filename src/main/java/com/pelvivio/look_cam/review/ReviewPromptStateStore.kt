/*
 * Loads and saves the whole ReviewPromptState as one value.
 */
package com.pelvivio.look_cam.review

interface ReviewPromptStateStore {
    fun read(): ReviewPromptState

    fun write(state: ReviewPromptState)
}
