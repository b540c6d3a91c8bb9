// Stands in for Expo's module host (expo.modules.kotlin): sends a named event to JavaScript.
package expo.modules.kotlin.events

fun interface EventEmitter {
  fun emit(eventName: String, eventBody: Map<String, Any?>)
}
