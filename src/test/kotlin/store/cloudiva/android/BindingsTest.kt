/*
 * Inflates each view-binding class with a themed inflater and checks that every listed view field
 * is non-null. The test fails if a layout loses or renames one of these view ids, or if the layout
 * cannot be inflated under the app theme.
 */
package store.cloudiva.android

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.cloudiva.android.databinding.ActivityMainBinding
import store.cloudiva.android.databinding.ActivitySplashBinding
import store.cloudiva.android.databinding.LayoutErrorScreenBinding

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    // As in an activity, which takes the app's theme from the manifest.
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Cloudiva))

    @Test
    fun eachBindingInflatesItsLayoutWithEveryView() {
        // Each inflate would throw if a themed attribute used by the layout could not be resolved,
        // so reaching the checks also shows the theme is complete.
        val main = ActivityMainBinding.inflate(inflater)
        listOf(main.btnToggleSync, main.btnViewFolders, main.progressBar, main.syncBanner,
            main.syncBannerText, main.syncIndicatorDot, main.topAppBar, main.webView).forEach(::assertNotNull)
        val splash = ActivitySplashBinding.inflate(inflater)
        listOf(splash.glowRing, splash.logoContainer, splash.splashAiTag, splash.splashBrandName,
            splash.splashDotStore, splash.splashIcon, splash.splashLoadingText).forEach(::assertNotNull)
        val error = LayoutErrorScreenBinding.inflate(inflater)
        listOf(error.errorDemoBtn, error.errorRetryBtn, error.errorSubtext, error.errorTitle).forEach(::assertNotNull)
        // The error layout's root view carries the errorScreen id itself, so the field and root
        // must be the same object.
        assertSame(error.root, error.errorScreen)
    }
}
