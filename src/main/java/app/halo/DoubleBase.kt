package app.halo

import reflect.TypeToken

/**
 * A concrete subclass keeps Double as its generic supertype argument at runtime.
 */
class DoubleBase : TypeToken<Double>()
