/*
 * Runs a timed word-and-color game in which a color name is shown in one color above a swatch of
 * another, and the player answers whether all three match. onCreate attaches a realtime listener
 * to the signed-in user's node, fills the name and color arrays, draws the first round and starts
 * a countdown. Each listener update reloads the stored score and rebinds both answer buttons. A
 * correct answer raises the session counter, writes the score plus one back to the database and
 * draws a new round, while a wrong answer shows a blocking dialog that closes the activity.
 * onDestroy detaches the listener and cancels the timer.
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
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale
import java.util.Random

class WordColorActivity : AppCompatActivity() {
    var counter = 0
    var start = 1
    /**
     * InicializarArreglos replaces these contents before definirAleatorios reads them, and indexes
     * come from nextInt(4), so the list must keep exactly four entries.
     */
    var arregloNombres = arrayListOf("Oro","plata","silver","golden")
    /**
     * After InicializarArreglos this holds resolved color ints, aligned by index with
     * arregloNombres.
     */
    var arregloColores = arrayListOf(15,20,30,40)
    val auth=FirebaseAuth.getInstance()//instancia de FirebaseAuth

    /**
     * Holds the three indexes of the current round: [0] picks the word, [1] its text color and [2]
     * the swatch color, and the correct answer is "yes" only when all three are equal.
     */
    var arregloNumAleat = arrayListOf(35,20,30)
    /**
     * This is a no-op until LeerDatos replaces it with the listener removal, so onDestroy can
     * always call it.
     */
    private var stopReading = {}
    private var timer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_color)

        val extras = intent.extras

        if (extras != null) {
            extras.getString("code")
        }
        LeerDatos()

        if(start==1)
        {
            // The arrays must be filled before definirAleatorios indexes into them.
            InicializarArreglos()
            definirAleatorios()
            Temporizador()
        }

        start=0




    }

    override fun onDestroy() {
        super.onDestroy()
        stopReading()
        timer?.cancel()
    }
    private fun LeerDatos()
    {
        var data= FirebaseDatabase.getInstance()
        var referencia = data.reference


        val userReference = referencia.child("users").child(auth.uid.toString())
        // This fires for the initial value and for every later change, including the write made by
        // UpdateUser, so both click handlers are rebound with the latest stored score after each
        // answer.
        val listener = userReference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {

                    var user = p0.value as Map<*, *>
                    findViewById<TextView>(R.id.CoinsColorView).setText(user["score"].toString())
                    // The score is captured per snapshot. For example, with a stored 10, a correct
                    // answer writes "11", the listener fires with 11 and rebinds the handlers, so
                    // the next correct answer writes 12.
                    var score=findViewById<TextView>(R.id.CoinsColorView).text.toString().toInt()
                    findViewById<Button>(R.id.Sibutton).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                           // With indexes [2,2,2], "RED" appears in red text over a red swatch, so
                           // "yes" scores.
                           if(arregloNumAleat[0]==arregloNumAleat[1] && arregloNumAleat[0]==arregloNumAleat[2])
                           {
                               counter++
                               findViewById<TextView>(R.id.ScoreGameColoresView).text = "Score: "+counter.toString()
                               findViewById<TextView>(R.id.CoinsColorView).text=(score+1).toString()
                               UpdateUser(findViewById<TextView>(R.id.CoinsColorView).text.toString())

                               InicializarArreglos()
                               definirAleatorios()
                           }
                            else
                           {
                               ShowMsgIncorrect(counter)

                           }
                        }
                    })
                    // This mirrors the "yes" handler with the condition inverted: "no" scores
                    // exactly when at least one of the three indexes differs.
                    findViewById<Button>(R.id.Nobutton).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                           if(arregloNumAleat[0]==arregloNumAleat[1] && arregloNumAleat[0]==arregloNumAleat[2])
                           {
                                ShowMsgIncorrect(counter)
                           }
                            else
                           {
                               counter++
                               findViewById<TextView>(R.id.ScoreGameColoresView).text = "Score: "+counter.toString()

                               findViewById<TextView>(R.id.CoinsColorView).text=(score+1).toString()
                               UpdateUser(findViewById<TextView>(R.id.CoinsColorView).text.toString())

                               InicializarArreglos()
                               definirAleatorios()
                           }
                        }
                    })

                }

                override fun onCancelled(p0: DatabaseError) {

                }

            })
        stopReading = { userReference.removeEventListener(listener) }
    }
    fun UpdateUser(scoreUpdate:String)
    {
        var userMap: MutableMap<String,Any> = mutableMapOf()
        // The score is stored as the text of the view, so it reaches the database as a string.
        userMap["score"]= scoreUpdate


        if(auth.currentUser!=null)
        {
            var data=FirebaseDatabase.getInstance()
            var referencia= data.reference
            referencia.child("users").child(auth.uid.toString())
                .updateChildren(userMap)
        }

    }


    fun ShowMsgIncorrect(counter:Int)
    {
        // Both the record text and the back button belong to the inflated view, so they are looked
        // up on it rather than on the activity.
        val myView = LayoutInflater.from(this).inflate(R.layout.incorrect_answer_dialog, null)
        val myDialog = AlertDialog.Builder(this)
            .setView(myView).create()
        myDialog.show()
        //Esto es para que quite lo blanco del cuadro
        myDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        //Esto es para que no le den afuera para que salga el popup
        myDialog.setCancelable(false)
        // The session counter passed in is shown, not the stored coin score.
        myView.findViewById<TextView>(R.id.IncorrectAnswerView).text = "Your record was: "+counter.toString()
        myView.findViewById<Button>(R.id.BackButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                myDialog.dismiss()
                // Dismissing the dialog also closes the activity, so a wrong answer always ends
                // the game.
                finish()
            }
        })

    }

    fun InicializarArreglos()
    {
        arregloNombres[0]="YELLOW"
        arregloNombres[1]="BLUE"
        arregloNombres[2]="RED"
        arregloNombres[3]="GREEN"
        arregloColores[0]=ContextCompat.getColor(this,R.color.colorAmarillo)
        arregloColores[1]=ContextCompat.getColor(this,R.color.colorAzul)
        arregloColores[2]=ContextCompat.getColor(this,R.color.colorRojo)
        arregloColores[3]=ContextCompat.getColor(this,R.color.colorVerde)

    }

    fun definirAleatorios()
    {
        // The three draws are independent values from 0 to 3, so all three are equal in 4 of 64
        // cases (1 in 16).
        val random = Random()
        var elemento1 = random.nextInt(4)
        var elemento2 = random.nextInt(4)
        var elemento3 = random.nextInt(4)
        arregloNumAleat[0]=elemento1
        arregloNumAleat[1]=elemento2
        arregloNumAleat[2]=elemento3

        findViewById<TextView>(R.id.textViewPalabra).setText(arregloNombres[elemento1])
        findViewById<TextView>(R.id.textViewPalabra).setTextColor(arregloColores[elemento2])
        findViewById<TextView>(R.id.textView5).setBackgroundColor(arregloColores[elemento3])

    }

    private fun Temporizador(){
        // The timer runs for 20000 ms with a tick every 1000 ms, and each tick shows whole seconds
        // left, so 19500 ms shows 19.
        timer = object: CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.TemporizadorView).text =
                    String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000L)
            }

            override fun onFinish() {
                // When time runs out the activity closes directly, without the record dialog.
                finish()
            }
        }.start()
    }
}
