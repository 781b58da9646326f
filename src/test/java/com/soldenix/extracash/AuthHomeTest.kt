/*
 * Robolectric tests that drive the launcher screen and HomeActivity by real clicks, through the
 * shared helpers launch, signUp, follow and record. They cover sign-up, log-in, the saved session
 * that skips the form, Home's buttons with the extras each sends, and log-out. signUp clears the
 * saved session, so after it uid() is the newest user's. The expected referral code is always
 * "AxVp" followed by that uid.
 */
package com.soldenix.extracash

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthHomeTest {

    @Test
    fun signUpOpensHomeThatMakesTheNewUsersRecord() {
        val home = signUp("new@test.com")

        assertEquals("new@test.com", home.text(R.id.emailTextView))
        assertEquals("0", home.text(R.id.PointTextView))
        assertEquals("AxVp${uid()}", home.text(R.id.CodeReferView))
        // record() reads the current user's database entry, so this checks every field written for
        // a new user, including the four untouched withdrawal slots.
        assertEquals(
            mapOf("email" to "new@test.com", "score" to "0", "codeRefer" to "AxVp${uid()}", "bonus" to "No Canjeado",
                "retiro1" to "No cobrado", "retiro2" to "No cobrado", "retiro3" to "No cobrado", "retiro4" to "No cobrado"),
            record())
    }

    @Test
    fun logInNeedsBothFieldsAndTheRightPassword() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("login@test.com", "right1")
        // The account is made outside the UI and then signed out, so only typed credentials can
        // sign in again.
        FirebaseAuth.getInstance().signOut()
        val auth = launch()

        auth.type(R.id.emailEditText, "login@test.com")
        auth.click(R.id.logInButton)
        // With the password still empty, the click must do nothing, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog())

        auth.type(R.id.passwordEditText, "wrong1")
        auth.click(R.id.logInButton)
        assertEquals("The user could not be authenticated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A wrong password shows the error alert and starts no activity.
        assertNull(shadowOf(context).nextStartedActivity)

        auth.type(R.id.passwordEditText, "right1")
        auth.click(R.id.logInButton)
        // follow checks that Home is the next started activity and opens it from that intent.
        assertEquals("login@test.com", follow(HomeActivity::class.java).text(R.id.emailTextView))
    }

    @Test
    fun savedSessionOpensHomeDirectly() {
        // Seeds the session that AuthActivity's onCreate looks for; provider must be a
        // ProviderType name.
        context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
            .putString("email", "saved@test.com").putString("provider", "BASIC").commit()
        launch()

        // Home is only checked as the started intent here, not opened.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("saved@test.com", intent.getStringExtra("email"))
        assertEquals("BASIC", intent.getStringExtra("provider"))
    }

    @Test
    fun homeButtonsOpenTheirScreensAndLogOutEndsTheSession() {
        val home = signUp("home@test.com")
        val code = "AxVp${uid()}"
        val prefs = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE)
        // Home is expected to save the session it was opened with, which is what lets a later
        // launch skip the form.
        assertEquals("home@test.com", prefs.getString("email", null))
        assertEquals("BASIC", prefs.getString("provider", null))

        val screens = listOf(
            Triple(R.id.RedeemActivityButton, RedeemActivity::class.java, mapOf("PointTextView" to "0", "CodeReferView" to code)),
            Triple(R.id.PlayGamesButton, PlayGamesActivity::class.java, mapOf("code" to code)),
            Triple(R.id.SpinWheelActivityButton, SpinWheelActivity::class.java, mapOf("codeReferido" to code)),
            Triple(R.id.PaypalButton, PaypalActivity::class.java, mapOf("codeRef" to code)),
            Triple(R.id.HelpCenterButton, HelpCenterActivity::class.java, mapOf("codeRef" to code)))
        // The intents are only inspected, never opened, so one Home serves every button;
        // nextStartedActivity takes one intent per click.
        for ((button, screen, extras) in screens) {
            home.click(button)
            val intent = shadowOf(context).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Only the listed extras are checked; others may be present.
            extras.forEach { (key, value) -> assertEquals(value, intent.getStringExtra(key)) }
        }

        home.click(R.id.logOutButton)
        // Log-out must empty the whole prefs file, sign out of Firebase and finish Home.
        assertTrue(prefs.all.isEmpty())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(home.isFinishing)
    }

    @Test
    fun helpCenterShowsTheUsersCode() {
        signUp("help@test.com").click(R.id.HelpCenterButton)

        // The code reaches the Help Center through Home's real intent, in the codeRef extra.
        assertEquals("Your code: AxVp${uid()}", follow(HelpCenterActivity::class.java).text(R.id.CodeHelpView))
    }
}
