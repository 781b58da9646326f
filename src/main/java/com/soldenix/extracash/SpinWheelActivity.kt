/*
 * Runs a paid spin wheel: it watches the signed-in user's record in Firebase Realtime Database,
 * shows the score as the coin count, and charges 20 coins per spin. A confirmed spin rotates the
 * wheel image to a random angle. When the animation ends, the angle is mapped to one of eight
 * 45-degree segments, the prize is added, and the new score is written back. The database listener
 * set up in onCreate is removed again in onDestroy through the stored stopReading lambda.
 */
package com.soldenix.extracash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_spin_wheel.*
import java.util.Random

class SpinWheelActivity : AppCompatActivity() {
    val auth = FirebaseAuth.getInstance()
    /**
     * Starts as a no-op so onDestroy is harmless if no listener was registered; LeeryGuardarDatos
     * replaces it with the call that removes the listener.
     */
    private var stopReading = {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spin_wheel)
        LeeryGuardarDatos()

    }

    override fun onDestroy() {
        super.onDestroy()
        stopReading()
    }

    private fun LeeryGuardarDatos() {
        var database = FirebaseDatabase.getInstance()
        val userReference = database.reference.child("users").child(auth.uid.toString())
        // Fires once with the current record and again after every change, including the writes
        // made by UpdateUser, so the displayed score follows the database.
        val listener = userReference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var usuario = dataSnapshot.value as Map<String, Any?>

                    CoinsTextView.text = usuario["score"].toString()
                    // The coin count is read back from the text just set, so the score must hold
                    // an integer value.
                    var coins: Int = CoinsTextView.text.toString().toInt()
                    // The click listener is replaced on every update, so a spin always starts from
                    // the latest score rather than a stale one.
                    SpinButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            showAlert(coins)
                        }
                    })
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })
        stopReading = { userReference.removeEventListener(listener) }
    }

    internal fun showAlert(score: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Spin")
        builder.setMessage("Do you want to spend 20 coins for a spin?")
        // The 20 coins are only taken off the on-screen count here; the database receives the
        // combined result once the spin ends.
        builder.setPositiveButton("OK") { dialog, _ ->
            if (score >= 20) {
                val currentCoins = score - 20
                CoinsTextView.text = currentCoins.toString()
                SpinWheel(currentCoins)
            } else {
                showAlertError()
            }
        }
        builder.setNegativeButton("Cancel", null)

        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun showAlertError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Spin")
        builder.setMessage("You can't spin the roulette, you need at least 20 coins.")
        builder.setPositiveButton("OK", null)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun SpinWheel(currentCoins: Int) {

        val r = Random()
        // Each spin makes three draws; only the two prize checks below use bolsa and pozo.
        val bolsa = r.nextInt(1000) + 1
        val pozo = r.nextInt(50) + 1
        // Gives an odd multiple of 22.5 from 22.5 to 247.5, which is the centre of one of segments
        // 1 to 6.
        var pos = (r.nextInt(6) * 2 + 1) * 22.5

        // Rare draws force the wheel onto the top prize segments
        if (bolsa == 580) {
            // A 1-in-1000 match lands on the centre of segment 8, the 1000-coin prize; otherwise a
            // 1-in-50 match lands on segment 7, the 50-coin prize.
            pos = 337.5
        } else if (pozo == 34) {

            pos = 292.5
        }
        val rotate =
            RotateAnimation(0f, (pos + 720).toFloat(), Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)

        rotate.duration = 5000
        // Keeps the wheel at its final angle after the animation instead of snapping back to the
        // start.
        rotate.fillAfter = true
        rotate.interpolator = DecelerateInterpolator()
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {

                SpinButton.isEnabled = true
                CalculatePoint(pos, currentCoins)
            }
        })
        // Disabled while the wheel turns and re-enabled in onAnimationEnd, so a second spin cannot
        // start halfway through.
        SpinButton.isEnabled = false
        Wheel.startAnimation(rotate)
    }

    /**
     * Gets the prize from the segment number, where segment n covers the angles from 45(n-1) to
     * 45n. For example, pos 112.5 fails for 0–45 and 45–90, matches 90–135 and gives segment 3,
     * which pays 15.
     */
    private fun CalculatePoint(pos: Double, currentCoins: Int) {
        var controlador = true
        var startPos = 0.0
        var finishPos = 22.5 + 22.5
        var cont = 1
        var segment = 0
        val segmentAngle = 22.5 + 22.5
        // Find which 45-degree segment of the wheel the angle falls in
        while (controlador) {
            // An angle equal to a segment's start counts for that segment, so 0 gives segment 1;
            // the loop only ends for angles from 0 up to 360, which covers every value SpinWheel
            // produces.
            if (pos > startPos && pos < finishPos || pos == startPos) {
                controlador = false
                segment = cont
            }
            startPos += segmentAngle
            finishPos += segmentAngle
            cont++
        }
        if (segment == 1) {
            ShowMsgCorrect("10")
            CoinsTextView.text = (currentCoins + 10).toString()
            UpdateUser(CoinsTextView.text.toString())
        } else if (segment == 2) {
            ShowMsgCorrect("5")
            CoinsTextView.text = (currentCoins + 5).toString()
            UpdateUser(CoinsTextView.text.toString())
        } else if (segment == 3) {
            ShowMsgCorrect("15")
            CoinsTextView.text = (currentCoins + 15).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (segment == 4) {

            ShowMsgCorrect("20")
            CoinsTextView.text = (currentCoins + 20).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (segment == 5) {
            ShowMsgCorrect("35")
            CoinsTextView.text = (currentCoins + 35).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (segment == 6) {
            ShowMsgCorrect("1")
            CoinsTextView.text = (currentCoins + 1).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (segment == 7) {

            ShowMsgCorrect("50")
            CoinsTextView.text = (currentCoins + 50).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (segment == 8) {
            ShowMsgCorrect("1000")
            CoinsTextView.text = (currentCoins + 1000).toString()

            UpdateUser(CoinsTextView.text.toString())
        }
    }

    /**
     * updateChildren writes only the score field and leaves the user's other fields alone; the
     * score is stored as the text of the number.
     */
    private fun UpdateUser(scoreUpdate: String) {

        var map = mutableMapOf<String, Any?>()
        map["score"] = scoreUpdate
        // With no signed-in user, the result is shown on screen but never saved.
        if (auth.currentUser != null) {

            var database = FirebaseDatabase.getInstance()
            database.reference.child("users").child(auth.uid.toString()).updateChildren(map)
        }
    }

    private fun ShowMsgCorrect(coins: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.correct_answer_dialog, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.show()
        // The window is only used after show(), and the transparent background lets the inflated
        // layout supply the dialog's shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Because the dialog cannot be cancelled, only the back button inside the layout closes
        // it.
        dialog.setCancelable(false)

        dialogView.findViewById<TextView>(R.id.textSpinView).text = "Congratulations !! You won ${coins} COINS"
        dialogView.findViewById<Button>(R.id.backButton).setOnClickListener {
            dialog.dismiss()
        }

    }


}
