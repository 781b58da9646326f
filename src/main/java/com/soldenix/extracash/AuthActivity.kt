/*
 * Signs a user up or in with email and password through Firebase Auth and, on success, opens
 * HomeActivity with the email and provider name as extras. onCreate first looks for a saved
 * session in the prefs file. When both email and provider are there, it starts Home at once, but
 * it still wires the buttons and does not finish, so this screen stays beneath Home. Both buttons
 * hand their Firebase task to authenticate, which opens Home or shows the error dialog once the
 * task completes.
 */
package com.soldenix.extracash

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.synthetic.main.activity_auth.*

class AuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        //Sesion guardada
        val prefs = getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE)
        val email = prefs.getString("email", null)
        val provider = prefs.getString("provider", null)

        if (email != null && provider != null) {
            // valueOf needs the saved string to be a ProviderType constant name, such as BASIC, or
            // it throws.
            showHome(email, ProviderType.valueOf(provider))
        }

        setup()
    }

    private fun setup() {
        title = "Autenticación"

        signUpButton.setOnClickListener {
            // With either field empty, the click does nothing and shows no message; the login test
            // relies on this.
            if (emailEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()) {
                authenticate(FirebaseAuth.getInstance().createUserWithEmailAndPassword(
                    emailEditText.text.toString(), passwordEditText.text.toString()))
            }
        }

        logInButton.setOnClickListener {
            if (emailEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()) {
                authenticate(FirebaseAuth.getInstance().signInWithEmailAndPassword(
                    emailEditText.text.toString(), passwordEditText.text.toString()))
            }
        }
    }

    private fun authenticate(task: Task<AuthResult>) {
        task.addOnCompleteListener {
            if (it.isSuccessful) {
                // Sign-up and log-in both end here, so either is passed on as BASIC; a missing
                // user or email becomes an empty string.
                showHome(it.result?.user?.email ?: "", ProviderType.BASIC)
            } else {
                showAlert()
            }
        }
    }

    private fun showAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage("The user could not be authenticated")
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton("OK", null)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showHome(email: String, provider: ProviderType) {
        val homeIntent = Intent(this, HomeActivity::class.java).apply {
            putExtra("email", email)
            putExtra("provider", provider.name)
        }
        startActivity(homeIntent)
    }
}
