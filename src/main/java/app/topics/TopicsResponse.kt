/*
 * Holds plain and encrypted topic lists and compares them as sets, ignoring order and multiplicity
 * once the sizes match.
 */
package app.topics

import java.util.Objects

class TopicsResponse(
    val topics: List<*>,
    val encryptedTopics: List<*>
) {

    /**
     * Built with this constructor, a response has an empty encrypted list.
     */
    constructor(topics: List<*>) : this(topics, emptyList<Any>())

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is TopicsResponse) {
            false
        } else {
            // Sizes are compared before sets, so [a,a,b] equals [a,b,b] (both size 3, both {a,b}),
            // but [a,b] does not equal [a,a,b].
            this.topics.size == other.topics.size
                    && this.encryptedTopics.size == other.encryptedTopics.size
                    && java.util.HashSet(topics) == java.util.HashSet(other.topics)
                    && java.util.HashSet(this.encryptedTopics) ==
                    java.util.HashSet(other.encryptedTopics)
        }
    }

    override fun hashCode(): Int {
        // Hashing the same sets that equals compares keeps equal responses at equal hash codes.
        return Objects.hash(java.util.HashSet(topics), java.util.HashSet(encryptedTopics))
    }

    override fun toString(): String {
        return "GetTopicsResponse: Topics=$topics, EncryptedTopics=$encryptedTopics"
    }
}
