// Stands in for Expo's module host (expo.modules.kotlin): what a module declares to JavaScript. The
// host calls a function by name with the JavaScript arguments as a list; each argument is cast to
// the declared parameter type, the lambda's value is the result, and a throw reaches the caller.
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
  var eventNames: List<String> = emptyList()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var onCreate: (() -> Unit)? = null

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames = names.toList()
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> Any?
  ) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  }

  fun OnCreate(block: () -> Unit) {
    onCreate = block
  }
}
