// Stands in for Expo's module host (expo.modules.kotlin): the app context that the host hands each
// module. Events sent through its emitter go straight to the JavaScript listener it was made with.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.events.EventEmitter
import expo.modules.kotlin.modules.Module

class AppContext(val reactContext: Context?, private val jsListener: EventEmitter) {
  fun eventEmitter(module: Module): EventEmitter = jsListener
}
