// Stand-in for the calling SDK: the methods of the messages that the calling service sends.
package com.telnyx.webrtc.sdk.model

enum class SocketMethod(val methodName: String) {
  LOGIN("login"),
  GATEWAY_STATE("telnyx_rtc.gatewayState"),
  INVITE("telnyx_rtc.invite"),
  BYE("telnyx_rtc.bye")
}
