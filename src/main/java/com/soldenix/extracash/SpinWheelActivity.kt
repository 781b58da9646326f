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

    private
    fun LeeryGuardarDatos() {
        var database = FirebaseDatabase.getInstance()
        val userReference = database.reference.child("users").child(auth.uid.toString())
        val listener = userReference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(event: DataSnapshot) {
                    var usuario = event.value as Map<String, Any?>

                    CoinsTextView.text = usuario.get("score").toString()
                    var coins: Int = CoinsTextView.text.toString().toInt()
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
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Spin")
        dialog.setMessage("Do you want to spend 20 coins for a spin?")
        dialog.setPositiveButton("OK") { dialog, _ ->
            if (score >= 20) {
                val currentCoins = score.minus(20)
                CoinsTextView.text = currentCoins.toString()
                SpinWheel(currentCoins)
            } else {
                showAlertError()
            }
        }
        dialog.setNegativeButton("Cancel", null)

        val alertDialog = dialog.create()
        alertDialog.show()
    }

    private fun showAlertError() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Spin")
        dialog.setMessage("You can't spin the roulette, you need at least 20 coins.")
        dialog.setPositiveButton("OK", null)
        val alertDialog = dialog.create()
        alertDialog.show()
    }

    private
    fun SpinWheel(currentCoins: Int) {

        val r = Random()
        val bolsa = r.nextInt(1000) + 1
        val pozo = r.nextInt(50) + 1
        var pos = (r.nextInt(6).times(2).plus(1)).times(22.5)

        // Rare draws force the wheel onto the top prize segments
        if (bolsa == 580) {
            pos = 337.5
        } else if (pozo == 34) {

            pos = 292.5
        }
        val rotate =
            RotateAnimation(0f, (pos + 720).toFloat(), Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)

        rotate.duration = 5000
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
        SpinButton.isEnabled = false
        Wheel.startAnimation(rotate)
    }

    private fun CalculatePoint(pos: Double, currentCoins: Int) {
        var controlador = true
        var startPos = 0.0
        var finishPos = 22.5 + 22.5
        var cont = 1
        var coinsCurrent = 0
        val vs = 22.5 + 22.5
        // Find which 45-degree segment of the wheel the angle falls in
        while (controlador) {
            if (pos > startPos && pos < finishPos || pos == startPos) {
                controlador = false
                coinsCurrent = cont
            }
            startPos += vs
            finishPos += vs
            cont++
        }
        if (coinsCurrent == 1) {
            ShowMsgCorrect(10.toString())
            CoinsTextView.text = currentCoins.plus(10).toString()
            UpdateUser(CoinsTextView.text.toString())
        } else if (coinsCurrent == 2) {
            ShowMsgCorrect(5.toString())
            CoinsTextView.text = currentCoins.plus(5).toString()
            UpdateUser(CoinsTextView.text.toString())
        } else if (coinsCurrent == 3) {
            ShowMsgCorrect(15.toString())
            CoinsTextView.text = currentCoins.plus(15).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (coinsCurrent == 4) {

            ShowMsgCorrect(20.toString())
            CoinsTextView.text = currentCoins.plus(20).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (coinsCurrent == 5) {
            ShowMsgCorrect(35.toString())
            CoinsTextView.text = currentCoins.plus(35).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (coinsCurrent == 6) {
            ShowMsgCorrect(1.toString())
            CoinsTextView.text = currentCoins.plus(1).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (coinsCurrent == 7) {

            ShowMsgCorrect(50.toString())
            CoinsTextView.text = currentCoins.plus(50).toString()

            UpdateUser(CoinsTextView.text.toString())

        } else if (coinsCurrent == 8) {
            ShowMsgCorrect(1000.toString())
            CoinsTextView.text = currentCoins.plus(1000).toString()

            UpdateUser(CoinsTextView.text.toString())
        }
    }

    private fun UpdateUser(scoreUpdate: String) {

        var map = mutableMapOf<String, Any?>()
        map.set("score", scoreUpdate)
        if (auth.currentUser != null) {

            var database = FirebaseDatabase.getInstance()
            database.reference.child("users").child(auth.uid.toString()).updateChildren(map)
        }
    }

    private fun ShowMsgCorrect(coins: String) {
        val context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.correct_answer_dialog, null)
        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)

        dialogView.findViewById<TextView>(R.id.textSpinView).text = "Congratulations !! You won ${coins} COINS"
        dialogView.findViewById<Button>(R.id.backButton).setOnClickListener {
            dialog.dismiss()
        }

    }


}
