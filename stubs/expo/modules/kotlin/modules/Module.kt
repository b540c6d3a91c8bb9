// Stands in for Expo's module host (expo.modules.kotlin): the base class of a native module. The
// host sets appContext before it uses the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
