/*
 * Builds a three-element set via Set.of, callable statically.
 */
package kotlin

object UByteExternalSyntheticBackport0 {
    @JvmStatic
    fun setOfThree(first: Any?, second: Any?, third: Any?): MutableSet<Any?> {
        // Set.of throws on any null or duplicate argument.
        return java.util.Set.of(first, second, third)
    }
}
