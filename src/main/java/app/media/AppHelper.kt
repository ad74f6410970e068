package app.media

import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins

/**
 * The Rx error consumer for subscriptions that have no onError of their own. (Its library roles
 * stand in leftout/app/media/AppHelper.kt.)
 */
class AppHelper : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        val throwable1 = throwable as Throwable?
        RxJavaPlugins.onError(
            OnErrorNotImplementedException(
                "The exception was not handled due to missing onError handler in the subscribe() method call. Further reading: https://github.com/ReactiveX/RxJava/wiki/Error-Handling | $throwable1",
                throwable1 ?: NullPointerException()
            )
        )
    }
}
