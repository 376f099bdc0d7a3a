/*
 * Shows an onboarding slideshow built on AppIntro: four illustrated slides, a terms-of-service
 * page, a privacy-policy page and a final illustrated slide, all on one dark background color.
 * Back and skip are disabled, so the user can only leave by paging to the end and pressing done,
 * which stores the "introFinished" flag with Paper and opens MainActivity.
 */
package com.alrira.alrira.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType
import com.alrira.alrira.R
import com.alrira.alrira.fragments.PrivacyPolicyFragment
import com.alrira.alrira.fragments.TOSFragment
import com.alrira.alrira.utilities.LauncherUtils
import io.paperdb.Paper

class IntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        LauncherUtils.applyLanguage(this)
        super.onCreate(savedInstanceState)

        // The status bar, the navigation bar and every AppIntroFragment slide share this one
        // color.
        val color = resources.getColor(R.color.colorBackgroundDark)

        setTransformer(AppIntroPageTransformerType.Parallax(1.0, -1.0, 2.0))
        // Together with the disabled skip button, this leaves the done button as the only way out.
        isSystemBackButtonLocked = true
        isSkipButtonEnabled = false

        setStatusBarColor(color)
        setNavBarColor(color)

        addSlide(
            AppIntroFragment.newInstance(
                resources.getString(R.string.intro1_title),
                resources.getString(R.string.intro1_desc),
                R.drawable.icon,
                color
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                resources.getString(R.string.intro2_title),
                resources.getString(R.string.intro2_desc),
                R.drawable.easy,
                color
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                resources.getString(R.string.intro3_title),
                resources.getString(R.string.intro3_desc),
                R.drawable.games,
                color
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                resources.getString(R.string.intro4_title),
                resources.getString(R.string.intro4_desc),
                R.drawable.cheat,
                color
            )
        )

        // Both policy pages come before the last slide, so the done button is reached only after
        // paging past them.
        addSlide(
            TOSFragment()
        )

        addSlide(
            PrivacyPolicyFragment()
        )

        addSlide(
            AppIntroFragment.newInstance(
                resources.getString(R.string.intro5_title),
                resources.getString(R.string.intro5_desc),
                R.drawable.storage,
                color
            )
        )

        setDoneText(resources.getString(R.string.ok))
    }

    /**
     * The flag is written before MainActivity starts, and finish() removes this activity so
     * pressing back in MainActivity does not return to the intro.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        Paper.book().write("introFinished", true)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        super.onDonePressed(currentFragment)
    }
}
