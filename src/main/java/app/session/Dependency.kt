/*
 * Pairs a countdown latch with a subscriber that can be set later.
 */
package app.session

import app.subscriber.Subscriber
import java.util.concurrent.CountDownLatch

data class Dependency(
  val latch: CountDownLatch,
  var subscriber: Subscriber? = null,
)
