/*
 * Finds the ffmpeg and ffprobe executables shipped in the app's native library directory and runs
 * them as child processes. resolveNativeBinary checks that a binary is present and executable.
 * executeNativeCli starts the command and returns its exit code with its stdout and stderr.
 * preview shortens long tool output.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

internal const val FFMPEG_BINARY_NAME = "libffmpeg.so"
internal const val FFPROBE_BINARY_NAME = "libffprobe.so"
internal const val EXEC_TIMEOUT_MS = 120_000L

internal fun resolveNativeBinary(
    context: Context,
    fileName: String,
): File {
    val nativeLibDir = context.applicationInfo.nativeLibraryDir.orEmpty()
    val binary = File(nativeLibDir, fileName)
    // A missing path or a directory fails with IllegalStateException via error().
    if (!binary.exists() || !binary.isFile) {
        error("missing binary: ${binary.absolutePath}")
    }
    if (!binary.canExecute()) {
        error("binary is not executable: ${binary.absolutePath}")
    }
    return binary
}

internal fun executeNativeCli(
    argv: List<String>,
    nativeLibDir: File,
): ProcessResult {
    val process = ProcessBuilder(argv)
        .redirectErrorStream(false)
        .apply {
            // Points the child's library search path at the directory holding the binaries.
            environment()["LD_LIBRARY_PATH"] = nativeLibDir.absolutePath
        }
        .start()

    val stdoutBuffered = process.inputStream.bufferedReader()
    val stderrBuffered = process.errorStream.bufferedReader()
    var stdout = ""
    var stderr = ""

    // Drain both streams concurrently so the process cannot block on a full pipe.
    val stdoutReader = Thread {
        stdout = stdoutBuffered.use { it.readText() }
    }
    val stderrReader = Thread {
        stderr = stderrBuffered.use { it.readText() }
    }
    stdoutReader.start()
    stderrReader.start()

    // On timeout the process is destroyed and reaped, the readers get a bounded join, then
    // IllegalStateException is thrown.
    val finished = process.waitFor(EXEC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    if (!finished) {
        process.destroy()
        process.waitFor()
        stdoutReader.join(1000)
        stderrReader.join(1000)
        error("ffmpeg timeout after ${EXEC_TIMEOUT_MS}ms")
    }
    // Each reader gets at most one second, so output not read by then is not returned.
    stdoutReader.join(1000)
    stderrReader.join(1000)

    return ProcessResult(
        exitCode = process.exitValue(),
        stdout = stdout,
        stderr = stderr,
    )
}

internal fun String.preview(maxChars: Int = 2000): String {
    val normalized = trim()
    if (normalized.length <= maxChars) return normalized
    // A trimmed 2500-char string yields its last 2000 chars.
    return normalized.takeLast(maxChars)
}
