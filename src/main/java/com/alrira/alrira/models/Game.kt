/*
 * Serializable game record; execFile, icon and version may be null, the other fields may not.
 */
package com.alrira.alrira.models

import java.io.Serializable

class Game(
    var title: String,
    var id: String,
    var folder: String,
    var execFile: String?,
    var icon: String?,
    var version: String?,
    var type: String
) : Serializable {

}
