/*
 * Gson type token that captures Double as a runtime-readable type.
 */
package app.halo

import com.google.gson.reflect.TypeToken

class DoubleBase : TypeToken<Double>()
