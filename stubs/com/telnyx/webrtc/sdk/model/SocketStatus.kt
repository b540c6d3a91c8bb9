// Stand-in for the calling SDK: the state that each socket response reports.
package com.telnyx.webrtc.sdk.model

enum class SocketStatus { ESTABLISHED, MESSAGERECEIVED, ERROR, LOADING, DISCONNECT }
