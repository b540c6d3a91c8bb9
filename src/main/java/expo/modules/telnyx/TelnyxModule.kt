/*
 * Bridges a WebRTC calling SDK client to JavaScript as an Expo module. It exposes connect,
 * disconnect, call and audio-toggle functions, and reports progress back as named events. One
 * client is created lazily by connectWithToken, which also registers a single socket-response
 * observer; that observer and a 3-second fallback timer set the readiness flag that startCall
 * requires. The current outgoing call is tracked in one field: startCall fills it, and it is
 * cleared by a DONE call state, a matching BYE message, or disconnect. Every event goes through
 * emitEvent, which delivers on the main looper.
 */
package expo.modules.telnyx

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telnyx.webrtc.sdk.Call
import com.telnyx.webrtc.sdk.TelnyxClient
import com.telnyx.webrtc.sdk.TokenConfig
import com.telnyx.webrtc.sdk.model.LogLevel
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.model.SocketStatus
import expo.modules.kotlin.events.EventEmitter
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TelnyxModule : Module() {
  /**
   * Stays null until the first connectWithToken call, and is reused after that; disconnect does
   * not reset it to null.
   */
  private var telnyxClient: TelnyxClient? = null
  /**
   * At most one call is tracked here, and startCall refuses to start a second while this is
   * non-null. Incoming invites are only reported as events and are never stored here.
   */
  var currentCall: Call? = null
  /**
   * Gate for startCall. A login-like socket message or the 3-second fallback in connectWithToken
   * sets it true; disconnect and a DISCONNECT socket status set it back to false.
   */
  var isClientReady: Boolean = false
  /**
   * Assigned in OnCreate; until then, emitEvent logs and drops every event.
   */
  private var eventEmitter: EventEmitter? = null
  /**
   * SupervisorJob keeps a failing call-state collector from cancelling the other collectors, and
   * Dispatchers.Main runs the collection on the UI thread.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Runs the 3-second readiness fallback; disconnect and a socket error remove a pending one.
   */
  private val readinessTimeout = Handler(Looper.getMainLooper())
  
  override fun definition() = ModuleDefinition {
    Name("Telnyx")

    // Define events that will be emitted to JavaScript
    Events(
      "onSocketConnected",
      "onSocketDisconnected", 
      "onCallStateUpdated",
      "onMuteStatusChanged",
      "onSpeakerStatusChanged",
      "onRemoteCallEnded",
      "onIncomingCall",
      "onClientError",
      "onClientReady",
      "onSessionUpdated"
    )

    // Returns as soon as connect has been issued. Readiness arrives later as onClientReady, either
    // from the socket observer or from the timeout below.
    Function("connectWithToken") { token: String, sipCallerIDName: String, sipCallerIDNumber: String ->
        println("DEBUG: connectWithToken called with token length: ${token.length}, sipCallerIDName: ${sipCallerIDName}, sipCallerIDNumber: ${sipCallerIDNumber}")
        Log.d("TelnyxModule", "connectWithToken called with token length: ${token.length}, sipCallerIDName: ${sipCallerIDName}, sipCallerIDNumber: ${sipCallerIDNumber}")
        
        // Fails before any client is created, so a later retry still goes through the creation
        // branch.
        val context = appContext.reactContext ?: throw IllegalStateException("ReactContext is not available")
        
        // Observers are registered only when the client is first created. A reconnect reuses both
        // the client and its existing observer, so socket responses are never handled twice.
        if (telnyxClient == null) {
            println("DEBUG: Creating new TelnyxClient")
            Log.d("TelnyxModule", "Creating new TelnyxClient")
            telnyxClient = TelnyxClient(context)
            // Set up event observers
            observeEvents()
        } else {
            println("DEBUG: TelnyxClient already exists")
            Log.d("TelnyxModule", "TelnyxClient already exists")
        }
        
        // Caller ID name and number come straight from the JS arguments; the three null positional
        // arguments are passed to the SDK as they are.
        val tokenConfig = TokenConfig(token, sipCallerIDName, sipCallerIDNumber, null, null, null, LogLevel.INFO)
        
        try {
            println("DEBUG: Connecting TelnyxClient...")
            Log.d("TelnyxModule", "Connecting TelnyxClient...")
            // With autoLogin set to true, the login reply is expected on socketResponse, where
            // observeEvents turns it into onClientReady.
            telnyxClient?.connect(tokenConfig = tokenConfig, autoLogin = true)
            println("DEBUG: TelnyxClient connect called successfully")
            Log.d("TelnyxModule", "TelnyxClient connect called successfully")
            
            // Set a timeout to check if client is ready
            readinessTimeout.postDelayed({
                // If no login-like message has set the flag within 3000 ms, and neither disconnect
                // nor a socket error has removed this fallback, readiness is forced to true anyway.
                // If the flag is already true, nothing is emitted, so this path adds no duplicate
                // event.
                if (!isClientReady) {
                    println("DEBUG: No login message received, assuming client is ready")
                    Log.d("TelnyxModule", "No login message received, assuming client is ready")
                    isClientReady = true
                    emitEvent("onClientReady")
                }
            }, 3000) // 3 seconds timeout
            
            // This string only confirms that connect was called without throwing synchronously; it
            // does not mean the socket is logged in.
            return@Function "Connection successful with token!"
        } catch (e: Exception) {
            println("DEBUG: Error connecting TelnyxClient: ${e.message}")
            Log.e("TelnyxModule", "Error connecting TelnyxClient: ${e.message}", e)
            e.printStackTrace()
            emitEvent("onClientError", mapOf("message" to "Error connecting TelnyxClient: ${e.message}"))
            // Rethrowing after the error event means JS gets both the onClientError event and a
            // failed function call.
            throw e
        }
    }

    // Requires an existing client. Calling this before any connectWithToken throws, and the throw
    // is also reported as onClientError.
    Function("disconnect") {
        try {
            if (telnyxClient == null) {
                throw IllegalStateException("TelnyxClient is not initialized. Call connectWithToken first.")
            }
            
            telnyxClient?.onDisconnect()
            readinessTimeout.removeCallbacksAndMessages(null)
            // Clearing the call and the readiness flag here means startCall fails until a new
            // login or timeout sets the flag again.
            currentCall = null
            isClientReady = false
            // Emitted directly. A DISCONNECT status arriving from the socket observer can produce
            // a second onSocketDisconnected.
            emitEvent("onSocketDisconnected")
            "Disconnected successfully"
        } catch (e: Exception) {
            emitEvent("onClientError", mapOf("message" to "Error disconnecting: ${e.message}"))
            throw e
        }
    }

    // The checks run in a fixed order: client exists, client ready, no active call. For example, a
    // call made before login fails with the "not ready" message even when currentCall is null.
    Function("startCall") { callerName: String, callerNumber: String, destinationNumber: String, companyName: String, clientState: String ->
        try {
            println("DEBUG: startCall called with callerName=${callerName}, callerNumber=${callerNumber}, destinationNumber=${destinationNumber}, companyName=${companyName}, clientState=${clientState}")
            Log.d("TelnyxModule", "startCall called with callerName=${callerName}, callerNumber=${callerNumber}, destinationNumber=${destinationNumber}, companyName=${companyName}, clientState=${clientState}")
            println("DEBUG: isClientReady: ${isClientReady}")
            Log.d("TelnyxModule", "isClientReady: ${isClientReady}")
            
            if (telnyxClient == null) {
                throw IllegalStateException("TelnyxClient is not initialized. Call connectWithToken first.")
            }
            
            if (!isClientReady) {
                println("DEBUG: Client is not ready, throwing error")
                Log.d("TelnyxModule", "Client is not ready, throwing error")
                throw IllegalStateException("TelnyxClient is not ready. Wait for onClientReady event before starting calls.")
            }
            
            if (currentCall != null) {
                throw IllegalStateException("Another call is already active. End current call before starting a new one.")
            }
            
            println("DEBUG: Creating new invite...")
            Log.d("TelnyxModule", "Creating new invite...")
            // clientState is passed to the SDK invite as given.
            val call = telnyxClient?.newInvite(callerName, callerNumber, destinationNumber, clientState)
            // Stored before the collector starts, so a second startCall made before any state
            // arrives is already rejected as a duplicate.
            currentCall = call
            println("DEBUG: Call created with ID: ${currentCall?.callId.toString()}")
            Log.d("TelnyxModule", "Call created with ID: ${currentCall?.callId.toString()}")
            
            // Observe call state
            coroutineScope.launch {
                println("DEBUG: Starting to observe call state flow...")
                Log.d("TelnyxModule", "Starting to observe call state flow...")
                // The collector takes its flow from currentCall when the coroutine starts on the
                // main dispatcher, and the collection continues until the call reaches DONE.
                currentCall?.callStateFlow?.let { stateFlow ->
                    stateFlow.collect { state ->
                        println("DEBUG: Call state changed to: $state")
                        Log.d("TelnyxModule", "Call state changed to: $state")
                        // Emit events on main thread
                        Handler(Looper.getMainLooper()).post {
                            // The callId comes from the captured call, not from currentCall, so
                            // the event stays tied to this call even after currentCall has been
                            // cleared.
                            emitEvent("onCallStateUpdated", mapOf(
                                "callState" to state.toString(),
                                "callId" to call?.callId.toString()
                            ))
                            
                            // Check if call is done and emit onRemoteCallEnded
                            if (state.toString() == "DONE") {
                                // DONE is detected by comparing the state's string form, and it
                                // also produces onRemoteCallEnded, whichever side hung up.
                                println("DEBUG: Call is DONE, emitting onRemoteCallEnded")
                                Log.d("TelnyxModule", "Call is DONE, emitting onRemoteCallEnded")
                                emitEvent("onRemoteCallEnded", mapOf(
                                    "callId" to call?.callId.toString()
                                ))
                                // Clearing the field, while it still holds this call, lets
                                // startCall accept a new call once this one reaches DONE.
                                if (currentCall == call) currentCall = null
                            } else {
                                println("DEBUG: Call state ${state} - no special handling")
                                Log.d("TelnyxModule", "Call state ${state} - no special handling")
                            }
                        }
                        // DONE is the call's last state, so the collector stops and lets it go.
                        if (state.toString() == "DONE") cancel()
                    }
                }
            }
            
            println("DEBUG: Call started successfully to $destinationNumber")
            Log.d("TelnyxModule", "Call started successfully to $destinationNumber")
            return@Function "Call started to $destinationNumber"
        } catch (e: Exception) {
            println("DEBUG: Error in startCall: ${e.message}")
            Log.e("TelnyxModule", "Error in startCall: ${e.message}", e)
            e.printStackTrace()
            emitEvent("onClientError", mapOf("message" to "Error starting call: ${e.message}"))
            throw e
        }
    }

    // Unlike the toggles, this returns a message instead of throwing when there is no call. It
    // does not clear currentCall itself; that happens when the DONE state or a matching BYE comes
    // back.
    Function("endCall") {
        try {
            if (currentCall != null) {
                // The null check above makes the non-null assertion hold unless currentCall
                // changes in between on another thread.
                telnyxClient?.endCall(currentCall!!.callId)
                "Call ended successfully"
            } else {
                "No active call to end"
            }
        } catch (e: Exception) {
            emitEvent("onClientError", mapOf("message" to "Error ending call: ${e.message}"))
            throw e
        }
    }

    Function("toggleMute") {
        try {
            if (currentCall == null) {
                throw IllegalStateException("No active call to set mute state.")
            }
            
            // Toggles the call's mute state in the SDK; the resulting state is read back on the
            // next line.
            currentCall?.onMuteUnmutePressed()
            
            // Get the current mute status after toggling
            val isMuted = currentCall?.isMuteStatus?.value
            println("DEBUG: Mute status: $isMuted")
            Log.d("TelnyxModule", "Mute status: $isMuted")
            if (isMuted != null) {
                emitEvent("onMuteStatusChanged", mapOf(
                    "isMuted" to isMuted,
                    "callId" to currentCall?.callId.toString()
                ))
            }
            // The return value does not depend on whether the mute status could be read.
            return@Function "Mute toggled"
        } catch (e: Exception) {
            emitEvent("onClientError", mapOf("message" to "Error toggling mute: ${e.message}"))
            throw e
        }
    }

    Function("toggleSpeaker") {
        try {
            if (currentCall == null) {
                throw IllegalStateException("No active call to set speaker state.")
            }
            
            // Toggles the loudspeaker through the call object; the state is then read back the
            // same way as in toggleMute.
            currentCall?.onLoudSpeakerPressed()
            
            // Get the current speaker status after toggling
            val isSpeakerActive = currentCall?.isOnLoudSpeakerStatus?.value
            println("DEBUG: Speaker status: $isSpeakerActive")
            Log.d("TelnyxModule", "Speaker status: $isSpeakerActive")
            if (isSpeakerActive != null) {
                emitEvent("onSpeakerStatusChanged", mapOf(
                    "isSpeakerActive" to isSpeakerActive,
                    "callId" to currentCall?.callId.toString()
                ))
            }
            return@Function "Speaker toggled"
        } catch (e: Exception) {
            emitEvent("onClientError", mapOf("message" to "Error toggling speaker: ${e.message}"))
            throw e
        }
    }
    
    // Runs when the module is created. Events emitted before this point find a null emitter and
    // are dropped.
    OnCreate {
      println("DEBUG: OnCreate called, initializing eventEmitter")
      eventEmitter = appContext.eventEmitter(this@TelnyxModule)
      println("DEBUG: EventEmitter initialized: ${eventEmitter != null}")
    }
  }
  
  // Helper function to emit events to JavaScript
  fun emitEvent(eventName: String, eventData: Map<String, Any?> = emptyMap()) {
    // Posting to the main looper lets callers on any thread, including coroutines and SDK
    // callbacks, emit safely. The emitter is checked when the posted block runs, not when it is
    // queued.
    println("DEBUG: Attempting to emit event: $eventName with data: $eventData")
    Handler(Looper.getMainLooper()).post {
      if (eventEmitter != null) {
        println("DEBUG: EventEmitter is available, emitting $eventName")
        eventEmitter?.emit(eventName, eventData)
      } else {
        println("DEBUG: ERROR - EventEmitter is null for event $eventName")
      }
    }
  }
  
  private fun observeEvents() {
    // LiveData.observeForever must be called on the main thread, so the registration is posted to
    // the main looper.
    Handler(Looper.getMainLooper()).post {
      println("DEBUG: Starting to observe events...")
      Log.d("TelnyxModule", "Starting to observe events...")
      // Sent as soon as observation starts, before the socket reports ESTABLISHED, so JS can
      // receive onSocketConnected twice for one connection.
      emitEvent("onSocketConnected")
      
      // Observe socket response
      telnyxClient?.socketResponse?.observeForever { response ->
        println("DEBUG: SocketResponse received: $response")
        Log.d("TelnyxModule", "SocketResponse received: $response")
        println("DEBUG: SocketResponse class: ${response?.javaClass?.name}")
        println("DEBUG: Message body: ${response?.data}")
        println("DEBUG: Message body class: ${response?.data?.javaClass?.name}")
        
        // Check socket status first
        when (response?.status) {
          // Only emits the event; readiness is left to the login handling below.
          SocketStatus.ESTABLISHED -> {
            println("DEBUG: Socket connection established")
            Log.d("TelnyxModule", "Socket connection established")
            emitEvent("onSocketConnected")
          }
          SocketStatus.DISCONNECT -> {
            println("DEBUG: Socket disconnecting")
            Log.d("TelnyxModule", "Socket disconnecting")
            // Resetting readiness here makes startCall fail until the next login-like message or
            // connect timeout.
            isClientReady = false
            emitEvent("onSocketDisconnected")
          }
          // Errors are forwarded as onClientError and remove a pending readiness fallback, but
          // the readiness flag is left unchanged.
          SocketStatus.ERROR -> {
            println("DEBUG: Socket error: ${response.errorMessage}")
            Log.e("TelnyxModule", "Socket error: ${response.errorMessage}")
            readinessTimeout.removeCallbacksAndMessages(null)
            emitEvent("onClientError", mapOf("message" to "Socket error: ${response.errorMessage}"))
          }
          // These statuses are only logged; the message body, if present, is still inspected
          // below.
          SocketStatus.MESSAGERECEIVED -> {
            println("DEBUG: Message received")
            Log.d("TelnyxModule", "Message received")
          }
          SocketStatus.LOADING -> {
            println("DEBUG: Socket loading")
            Log.d("TelnyxModule", "Socket loading")
          }
          // A null response also lands here, because response?.status is null in that case.
          null -> {
            println("DEBUG: Socket status is null")
            Log.d("TelnyxModule", "Socket status is null")
          }
        }
        
        // The body's "method" field is read by reflection. getDeclaredField looks only at fields
        // declared on the body's exact class, and any failure just yields a null method.
        response?.data?.let { messageBody ->
          // Use reflection to access method
          val method = try {
            val methodField = messageBody.javaClass.getDeclaredField("method")
            methodField.get(messageBody) as? String
          } catch (e: Exception) {
            println("DEBUG: Could not access method field: ${e.message}")
            Log.d("TelnyxModule", "Could not access method field: ${e.message}")
            null
          }
          println("DEBUG: Method: $method")
          Log.d("TelnyxModule", "Method: $method")
          
          // Check for login success
          if (method == SocketMethod.LOGIN.methodName) {
            println("DEBUG: Login successful, emitting onClientReady")
            Log.d("TelnyxModule", "Login successful, emitting onClientReady")
            isClientReady = true
            emitEvent("onClientReady")
          } else if (method == "telnyx_rtc.clientReady") {
            println("DEBUG: Client ready received, emitting onClientReady")
            Log.d("TelnyxModule", "Client ready received, emitting onClientReady")
            isClientReady = true
            emitEvent("onClientReady")
          } else if (method == "login") {
            println("DEBUG: Login method received, emitting onClientReady")
            Log.d("TelnyxModule", "Login method received, emitting onClientReady")
            isClientReady = true
            emitEvent("onClientReady")
          } else if (method == SocketMethod.GATEWAY_STATE.methodName) {
            println("DEBUG: Gateway state received")
            Log.d("TelnyxModule", "Gateway state received")
            
            try {
              val resultField = messageBody.javaClass.getDeclaredField("result")
              val result = resultField.get(messageBody)
              val sessionId = (result as? Map<*, *>)?.get("session_id") as? String
              if (sessionId != null) {
                println("DEBUG: Session ID: $sessionId")
                Log.d("TelnyxModule", "Session ID: $sessionId")
                emitEvent("onSessionUpdated", mapOf("sessionId" to sessionId))
              }
            } catch (e: Exception) {
              println("DEBUG: Could not access result field: ${e.message}")
              Log.d("TelnyxModule", "Could not access result field: ${e.message}")
            }
          } else if (method == SocketMethod.INVITE.methodName) {
            println("DEBUG: Invite received")
            Log.d("TelnyxModule", "Invite received")
            try {
              val resultField = messageBody.javaClass.getDeclaredField("result")
              val result = resultField.get(messageBody)
              // A null result skips the event entirely, and a missing field throws into the catch
              // below, which only logs.
              if (result != null) {
                val callIdField = result.javaClass.getDeclaredField("callId")
                val callerIdNameField = result.javaClass.getDeclaredField("callerIdName")
                val callerIdNumberField = result.javaClass.getDeclaredField("callerIdNumber")
                
                val callId = callIdField.get(result)?.toString()
                val callerName = callerIdNameField.get(result) as? String ?: "Unknown"
                val callerNumber = callerIdNumberField.get(result) as? String ?: "Unknown"
                
                println("DEBUG: Incoming call - ID: $callId, Name: $callerName, Number: $callerNumber")
                Log.d("TelnyxModule", "Incoming call - ID: $callId, Name: $callerName, Number: $callerNumber")
                
                emitEvent("onIncomingCall", mapOf(
                  "callerName" to callerName,
                  "callerNumber" to callerNumber,
                  "callId" to callId
                ))
              }
            } catch (e: Exception) {
              println("DEBUG: Could not access invite result fields: ${e.message}")
              Log.d("TelnyxModule", "Could not access invite result fields: ${e.message}")
            }
          } else if (method == SocketMethod.BYE.methodName) {
            println("DEBUG: Bye received")
            Log.d("TelnyxModule", "Bye received")
            try {
              val resultField = messageBody.javaClass.getDeclaredField("result")
              val result = resultField.get(messageBody)
              if (result != null) {
                val callIdField = result.javaClass.getDeclaredField("callId")
                val callId = callIdField.get(result)?.toString()
                if (callId != null) {
                  println("DEBUG: Call ended - ID: $callId")
                  Log.d("TelnyxModule", "Call ended - ID: $callId")
                  emitEvent("onRemoteCallEnded", mapOf("callId" to callId))
                  // The IDs are compared as strings, and currentCall is cleared only on a match. A
                  // BYE for some other call leaves the active call in place, and a call that also
                  // reaches DONE reports its end twice.
                  if (currentCall?.callId.toString() == callId) {
                    currentCall = null
                  }
                }
              }
            } catch (e: Exception) {
              println("DEBUG: Could not access bye result fields: ${e.message}")
              Log.d("TelnyxModule", "Could not access bye result fields: ${e.message}")
            }
          } else if (method != null) {
            println("DEBUG: Unknown method: $method")
            Log.d("TelnyxModule", "Unknown method: $method")
            // Check if this might be a success response
            if (method.contains("ready") || method.contains("connected") || method.contains("authenticated")) {
              println("DEBUG: Method contains ready/connected/authenticated, assuming client is ready")
              Log.d("TelnyxModule", "Method contains ready/connected/authenticated, assuming client is ready")
              isClientReady = true
              emitEvent("onClientReady")
            }
          } else {
            println("DEBUG: No method found in message body")
            Log.d("TelnyxModule", "No method found in message body")
          }
        } ?: run {
          println("DEBUG: Message body is null")
          Log.d("TelnyxModule", "Message body is null")
        }
      }
      
    }
  }
}
