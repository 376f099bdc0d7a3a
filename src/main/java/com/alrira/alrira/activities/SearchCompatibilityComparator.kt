/*
 * Orders Pair values by their numeric second element, compared ascending as floats.
 */
package com.alrira.alrira.activities

import kotlin.Pair

class SearchCompatibilityComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(((a as Pair<*, *>).second as Number).toFloat(), ((b as Pair<*, *>).second as Number).toFloat())
    }
}
