/*
 * Logs a fixed message when handed a non-null error and ignores null, so it can serve as an error
 * callback.
 */
package com.alrira.alrira.activities

import com.alrira.alrira.utilities.LogUtils

object DeviceInfoErrorLogger : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        if (error == null) {
            return
        }
        LogUtils.log("Could not write device and game information.")
    }

}
