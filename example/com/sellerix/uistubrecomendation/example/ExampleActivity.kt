/*
 * Hosts the discover section full-screen. On a first creation only, it adds an
 * AppRecomendationFragment, opened at the category extra when the intent carries one and at the
 * fragment's default when it does not.
 */
package com.sellerix.uistubrecomendation.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sellerix.uistubrecomendation.AppRecomendationFragment
import com.sellerix.uistubrecomendation.R

/**
 * The example host's screen: the discover section, opened at the category given as [EXTRA_CATEGORY].
 */
class ExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that the views inflated afterwards use this theme.
        setTheme(R.style.Theme_MaterialComponents_NoActionBar)
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            val category = intent.getStringExtra(EXTRA_CATEGORY)
            val fragment = category?.let { AppRecomendationFragment.newInstance(it) }
                ?: AppRecomendationFragment.newInstance()
            // commitNow attaches the fragment before onCreate returns, so callers can find it in
            // supportFragmentManager.fragments right after the activity is created.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commitNow()
        }
    }

    companion object {
        const val EXTRA_CATEGORY = "category"
    }
}
