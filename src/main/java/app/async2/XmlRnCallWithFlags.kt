/*
 * Captures a parser, an Rn and two shared boolean references for a later call to one of two Rn.a
 * overloads. The two constructors take the same values in different parameter orders, and the
 * order used sets field: Rn before the flag gives 1, the flag before Rn gives 0. invoke passes the
 * arguments in that same order, so each instance calls the overload that matches how it was built.
 */
package app.async2

import com.inmobi.media.Rn
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser

class XmlRnCallWithFlags : () -> Any? {
    // Selects which argument order is handed to Rn.a.
    val field: Int
    val parser: XmlPullParser
    val viewableAd: Rn
    val hasClickTrackers: Ref.BooleanRef
    val stopLookingForViewToBeClickable: Ref.BooleanRef

    constructor(
        _parser: XmlPullParser,
        _viewableAd: Rn,
        _hasClickTrackers: Ref.BooleanRef,
        _stopLookingForViewToBeClickable: Ref.BooleanRef,
    ) {
        // Because field is a val, this choice is fixed at construction and invoke always takes the
        // else branch for objects built here.
        this.field = 1
        this.parser = _parser
        this.viewableAd = _viewableAd
        this.hasClickTrackers = _hasClickTrackers
        this.stopLookingForViewToBeClickable = _stopLookingForViewToBeClickable
    }

    override operator fun invoke(): Any? {
        return when (field) {
            0 -> Rn.a(parser, hasClickTrackers, viewableAd, stopLookingForViewToBeClickable)
            else -> Rn.a(parser, viewableAd, hasClickTrackers, stopLookingForViewToBeClickable)
        }
    }

    constructor(
        _parser: XmlPullParser,
        _hasClickTrackers: Ref.BooleanRef,
        _viewableAd: Rn,
        _stopLookingForViewToBeClickable: Ref.BooleanRef,
    ) {
        // Objects built through this parameter order always take branch 0 in invoke.
        this.field = 0
        this.parser = _parser
        this.hasClickTrackers = _hasClickTrackers
        this.viewableAd = _viewableAd
        this.stopLookingForViewToBeClickable = _stopLookingForViewToBeClickable
    }
}
