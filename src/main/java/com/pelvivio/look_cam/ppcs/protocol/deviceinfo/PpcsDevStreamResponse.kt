/*
 * Carries the same three stream values as non-null strings, unlike the nullable payload fields.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

data class PpcsDevStreamResponse(
  val mainStream: String,
  val subStream: String,
  val threeStream: String,
)
