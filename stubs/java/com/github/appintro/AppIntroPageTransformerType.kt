// Stand-in for AppIntro 6's com.github.appintro.AppIntroPageTransformerType (the library can't be
// had from the registry), written from its caller: IntroActivity.
package com.github.appintro

/**
 * The page animation of an [AppIntro]. The stand-in shows slides without a pager, so it uses none.
 */
sealed class AppIntroPageTransformerType {
    /** Parallax factors of a slide's title, image and description. */
    data class Parallax(
        val titleParallaxFactor: Double,
        val imageParallaxFactor: Double,
        val descriptionParallaxFactor: Double
    ) : AppIntroPageTransformerType()
}
