/*
 * Does the host's part, as Expo would, under Robolectric (Android's host here): ExampleHost reads
 * the module class from expo-module.config.json, creates it, hands it an AppContext and runs
 * OnCreate, then calls its functions by name with JavaScript's arguments. TelnyxExample runs a
 * whole call and prints what the module returns and emits; the tests load the module the same way.
 */
package expo.modules.telnyx

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.EventEmitter
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ExampleHost(reactContext: Context?, jsListener: EventEmitter) {
  val definition: ModuleDefinition

  init {
    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(reactContext, jsListener)
    definition = module.definition()
    definition.onCreate?.invoke()
  }

  fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name)(args.toList())
}

@RunWith(RobolectricTestRunner::class)
class TelnyxExample {
  @Test
  fun run() {
    val host = ExampleHost(RuntimeEnvironment.getApplication()) { name, body -> println("EVENT $name $body") }
    fun call(name: String, vararg args: Any?) {
      println("RESULT $name: ${host.call(name, *args)}")
      shadowOf(Looper.getMainLooper()).idle()
    }
    call("connectWithToken", "example-token", "Example Caller", "+15550100")
    call("startCall", "Example Caller", "+15550100", "+15550199", "Example Co", "example-state")
    call("toggleMute")
    call("toggleSpeaker")
    call("endCall")
    call("disconnect")
  }
}
