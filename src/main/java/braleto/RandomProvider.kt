/*
 * Supplies random values from the calling thread's ThreadLocalRandom, so callers on different
 * threads never share one generator.
 */
package braleto

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import randomapi.BaseRandom

class RandomProvider : BaseRandom() {
    override fun nextIntValue(): Int {
        // The bound 100000000 is exclusive, so results run from 0 to 99999999.
        return ThreadLocalRandom.current().nextInt(0, 100000000)
    }

    override fun nextLongInRange(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }

    override fun javaRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
