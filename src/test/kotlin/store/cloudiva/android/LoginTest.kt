package store.cloudiva.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.cloudiva.android.stubs.HostScreen

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {
    @Test
    fun signInWithStoredAccountShowsTabs() {
        launch()
        assertTrue(HostScreen.texts().contains("Sign In"))
        // Field indexes follow the screen's order: 0 is the mobile number and 1 is the password.
        HostScreen.type(0, "9990001111")
        HostScreen.type(1, "secret123")
        HostScreen.click("Sign In")
        HostScreen.waitUntil("the tabs") { "My PC" in HostScreen.texts() }
        assertTrue(client.isAuthenticated)
    }

    @Test
    fun refusedSignInShowsBackendMessageAndSignInWorksAgain() {
        launch()
        HostScreen.type(0, "9990001111")
        HostScreen.type(1, "wrong")
        HostScreen.click("Sign In")
        // The text comes from the backend's error field, which signIn passes on through
        // BackendException unchanged.
        HostScreen.waitUntil("the error") { "Invalid mobile number or password" in HostScreen.texts() }
        HostScreen.type(1, "secret123")
        HostScreen.click("Sign In")
        HostScreen.waitUntil("the tabs") { "My PC" in HostScreen.texts() }
    }

    @Test
    fun emptyPasswordShowsErrorAndSendsNothing() {
        launch()
        HostScreen.type(0, "9990001111")
        HostScreen.click("Sign In")
        assertTrue(HostScreen.texts().contains("Enter your mobile number and password"))
        assertEquals(false, client.isAuthenticated)
    }

    @Test
    fun fiveQuickTitleTapsOpenSettingsAndSaveSetsBackendUrl() {
        launch()
        repeat(5) { HostScreen.click("Cloudiva") }
        assertTrue(HostScreen.texts().contains("Backend URL"))
        // The saved value is compared exactly, which holds because the setter only trims
        // whitespace.
        HostScreen.type(0, "http://127.0.0.1:9/")
        HostScreen.click("Save")
        assertEquals("http://127.0.0.1:9/", client.backendBaseUrl)
    }
}
