// Stand-in for the calling SDK: how much the client logs.
package com.telnyx.webrtc.sdk.model

enum class LogLevel { INFO }
