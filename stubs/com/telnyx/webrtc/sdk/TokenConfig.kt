// Stand-in for the calling SDK: how a client signs in. The three nullable values are kept as given.
package com.telnyx.webrtc.sdk

import com.telnyx.webrtc.sdk.model.LogLevel

data class TokenConfig(
  val token: String,
  val callerIdName: String?,
  val callerIdNumber: String?,
  val pushToken: String?,
  val ringtone: Any?,
  val ringbackTone: Any?,
  val logLevel: LogLevel
)
