// Stand-in for the calling SDK: what the client's socketResponse carries. The module reads the
// message bodies by reflection, so their fields are public JVM fields.
package com.telnyx.webrtc.sdk.model

import java.util.UUID

data class SocketResponse<T>(val status: SocketStatus, val data: T? = null, val errorMessage: String? = null)

data class ReceivedMessageBody(@JvmField val method: String, @JvmField val result: Any?)

data class InviteResponse(@JvmField val callId: UUID, @JvmField val callerIdName: String, @JvmField val callerIdNumber: String)

data class ByeResponse(@JvmField val callId: UUID)
