/*
 * Runs a guess-the-number game in which a secret number from 1 to 10 is drawn and each right guess
 * adds 10 coins. The coin view is filled by a live listener on the signed-in user's record under
 * users in Firebase Realtime Database. Each win writes the new total back as the score, which
 * makes the listener fire again with the same value. onDestroy detaches that listener through
 * stopReading. A wrong guess shows a dialog that reveals the number, and its only button closes
 * the whole game.
 */
package com.soldenix.extracash

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Random

class GuessNumberActivity : AppCompatActivity() {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * The secret number, always 1 to 10; the tests read it directly to make a right guess.
     */
    var numAleat = 0
    /**
     * Holds the call that detaches the database listener; it is a no-op until LeerDatos sets it,
     * so onDestroy before that does nothing.
     */
    private var stopReading = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guess_number)

        definirAleatorio()
        LeerDatos()

        findViewById<Button>(R.id.GuessButton).setOnClickListener {
            val guess = findViewById<EditText>(R.id.GuessNumberEditText).text.toString()
            val coinsView = findViewById<TextView>(R.id.CoinsGuessView)

            if (guess.isEmpty()) {
                Toast.makeText(this, "Enter a number from 1 to 10", Toast.LENGTH_SHORT).show()
            } else if (guess.toIntOrNull() == numAleat) {
                // The new total is the shown count plus 10, e.g. "0" becomes "10"; the view must
                // already hold a whole number, as the listener puts there.
                coinsView.text = (coinsView.text.toString().toInt() + 10).toString()
                UpdateUser(coinsView.text.toString())
                // A new number is drawn only after a win; a wrong guess ends the game instead.
                definirAleatorio()
            } else {
                ShowMsgIncorrect()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopReading()
    }

    fun definirAleatorio() {
        // nextInt(10) gives 0 to 9, so adding 1 gives 1 to 10.
        numAleat = Random().nextInt(10) + 1
    }

    private fun LeerDatos() {
        val database = FirebaseDatabase.getInstance()
        // If no one is signed in, uid is null and toString makes the path users/null.
        val userReference = database.reference.child("users").child(auth.uid.toString())
        val listener = userReference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // Expects the record to be a map of fields; every change to it, including this
                    // screen's own score writes, refreshes the coin view.
                    val values = p0.value as Map<*, *>
                    findViewById<TextView>(R.id.CoinsGuessView).text = values["score"].toString()
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })
        // Keeps the reference and the registered listener together, so onDestroy removes exactly
        // this registration.
        stopReading = { userReference.removeEventListener(listener) }
    }

    fun ShowMsgIncorrect() {
        val myView = LayoutInflater.from(this).inflate(R.layout.incorrect_answer_dialog, null)
        val myDialog = AlertDialog.Builder(this).setView(myView).create()
        myDialog.show()
        myDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable, so the Back key cannot close it; only the layout's Back button can, and
        // that also finishes the game.
        myDialog.setCancelable(false)
        myView.findViewById<TextView>(R.id.IncorrectAnswerView).text = "The number was $numAleat"
        myView.findViewById<Button>(R.id.BackButton).setOnClickListener {
            myDialog.dismiss()
            finish()
        }
    }

    fun UpdateUser(scoreUpdate: String) {
        // Only score is in the map, so updateChildren leaves the record's other fields as they
        // are.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["score"] = scoreUpdate

        // With no signed-in user nothing is written; the score is stored as a string, matching
        // User.
        if (auth.currentUser != null) {
            FirebaseDatabase.getInstance().reference.child("users").child(auth.uid.toString()).updateChildren(map)
        }
    }
}
