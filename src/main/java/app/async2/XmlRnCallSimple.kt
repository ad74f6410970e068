/*
 * Holds an XML parser, an Rn and a shared click-tracker flag, and on invoke passes all three to
 * Rn.b when field is 0, or to Rn.a otherwise.
 */
package app.async2

import com.inmobi.media.Rn
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser

class XmlRnCallSimple(
    _parser: XmlPullParser,
    _viewableAd: Rn,
    _hasClickTrackers: Ref.BooleanRef,
    _field: Int
) : () -> Any? {
    override operator fun invoke(): Any? {
        return when(field) {
            0 -> Rn.b(parser, viewableAd, hasClickTrackers)
            else -> Rn.a(parser, viewableAd, hasClickTrackers)
        }
    }
    val parser = _parser
    val viewableAd = _viewableAd
    val hasClickTrackers = _hasClickTrackers
    val field = _field
}
