/*
 * Reads loosely typed values as Int, Boolean or String, returning the caller's default when the
 * value is null or has another type.
 */
package com.alrira.alrira.utilities

object ProtectedValues {
    fun getAsIntProtected(raw: Any?, default: Int): Int {
        return try {
            (raw as? Int) ?: default
        } catch (e: Exception) {
            default
        }
    }

    fun getAsBoolProtected(raw: Any?, default: Boolean): Boolean {
        return try {
            (raw as? Boolean) ?: default
        } catch (e: Exception) {
            default
        }
    }

    fun getAsStringProtected(raw: Any?, default: String): String {
        return try {
            (raw as? String) ?: default
        } catch (e: Exception) {
            default
        }
    }
}
