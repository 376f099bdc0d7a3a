// Stand-in for AppIntro 6's com.github.appintro.SlidePolicy (the library can't be had from the
// registry), written from its callers: TOSFragment and PrivacyPolicyFragment.
package com.github.appintro

/**
 * A slide implementing this blocks Next and Done in [AppIntro] while [isPolicyRespected] is false.
 */
interface SlidePolicy {
    val isPolicyRespected: Boolean

    /** Called when Next or Done is pressed while the policy is not respected. */
    fun onUserIllegallyRequestedNextPage()
}
