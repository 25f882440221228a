/*
 * Builds an AudioTrack for media playback, as mono 16-bit PCM at the caller's sample rate, in
 * stream mode. Callers keep writing PCM chunks to it after play().
 */
package com.pelvivio.look_cam.ppcs.media.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/** Builds the mono 16-bit PCM stream track that device and cloud audio play through. */
object AudioTrackCompat {
    /**
     * bufferSizeInBytes is passed through unchecked. LivePreviewControllerImpl passes twice
     * AudioTrack.getMinBufferSize for the same mono 16-bit format.
     */
    fun createPlaybackTrack(sampleRate: Int, bufferSizeInBytes: Int): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSizeInBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
}
