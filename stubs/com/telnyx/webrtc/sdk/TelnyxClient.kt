// Stand-in for the calling SDK's client: it signs in to CallingService, the stand-in calling
// service, and hands every socket update to socketResponse's observers in order on the main looper.
package com.telnyx.webrtc.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telnyx.webrtc.sdk.model.ByeResponse
import com.telnyx.webrtc.sdk.model.ReceivedMessageBody
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.model.SocketResponse
import com.telnyx.webrtc.sdk.model.SocketStatus
import java.util.UUID

class TelnyxClient(private val context: Context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val response = MutableLiveData<SocketResponse<ReceivedMessageBody>>()
  val socketResponse: LiveData<SocketResponse<ReceivedMessageBody>> = response
  private val calls = mutableMapOf<UUID, Call>()

  /**
   * This stub only posts LOADING and ESTABLISHED and, with autoLogin, signs in through the
   * in-process CallingService. The SDK's client opens a websocket to the calling service instead.
   */
  fun connect(tokenConfig: TokenConfig, autoLogin: Boolean) {
    send(SocketResponse(SocketStatus.LOADING))
    send(SocketResponse(SocketStatus.ESTABLISHED))
    if (autoLogin) CallingService.login(this, tokenConfig.token)
  }

  fun onDisconnect() {
    CallingService.leave(this)
    send(SocketResponse(SocketStatus.DISCONNECT))
  }

  fun newInvite(callerName: String, callerNumber: String, destinationNumber: String, clientState: String): Call =
    Call(context, UUID.randomUUID()).also { calls[it.callId] = it }

  fun endCall(callId: UUID) {
    calls.remove(callId)?.state?.value = CallState.DONE
  }

  internal fun receive(method: SocketMethod, result: Any?) {
    if (result is ByeResponse) endCall(result.callId)
    send(SocketResponse(SocketStatus.MESSAGERECEIVED, ReceivedMessageBody(method.methodName, result)))
  }

  internal fun refuse(errorMessage: String) = send(SocketResponse(SocketStatus.ERROR, errorMessage = errorMessage))

  private fun send(update: SocketResponse<ReceivedMessageBody>) {
    mainHandler.post { response.value = update }
  }
}
