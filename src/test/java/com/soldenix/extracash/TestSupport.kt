/*
 * Shared helpers for the Robolectric tests. They start activities from real intents, press views,
 * move the paused main looper, and read the Firebase Realtime Database under users. Work started
 * by a click or a database call only takes effect once the main looper runs, so idle must come
 * before its result is checked. click, open and record already call it.
 */
package com.soldenix.extracash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * A getter, so each use asks for the current test's application.
 */
val context: android.app.Application get() = RuntimeEnvironment.getApplication()

/**
 * With 0 seconds it runs only the tasks already due; a larger value moves the clock forward and
 * fires every timer due by then.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * setup takes the activity through create, start, resume and visible, and idle then runs what
 * those steps queued.
 */
fun <T : Activity> open(screen: Class<T>, intent: Intent): T =
    Robolectric.buildActivity(screen, intent).setup().get().also { idle() }

/** The next screen that the app started, checked to be [screen] and opened with the app's own intent. */
fun <T : Activity> follow(screen: Class<T>): T {
    // nextStartedActivity removes the intent it returns, so each started activity can be followed
    // only once.
    val intent = shadowOf(context).nextStartedActivity
    assertEquals(screen.name, intent.component!!.className)
    return open(screen, intent)
}

fun launch(): AuthActivity {
    // The manifest's launcher intent; the cast assumes the launcher is AuthActivity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return open(Class.forName(intent.component!!.className) as Class<AuthActivity>, intent)
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Sets the text directly; no key events are sent.
 */
fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<android.view.View>(id).performClick()
    // Runs the work the click queued, such as Task completion listeners, before the test goes on.
    idle()
}

fun latestDialogText(id: Int): String = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(id).text.toString()

/** Signs a new user up on the launcher screen, as a person does after logging out, and returns the Home it opens. */
fun signUp(email: String): HomeActivity {
    // Clears any saved session first; otherwise AuthActivity would open Home for the previous
    // user.
    context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit().clear().commit()
    val auth = launch()
    auth.type(R.id.emailEditText, email)
    auth.type(R.id.passwordEditText, "secret1")
    auth.click(R.id.signUpButton)
    return follow(HomeActivity::class.java)
}

/**
 * The signed-in user's uid; !! fails the test when nobody is signed in.
 */
fun uid(): String = FirebaseAuth.getInstance().uid!!

fun record(uid: String = uid()): Map<*, *> {
    var value: Any? = null
    users().child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {
        }
    })
    idle()
    // The value is captured while idle runs; if no callback arrived, it is still null and the cast
    // fails the test.
    return value as Map<*, *>
}

fun users() = FirebaseDatabase.getInstance().reference.child("users")
