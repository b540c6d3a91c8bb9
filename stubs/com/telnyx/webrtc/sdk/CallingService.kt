// A plain stand-in for the calling service that the SDK signs in to. It keeps the logged-in
// clients and plays the far end of their calls: invite and bye reach every one of them.
package com.telnyx.webrtc.sdk

import com.telnyx.webrtc.sdk.model.ByeResponse
import com.telnyx.webrtc.sdk.model.InviteResponse
import com.telnyx.webrtc.sdk.model.SocketMethod
import java.util.UUID

object CallingService {
  private val clients = mutableSetOf<TelnyxClient>()

  internal fun login(client: TelnyxClient, token: String) {
    if (token.isBlank()) return client.refuse("Login refused: the token is blank")
    clients += client
    val sessionId = UUID.randomUUID().toString()
    client.receive(SocketMethod.LOGIN, sessionId)
    client.receive(SocketMethod.GATEWAY_STATE, mapOf("session_id" to sessionId))
  }

  internal fun leave(client: TelnyxClient) {
    clients -= client
  }

  fun invite(callerIdName: String, callerIdNumber: String): UUID {
    val callId = UUID.randomUUID()
    clients.forEach { it.receive(SocketMethod.INVITE, InviteResponse(callId, callerIdName, callerIdNumber)) }
    return callId
  }

  fun bye(callId: UUID) {
    clients.forEach { it.receive(SocketMethod.BYE, ByeResponse(callId)) }
  }
}
