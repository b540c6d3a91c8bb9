package expo.modules.telnyx

import android.os.Looper
import com.telnyx.webrtc.sdk.CallingService
import expo.modules.kotlin.AppContext
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelnyxModuleTest {
  /**
   * JUnit makes a new instance for each test, so this list starts empty in every test.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private lateinit var host: ExampleHost

  @Before
  fun loadModule() {
    host = ExampleHost(RuntimeEnvironment.getApplication()) { name, body -> events += name to body }
  }

  @After
  fun everyEventIsDeclared() {
    // Fails the test if the module emitted any event name that is not listed in its Events
    // declaration.
    assertTrue(host.definition.eventNames.containsAll(names()))
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun names() = events.map { it.first }

  private fun count(name: String) = names().count { it == name }

  /**
   * Throws NoSuchElementException, which fails the test, if no event of that name was emitted.
   */
  private fun last(name: String) = events.last { it.first == name }.second

  private fun connect(token: String = "token"): Any? =
    host.call("connectWithToken", token, "Caller", "+15550100").also { idle() }

  private val callArgs = arrayOf("Caller", "+15550100", "+15550199", "Company", "state")

  private fun startCall(): Any? = host.call("startCall", *callArgs).also { idle() }

  private fun assertRefused(message: String, function: String, vararg args: Any?) {
    val error = assertThrows(IllegalStateException::class.java) { host.call(function, *args) }
    idle()
    assertTrue(error.message!!.contains(message))
    assertTrue(last("onClientError")["message"].toString().contains(message))
  }

  @Test
  fun loadsAsTelnyxAndDropsEventsBeforeOnCreate() {
    assertEquals("Telnyx", host.definition.name)
    // The module is built by hand, not through ExampleHost, so that emitEvent can be tried before
    // OnCreate has run. That first emit must reach no listener.
    val module = TelnyxModule()
    module.appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body -> events += name to body }
    val definition = module.definition()
    module.emitEvent("onClientReady")
    idle()
    assertTrue(events.isEmpty())
    definition.onCreate!!()
    module.emitEvent("onClientReady")
    idle()
    assertEquals(listOf("onClientReady"), names())
  }

  @Test
  fun connectSignsInAndReportsReadinessOnce() {
    assertEquals("Connection successful with token!", connect())
    assertTrue(names().containsAll(listOf("onSocketConnected", "onClientReady")))
    assertNotNull(UUID.fromString(last("onSessionUpdated")["sessionId"] as String))
    // Runs posts delayed by up to three seconds. Readiness must still be reported exactly once,
    // even though sign-in delivers both a login message and a gateway-state message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(1, count("onClientReady"))
  }

  @Test
  fun refusedLoginLeavesTheClientNotReady() {
    // A blank token makes CallingService refuse the login, and the client reports that as an ERROR
    // status instead of login messages.
    connect(" ")
    assertTrue(last("onClientError")["message"].toString().startsWith("Socket error: "))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(0, count("onClientReady"))

    // Without a ReactContext, connectWithToken must throw before any client is used.
    val withoutReact = ExampleHost(null) { _, _ -> }
    val error = assertThrows(IllegalStateException::class.java) {
      withoutReact.call("connectWithToken", "token", "Caller", "+15550100")
    }
    assertEquals("ReactContext is not available", error.message)
  }

  @Test
  fun startCallTracksTheCallAndReportsItsState() {
    connect()
    assertEquals("Call started to +15550199", startCall())
    val state = last("onCallStateUpdated")
    assertEquals("CONNECTING", state["callState"])
    assertNotNull(UUID.fromString(state["callId"] as String))
  }

  @Test
  fun startCallIsRefusedWithoutClientBeforeReadyAndDuringACall() {
    assertRefused("not initialized", "startCall", *callArgs)
    // A login with a blank token leaves a client that never becomes ready, which gives the second
    // refusal. The good login that follows clears it.
    connect(" ")
    assertRefused("not ready", "startCall", *callArgs)
    connect()
    startCall()
    assertRefused("already active", "startCall", *callArgs)
  }

  @Test
  fun endCallEndsTheCallSoANewOneCanStart() {
    connect()
    // Ending when there is no call returns a message instead of throwing.
    assertEquals("No active call to end", host.call("endCall"))
    startCall()
    val callId = last("onCallStateUpdated")["callId"]
    assertEquals("Call ended successfully", host.call("endCall"))
    idle()
    assertEquals("DONE", last("onCallStateUpdated")["callState"])
    assertEquals(callId, last("onRemoteCallEnded")["callId"])
    assertEquals("Call started to +15550199", startCall())
  }

  private fun assertToggles(function: String, result: String, event: String, key: String) {
    connect()
    assertRefused("No active call", function)
    startCall()
    // The first press must report true and the second false, so each flag must start off in every
    // test.
    for (expected in listOf(true, false)) {
      assertEquals(result, host.call(function))
      idle()
      assertEquals(expected, last(event)[key])
    }
    assertEquals(last("onCallStateUpdated")["callId"], last(event)["callId"])
  }

  @Test
  fun toggleMuteFlipsTheMicrophone() = assertToggles("toggleMute", "Mute toggled", "onMuteStatusChanged", "isMuted")

  @Test
  fun toggleSpeakerFlipsTheLoudspeaker() =
    assertToggles("toggleSpeaker", "Speaker toggled", "onSpeakerStatusChanged", "isSpeakerActive")

  @Test
  fun incomingInviteIsReportedButNotTracked() {
    connect()
    // invite reaches every signed-in client. The module reports it, yet the startCall below still
    // succeeds, so the invite did not become the current call.
    val callId = CallingService.invite("Far End", "+15550142")
    idle()
    assertEquals(mapOf("callerName" to "Far End", "callerNumber" to "+15550142", "callId" to callId.toString()), last("onIncomingCall"))
    assertEquals("Call started to +15550199", startCall())
  }

  @Test
  fun byeClearsTheCurrentCallOnlyWhenTheIdsMatch() {
    connect()
    startCall()
    val otherId = UUID.randomUUID()
    CallingService.bye(otherId)
    idle()
    assertEquals(otherId.toString(), last("onRemoteCallEnded")["callId"])
    assertRefused("already active", "startCall", *callArgs)

    val callId = last("onCallStateUpdated")["callId"] as String
    CallingService.bye(UUID.fromString(callId))
    idle()
    // One from the BYE message, one from the call's DONE state.
    assertEquals(3, count("onRemoteCallEnded"))
    assertEquals(callId, last("onRemoteCallEnded")["callId"])
    assertEquals("Call started to +15550199", startCall())
  }

  @Test
  fun disconnectEndsReadinessUntilTheNextLogin() {
    // disconnect also needs a client to exist.
    assertRefused("not initialized", "disconnect")
    connect()
    startCall()
    assertEquals("Disconnected successfully", host.call("disconnect"))
    idle()
    // One from disconnect itself, one from the DISCONNECT status.
    assertEquals(2, count("onSocketDisconnected"))
    // After disconnect, the module counts as not ready until the next connect signs in again.
    assertRefused("not ready", "startCall", *callArgs)
    connect()
    assertEquals("Call started to +15550199", startCall())
  }
}
