/*
 * Serializable plugin record pairing name, boolean status and description with JSON parameters.
 */
package com.alrira.alrira.models

import java.io.Serializable
import org.json.JSONObject

class MVPlugin(
    var name: String,
    var status: Boolean,
    var description: String,
    var parameters: JSONObject
) : Serializable {

}
