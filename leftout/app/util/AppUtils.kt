// Lines moved out of src/main/java/app/util/AppUtils.kt: the abstract members of abstract class AppUtils
// (findViewById, setMessage, isReady, setAnimatedValue, getMarginOffset, getAnimatedValue, getCount, animateView),
// which no subclass implements and nothing calls, and the companion helpers applyViewProperty (ConstraintLayout
// internals), createRevealAnimator (Material reveal internals), decodeRotatedBitmap (Media3 internals), clampByte
// (used only by applyViewProperty) and buildHeaders (OkHttp internals), which no app code calls. Not compiled.

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.media3.common.ParserException
import debug.ViewNames
import exif.ExifReader
import headers.HeaderChecks
import java.io.ByteArrayInputStream
import java.io.IOException
import net.ProbeResult
import reveal.RevealEvaluator
import reveal.RevealProperty
import reveal.RevealState
import reveal.RevealWidget

    /**
     * These members have no body here; their results come entirely from the subclass that
     * implements them.
     */
    abstract fun findViewById(id: Int): View
    abstract fun setMessage(message: String)
    abstract fun isReady(): Boolean

    abstract fun setAnimatedValue(target: Any, percent: Float)

    abstract fun getMarginOffset(view: View, margin: ViewGroup.MarginLayoutParams): Int

    abstract fun getAnimatedValue(target: Any): Float

    abstract fun getCount(): Int

    abstract fun animateView(view: View, value: Int): ViewPropertyAnimator

        // Calls the view's `set<AttrName>` setter reflectively, converting the value to the
        // attribute's type (by ordinal: int, float, color, color drawable, string, boolean, dimension).
        @JvmStatic
        fun applyViewProperty(
            attr: androidx.constraintlayout.widget.a_2,
            view: View,
            value: FloatArray,
        ) {
            // getMethod finds only public methods, inherited ones included, and the parameter type
            // must match exactly, so "set" plus an attr.b of "Alpha" needs a public setAlpha
            // taking the primitive type used below.
            val clazz: Class<*> = view.javaClass
            val methodName = "set" + attr.b
            try {
                // Ordinals 0, 1, 5 and 6 read only value[0]; 2 and 3 read value[0] to value[3], so
                // a shorter array throws an uncaught ArrayIndexOutOfBoundsException. Other
                // ordinals do nothing.
                when (attr.c.ordinal) {
                    0 -> clazz.getMethod(methodName, Int::class.javaPrimitiveType!!)
                        .invoke(view, value[0].toInt())
                    1 -> clazz.getMethod(methodName, Float::class.javaPrimitiveType!!)
                        .invoke(view, value[0])
                    2 -> {
                        // Each colour channel is raised to the power 1/2.2, scaled by 255 and
                        // clamped: 1.0 gives 255, 0.0 gives 0. Alpha is scaled linearly, so 0.5
                        // gives 127 because toInt truncates 127.5.
                        val r = clampByte((Math.pow(value[0].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val g = clampByte((Math.pow(value[1].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val b = clampByte((Math.pow(value[2].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val a = clampByte((value[3] * 255f).toInt())
                        // Alpha fills the top byte, then red, green and blue; clamping keeps each
                        // within 8 bits so the shifted values never overlap. Red 255, green 0,
                        // blue 0, alpha 255 packs to 0xFFFF0000.
                        clazz.getMethod(methodName, Int::class.javaPrimitiveType!!).invoke(
                            view,
                            (a shl 24) or (r shl 16) or (g shl 8) or b,
                        )
                    }
                    3 -> {
                        val r = clampByte((Math.pow(value[0].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val g = clampByte((Math.pow(value[1].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val b = clampByte((Math.pow(value[2].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val a = clampByte((value[3] * 255f).toInt())
                        val color = (a shl 24) or (r shl 16) or (g shl 8) or b
                        // The packed colour goes in a ColorDrawable, so this setter must take a
                        // Drawable parameter.
                        clazz.getMethod(methodName, Drawable::class.java).invoke(
                            view,
                            ColorDrawable().apply { this.color = color },
                        )
                    }
                    // This RuntimeException is not among the caught types, so it reaches the
                    // caller.
                    4 -> throw RuntimeException("unable to interpolate strings ${attr.b}")
                    5 -> clazz.getMethod(methodName, Boolean::class.javaPrimitiveType!!)
                        .invoke(view, value[0] > 0.5f)
                    6 -> clazz.getMethod(methodName, Float::class.javaPrimitiveType!!)
                        .invoke(view, value[0])
                }
            } catch (e: NoSuchMethodException) {
                // Reflection failures are logged and swallowed, leaving the view unchanged without
                // an exception.
                Log.e("CustomSupport", "No method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            } catch (e: IllegalAccessException) {
                Log.e("CustomSupport", "Cannot access method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            } catch (e: InvocationTargetException) {
                Log.e("CustomSupport", "Cannot invoke method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            }
        }

        @JvmStatic
        fun createRevealAnimator(circularRevealWidget: RevealWidget, x: Float, y: Float, endRadius: Float): AnimatorSet {
            // This animator moves the widget's reveal property to RevealState(x, y, endRadius),
            // while the platform reveal below clips the View itself; playTogether starts both at
            // once.
            val revealAnimator: Animator = ObjectAnimator.ofObject(
                circularRevealWidget,
                RevealProperty.CIRCULAR_REVEAL,
                RevealEvaluator.CIRCULAR_REVEAL,
                RevealState(x, y, endRadius),
            )
            // The current RevealInfo radius is the platform reveal's start radius; a null
            // RevealInfo throws after the ObjectAnimator already exists.
            val revealCircle = circularRevealWidget.getRevealInfo()
                ?: throw IllegalStateException("Caller must set a non-null RevealInfo before calling this.")
            val revealRadius = revealCircle.radius
            // The widget must itself be a View, and x and y are truncated to whole pixels.
            val animator = ViewAnimationUtils.createCircularReveal(circularRevealWidget as View, x.toInt(), y.toInt(), revealRadius, endRadius)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(revealAnimator, animator)
            return animatorSet
        }

        // Decodes the image bytes and rotates the bitmap according to its EXIF orientation.
        @JvmStatic
        @Throws(IOException::class)
        fun decodeRotatedBitmap(scaledBitmapByteCount: Int, scaledBitmapByteArray: ByteArray): Bitmap {
            // Only the first scaledBitmapByteCount bytes are decoded, and a null decode result
            // becomes a ParserException; the EXIF reader gets the whole array.
            val bitmap = BitmapFactory.decodeByteArray(scaledBitmapByteArray, 0, scaledBitmapByteCount)
                ?: throw ParserException.a(IllegalStateException(), "Could not decode image data")
            val exif = ByteArrayInputStream(scaledBitmapByteArray).use {
                ExifReader(it)
            }
            // EXIF orientation values: 6 and 7 turn by 90, 3 and 4 by 180, 5 and 8 by 270 degrees.
            val rotation: Int = when (exif.getOrientation()) {
                6, 7 -> 90
                3, 4 -> 180
                5, 8 -> 270
                else -> 0
            }
            // With no rotation the decoded bitmap itself is returned; otherwise a new bitmap is
            // built, and 90 or 270 degrees swaps the sides, so 400x300 becomes 300x400.
            return if (rotation != 0) {
                val rotationMatrix = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
            } else {
                bitmap
            }
        }

        // Branch-free clamp of the value to 0..255.
        @JvmStatic
        fun clampByte(value: Int): Int {
            // Negatives go to 0 and large values to 255: -5 masks to 0, low is -255, result 0; 300
            // gives low 45, masked to 0, result 255; 100 gives low -155, result 100.
            val low = (value and (value shr 31).inv()) - 255
            return (low and (low shr 31)) + 255
        }


        @JvmStatic
        fun buildHeaders(vararg namesAndValues: String?): ProbeResult {
            // The spread builds a new array, so trimming never writes into the caller's array.
            val inputNamesAndValues = arrayOf(*namesAndValues)
            // An odd count such as a lone "Host" fails here with IllegalArgumentException.
            require(inputNamesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
            val trimmed = arrayOf(*inputNamesAndValues)
            for (i in trimmed.indices) {
                // Any null fails before trimming; " Host " is stored as "Host".
                require(trimmed[i] != null) { "Headers cannot be null" }
                trimmed[i] = inputNamesAndValues[i]!!.trim()
            }
            // Names sit at even and values at odd indices, and both are checked only after
            // trimming.
            for (i in trimmed.indices step 2) {
                val name = trimmed[i]!!
                val value = trimmed[i + 1]!!
                HeaderChecks.checkName(name)
                HeaderChecks.checkValue(value, name)
            }
            return ProbeResult(trimmed)
        }
