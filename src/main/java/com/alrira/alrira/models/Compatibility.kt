/*
 * Holds one compatibility entry as a Serializable record; patch is its only nullable field.
 */
package com.alrira.alrira.models

import java.io.Serializable

class Compatibility(
    var name: String,
    var version: String,
    var type: String,
    var rating: String,
    var issues: String,
    var patch: String?,
    var id: Int
) : Serializable {

}
