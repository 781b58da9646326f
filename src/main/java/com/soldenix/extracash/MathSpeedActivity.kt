/*
 * Runs a timed arithmetic quiz. Each round shows a question of the form a+bxc and places the
 * correct value and two wrong values on three buttons in a random arrangement. A correct tap adds
 * 4 to the score stored under the signed-in user's node in Firebase Realtime Database.
 * definirAleatorios builds a round and passes the correct value to LeeryGuardarDatos, which reads
 * the stored score once and then attaches tap handlers to the three buttons. A correct tap writes
 * the new score through UpdateUser and starts the next round, while a wrong tap opens a dialog
 * whose only button closes the screen. One 20-second countdown, started in onCreate, covers the
 * whole session and also closes the screen when it ends.
 */
package com.soldenix.extracash

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale
import java.util.Random

class MathSpeedActivity : AppCompatActivity() {
    /**
     * Shared by the read and write paths; its uid selects the child under users.
     */
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Kept so onDestroy can cancel it; without that, onTick and onFinish could still run after the
     * activity is gone.
     */
    private var timerCron: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_math_speed)

        val bundle = intent.extras
        var score: String? = null
        var code: String? = null
        if (bundle != null) {
            score = bundle.getString("score")
        }
        if (bundle != null) {
            code = bundle.getString("code")
        }

        // The first round is drawn before the countdown starts, and the timer is never restarted
        // for later rounds, so the 20 seconds cover every round.
        definirAleatorios();
        Temporizador();

    }

    override fun onDestroy() {
        super.onDestroy()
        timerCron?.cancel()
    }
    fun definirAleatorios() {
        val numRan = Random();

        val textViewQuestion = findViewById<TextView>(R.id.QuestionView)

        // Ranges are num1 3..12, num2 2..10 and num3 4..11, so the correct value lies between 11
        // and 122.
        var num1 = numRan.nextInt(10) + 3

        var num2 = numRan.nextInt(9) + 2

        var num3 = numRan.nextInt(8) + 4

        // Picks one of six layouts (values 1..6, with 6 handled by the else branch). Each layout
        // puts the correct value, the add-first value and the near value on button3, button5 and
        // button6 in a different order, covering every ordering of the three.
        var resultCorrectButton = numRan.nextInt(6) + 1

        // A value of 1 puts the correct value plus 2 on the near button, and 2 puts it minus 2.
        var incorrectButton = numRan.nextInt(2) + 1

        textViewQuestion.text = "${num1}" + "+" + "${num2}" + "x" +"${num3}" + "= ?"
        // Multiplication is done first, matching the displayed question. Example: 5, 3 and 4 show
        // "5+3x4= ?" and give 3*4+5 = 17.
        var Resultado = num2 * num3 + num1

        // This wrong value adds before multiplying, so for the example it is (5+3)*4 = 32. It
        // exceeds the correct value by num1*(num3-1), which is at least 9, so it never equals the
        // correct or near value. The three buttons therefore always show distinct numbers.
        var IncorrectResultado = (num1 + num2) * num3

        // Every branch writes all three buttons, so no text from the previous round is left
        // behind.
        if (resultCorrectButton == 1){
            val resultCorrectTextButton = findViewById<Button>(R.id.button3) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }
        }
        else if (resultCorrectButton == 2){
            val resultCorrectTextButton = findViewById<Button>(R.id.button3) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }
        }
        else if (resultCorrectButton == 3){
            val resultCorrectTextButton = findViewById<Button>(R.id.button5) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }
        }
        else if (resultCorrectButton == 4){
            val resultCorrectTextButton = findViewById<Button>(R.id.button5) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button6) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }

        }
        else if (resultCorrectButton == 5){
            val resultCorrectTextButton = findViewById<Button>(R.id.button6) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }
        }
        else {
            val resultCorrectTextButton = findViewById<Button>(R.id.button6) //CorrectButton
            resultCorrectTextButton.text = "${Resultado}"

            val resultIncorrectTextButton = findViewById<Button>(R.id.button3) //InCorrectButton
            resultIncorrectTextButton.text = "${IncorrectResultado}"

            if (incorrectButton == 1){
                val resultNearTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
                resultNearTextButton.text = "${Resultado + 2}"
            }
            else if (incorrectButton == 2){
                val resultNearTextButton = findViewById<Button>(R.id.button5) //InCorrectButton
                resultNearTextButton.text = "${Resultado - 2}"
            }
        }

     // The correct value is passed on because the button handlers compare their own text against
     // it. Each new round reads the score again and replaces the handlers.
     LeeryGuardarDatos(Resultado);

    }
    private fun Temporizador(){
        // Runs for 20000 ms with 1000 ms ticks.
        timerCron = object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the whole seconds remaining; integer division drops the leftover
                // milliseconds.
                findViewById<TextView>(R.id.NumberRandom).text = String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000L)
            }
            // Running out of time ends the activity without changing the score.
            override fun onFinish() {
                findViewById<TextView>(R.id.NumberRandom).text = "0"
                finish()
            }
        }.start()
    }
    /**
     * Shown after a wrong answer; the round cannot be retried.
     */
    fun ShowMsgIncorrect(){
        val builder = AlertDialog.Builder(this)
        val v: View = LayoutInflater.from(this).inflate(R.layout.incorrect_answer_dialog, null)
        builder.setView(v)
        val dialog = builder.create()
        dialog.show()
        // A transparent window background lets the inflated layout's own shape show through.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable, so back or an outside tap cannot close it. BackButton is the only way
        // out, and it also finishes the activity.
        dialog.setCancelable(false)

        val buttonCancel = v.findViewById<Button>(R.id.BackButton)
        buttonCancel.setOnClickListener {
            dialog.dismiss()

            finish()
        }
    }
    /**
     * Called once per round by definirAleatorios. addListenerForSingleValueEvent delivers the
     * current value a single time rather than following later changes.
     */
    private fun LeeryGuardarDatos(correctResult : Int)
    {
        val database = FirebaseDatabase.getInstance()
        val myRef: DatabaseReference = database.reference
        myRef.child("users").child(auth.uid.toString()).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Expects the user node to be a map holding a score key. That value is shown on
                // scoreTextView and then parsed back as an Int.
                val map = dataSnapshot.value as Map<String, Any>

                findViewById<TextView>(R.id.scoreTextView).text = map["score"].toString()

                // scoreInt is captured when the read completes, so every handler adds 4 to the
                // score as it was read for this round. Example: a stored 12 becomes 16, which is
                // both shown and written.
                var scoreInt : Int = findViewById<TextView>(R.id.scoreTextView).text.toString().toInt()
                val buttonResult = findViewById<Button>(R.id.button3)

                // setOnClickListener replaces any earlier handler, so each round's handlers
                // compare against that round's correctResult only. The three handlers are
                // identical apart from the button they read.
                buttonResult.setOnClickListener{
                    // Compares the number shown on the button, not the button's position, so the
                    // random layout needs no extra tracking.
                    if(buttonResult.text.toString().toInt() == correctResult){
                        findViewById<TextView>(R.id.scoreTextView).text = (scoreInt + 4).toString()

                        UpdateUser(findViewById<TextView>(R.id.scoreTextView).text.toString())
                        // Starting the next round makes LeeryGuardarDatos read the score again
                        // before attaching new handlers.
                        definirAleatorios()
                    }
                    else{
                        ShowMsgIncorrect()
                    }
                }
                val buttonResult1 = findViewById<Button>(R.id.button5)

                buttonResult1.setOnClickListener{
                    if(buttonResult1.text.toString().toInt() == correctResult){
                        findViewById<TextView>(R.id.scoreTextView).text = (scoreInt + 4).toString()

                        UpdateUser(findViewById<TextView>(R.id.scoreTextView).text.toString())
                        definirAleatorios()
                    }
                    else{
                        ShowMsgIncorrect()
                    }
                }

                val buttonResult2 = findViewById<Button>(R.id.button6)

                buttonResult2.setOnClickListener{
                    if(buttonResult2.text.toString().toInt() == correctResult){
                        findViewById<TextView>(R.id.scoreTextView).text = (scoreInt + 4).toString()

                        UpdateUser(findViewById<TextView>(R.id.scoreTextView).text.toString())
                        definirAleatorios()
                    }
                    else{
                        ShowMsgIncorrect()
                    }
                }
            }
            // A failed read leaves the score label and the existing handlers as they were.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }
    /**
     * Uses updateChildren with a map holding only score, so other fields under the user node are
     * left untouched. The score is stored as a string.
     */
    fun UpdateUser(scoreUpdate: String) {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map["score"] = scoreUpdate

        // Nothing is written when no user is signed in.
        if(auth.currentUser != null){
            val database = FirebaseDatabase.getInstance()
            database.reference.child("users").child(auth.uid.toString()).updateChildren(map)
        }
    }
}
