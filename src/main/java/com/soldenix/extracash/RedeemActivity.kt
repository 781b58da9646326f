/*
 * Lets a player copy their own referral code and redeem someone else's once for a bonus. onCreate
 * shows the code and points passed in the intent, then LeerDatos keeps a live listener on the
 * player's node that refreshes the score and rebinds the redeem button. A redeem tap runs
 * LeerCodeyValidar, which looks the code up among all users; on a match UpdateUser credits this
 * player and marks the bonus used, ExtraBonus reads the code owner's score, and ShowMsgCorrect
 * credits the owner once its dialog is confirmed, then closes the screen.
 */
package com.soldenix.extracash

import android.content.ClipData
import android.content.ClipboardManager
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.util.LinkedHashMap

class RedeemActivity : AppCompatActivity() {
    val auth : FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * No-op until LeerDatos stores the removal of its listener; onDestroy calls it so the listener
     * stops firing after the screen is gone.
     */
    private var stopReading = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)

        // Get Bundle Data
        val bundle = intent.extras
        // PlayerPoints is the score text handed over by the caller; it later becomes the base of
        // the +1000 credit, rather than the score read from the database.
        val PlayerPoints = bundle?.getString("PointTextView")
        val CodeReferView = bundle?.getString("CodeReferView")

        //Show Player Code
        val CodeView = findViewById<TextView>(R.id.CodeView)
        CodeView.text = CodeReferView.toString()

        // Code of Validation
        LeerDatos(PlayerPoints ?: "")

        // Assign function to copy text
        val CopyTextButton = findViewById<Button>(R.id.CopyTextButton)

        CopyTextButton.setOnClickListener{

            val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            var clip= ClipData.newPlainText("text", CodeView.text.toString())
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this,"Code copied to clipboard", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        stopReading()
    }

    //Read Database of the User and Takes the Score, Bonus, Retiro, email
    private fun LeerDatos(PlayerPoints : String){

        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference().child("users").child(auth.uid.toString())

        val listener = ref.addValueEventListener(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                // The cast requires the node to exist as an object: a missing node yields null and
                // the cast throws. Missing keys become the text "null".
                val values = p0.value as Map<*,*>

                val bonus = values["bonus"].toString()
                val email = values["email"].toString()
                val score = values["score"].toString()
                val retiro = values["retiro"].toString()

                //Write the Player Point
                val ScoreTextView : TextView = findViewById(R.id.ScoreTextView)
                ScoreTextView.text = score

                //Verify the Code
                val SaveCodeButton = findViewById<Button>(R.id.CodeButton)
                // Runs on every data change, so each update replaces the click listener and its
                // captured bonus, email and retiro with the newest values; after a redeem writes
                // "Canjeado", the next tap reaches showAlertBonus.
                SaveCodeButton.setOnClickListener {
                    val PutCode = findViewById<EditText>(R.id.PutCode)
                    val codeReceive = PutCode.text.toString()

                    val ShowCode = findViewById<TextView>(R.id.CodeView)

                    // Checks run in order: entering one's own displayed code is refused first,
                    // then an already used bonus, and only then is the code looked up.
                    if(codeReceive != ShowCode.text){

                        if(bonus == "Canjeado")
                        {
                            // Show Pop of "The Bonus Only can use once"
                            showAlertBonus()
                        }

                        else {
                            // Code of Validation
                            LeerCodeyValidar(codeReceive, PlayerPoints, email, retiro)

                        }
                    }
                    else{
                        // Show Pop of "You Can't Use your same code"
                        showAlertCodeEqual()
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })
        stopReading = { ref.removeEventListener(listener) }
    }

    //Read Database of Users and Take the Code(If exist)
    internal fun LeerCodeyValidar (codeReceive : String, PlayerPoints: String, email : String, retiro : String){

        //Connect Database
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference().child("users")

        // Matches users whose codeRefer child equals the entered text exactly; exists() is true
        // when at least one user matches, and one read is enough.
        val codeQuery :Query = ref.orderByChild("codeRefer").equalTo(codeReceive)

        codeQuery.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                // Verify if the Code Exist
                when{

                    p0.exists() -> {      // Exist

                        // Point + 1000
                        val Point = PlayerPoints.toInt()
                        val Score : TextView = findViewById(R.id.ScoreTextView)
                        Score.text = (Point + 1000).toString()

                        // Update User Data in Database
                        UpdateUser(Score.text.toString(), "Canjeado")

                        //Extract the other User ID Number from the code
                        val IDUser = codeReceive.substring(4,32)

                        // Extra Points
                        ExtraBonus(IDUser)

                    }

                    // This branch is the plain complement of the first, so exactly one runs; an
                    // empty result shows the invalid-code alert.
                    !p0.exists() -> {     // Does not Exist
                        // Show Pop of "Invalid Code"
                        showAlertCodeError()
                    }

                }
            }
            override fun onCancelled(p0: DatabaseError) {
            }
        })

    }

    private fun ExtraBonus (IDUser : String){

        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference().child("users").child(IDUser)

        ref.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                // Only score is used; for an owner with score "400" the dialog later writes
                // "1400". A missing node makes the cast throw, and a non-numeric score makes toInt
                // throw.
                val values = p0.value as Map<*,*>

                val email = values["email"].toString()
                val score = values["score"].toString()
                val bonus = values["bonus"].toString()
                val retiro = values["retiro"].toString()

                // Points of the other user without the bonus
                val Point = score.toInt()

                // Show the Pop Up for the other user's bonus
                ShowMsgCorrect(Point, IDUser)
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })

    }

    private fun ShowMsgCorrect(scoreSinBonusInt: Int, idOtherUser: String){
        //Inflate pop up
        val view = LayoutInflater.from(this).inflate(R.layout.redeem_sucess, null)

        // Show Pop Up
        val builder = AlertDialog.Builder(this)
            .setView(view)
        val alertDialog = builder.create()
        alertDialog.show()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable, so the dialog closes only through the confirm button, which is where the
        // owner's credit is written.
        alertDialog.setCancelable(false)

        // Listener
        val confirmbutton = view.findViewById<Button>(R.id.ConfirmButton)
        confirmbutton.setOnClickListener {

            // Update in other user
            UpdateOtherUser((scoreSinBonusInt + 1000).toString(), idOtherUser)

            // close pop
            alertDialog.dismiss()

            // finish() closes the redeem screen, and its onDestroy then detaches the player
            // listener.
            finish()

        }

    }

    // Update Database User
    private fun UpdateOtherUser(scoreUpdate : String, idOtherUser : String){

        // updateChildren changes only the score child and leaves the owner's other fields as they
        // are.
        var map: MutableMap<String, Any> =LinkedHashMap()
        map["score"] = scoreUpdate

        // The write happens only while a user is signed in; otherwise it is skipped without
        // notice.
        if(auth.currentUser != null){
            var db : FirebaseDatabase = FirebaseDatabase.getInstance()
            var ref: DatabaseReference = db.reference.child("users").child(idOtherUser)
            ref.updateChildren(map)
        }

    }

    // Update Database with Redeem
    private fun UpdateUser(scoreUpdate : String, bonusUpdate : String){

        // Both keys go in one updateChildren call, so score and bonus are written together and
        // other children of the player's node stay untouched.
        val map: MutableMap<String, Any> =LinkedHashMap()
        map["score"] = scoreUpdate
        map["bonus"] = bonusUpdate

        if(auth.currentUser != null){
            val db : FirebaseDatabase = FirebaseDatabase.getInstance()
            val ref: DatabaseReference = db.reference.child("users").child(auth.uid.toString())
            ref.updateChildren(map)
        }

    }

    /**Show Alert Functions*/

    private fun showAlertCodeError(){

        // Each alert has a single OK button with a null listener, which just dismisses it.
        val builder = AlertDialog.Builder(this)

        builder.setTitle("BONUS")
        builder.setMessage("INVALID CODE")
        builder.setPositiveButton("OK", null)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    internal fun showAlertCodeEqual(){

        val builder = AlertDialog.Builder(this)

        builder.setTitle("BONUS")
        builder.setMessage("YOU CAN'T USE YOUR SAME CODE")
        builder.setPositiveButton("OK", null)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    internal fun showAlertBonus(){

        val builder = AlertDialog.Builder(this)

        builder.setTitle("BONUS")
        builder.setMessage("ONLY CAN USE ONE CODE")
        builder.setPositiveButton("OK", null)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

}
