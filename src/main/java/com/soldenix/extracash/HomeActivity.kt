/*
 * Home screen that takes the email and provider passed in the launching intent, shows the email,
 * saves both in shared preferences and makes sure a user record exists in the Realtime Database
 * under users/<uid>. setup wires the buttons and calls CheckUserBaseData, which searches users by
 * email. If a match is found, readData keeps the points and referral code views in step with the
 * record. If not, SaveUser writes a new record with default values. Navigation buttons forward the
 * displayed referral code to other activities as extras.
 */
package com.soldenix.extracash

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity() {

    // Assigned in onCreate before setup runs, because SaveUser writes through it.
    private lateinit var rootReference:DatabaseReference
    val auth= FirebaseAuth.getInstance()

    var counter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        //Instancia de la firebase
        rootReference=Firebase.database.reference



        //Setup

        val bundle=intent.extras
        val email=bundle?.getString("email")
        val provider=bundle?.getString("provider")

        // Absent extras fall back to empty text, so setup always receives non-null strings.
        setup(email ?: "", provider ?: "")

//guardado de datos

        val prefs = getSharedPreferences(getString(R.string.prefs_file),Context.MODE_PRIVATE).edit()
        prefs.putString("email",email)
        prefs.putString("provider",provider)
        prefs.apply()


    }
    private fun readData() {
        val database = FirebaseDatabase.getInstance()

        val userReference = database.reference.child("users").child( "${auth.uid}")
        // This listener stays attached, so every later change to the record refreshes the points
        // and code views.
        userReference.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The record is read as a map of field names, and score is shown through toString.
                val map = snapshot.value as  Map<String,Any>
                PointTextView.setText(map["score"].toString())


                val adsWatched = map["bonus"].toString()

                // The referral code is the fixed prefix plus the uid, the same form
                // CheckUserBaseData writes for new users.
                CodeReferView.setText("AxVp${auth.uid}")


            }

            override fun onCancelled(error: DatabaseError) {
            }
        })

    }



    // Builds a User from eight strings and writes it whole at users/<uid>, replacing any value
    // already there. Nothing is written when no user is signed in.
    private fun SaveUser(
        email: String, score: String, codeRefer: String, bonus: String, retiro1: String,
        retiro2: String, retiro3: String, retiro4: String) {

        val user = User( email,  score,  codeRefer,  bonus, retiro1,
            retiro2,  retiro3,  retiro4)

        if (auth.currentUser != null)
        {
            rootReference.child("users").child("${auth.uid}").setValue(user)

        }
    }

    private fun setup(email: String, provider: String) {
        title = "Inicio"
        emailTextView.text = email

        // Reads the email back from the view, so the lookup uses exactly the text shown.
        CheckUserBaseData(emailTextView.getText().toString())



        // Clears the stored email and provider, signs out, then leaves this screen via
        // onBackPressed.
        logOutButton.setOnClickListener {
            //Borrado de datos
            val prefs = getSharedPreferences(getString(R.string.prefs_file),Context.MODE_PRIVATE).edit()
            prefs.clear()
            prefs.apply()

            FirebaseAuth.getInstance().signOut()
            onBackPressed()

        }

        // Each navigation button sends the current text of CodeReferView under its own extra key,
        // and Redeem also sends the points text. Both reflect whatever the database listeners have
        // filled in so far.
        RedeemActivityButton.setOnClickListener {
            val redeemIntent : Intent = Intent(this, RedeemActivity::class.java)
            redeemIntent.putExtra("PointTextView",PointTextView.text.toString())
            redeemIntent.putExtra("CodeReferView",CodeReferView.text.toString())
            startActivity(redeemIntent)

        }

        PlayGamesButton.setOnClickListener {
            val playGamesIntent : Intent = Intent(this, PlayGamesActivity::class.java)
            playGamesIntent.putExtra("code",CodeReferView.text.toString())
            startActivity(playGamesIntent)

        }

        SpinWheelActivityButton.setOnClickListener {

            val spinWheelIntent : Intent = Intent(this, SpinWheelActivity::class.java)
            spinWheelIntent.putExtra("codeReferido",CodeReferView.text.toString())
            startActivity(spinWheelIntent)

        }

        PaypalButton.setOnClickListener {
            val paypalIntent : Intent = Intent(this, PaypalActivity::class.java)
            paypalIntent.putExtra("codeRef",CodeReferView.text.toString())
            startActivity(paypalIntent)

        }
        HelpCenterButton.setOnClickListener {
            val helpCenterIntent : Intent = Intent(this, HelpCenterActivity::class.java)
            helpCenterIntent.putExtra("codeRef",CodeReferView.text.toString())
            startActivity(helpCenterIntent)
        }




    }



    // Queries users whose email child equals emailtemp. If a match exists, it hands off to
    // readData. Otherwise it writes a default record: score "0", bonus "No Canjeado" and all four
    // withdrawals "No cobrado".
    private fun CheckUserBaseData(emailtemp: String) {
        val database = FirebaseDatabase.getInstance()

        val userQuery = database.reference.child("users").orderByChild("email").equalTo(emailtemp)
        userQuery.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // Detaching first makes this query answer only once. Without it, every later
                    // change to a matching record would call readData again and attach another
                    // listener.
                    userQuery.removeEventListener(this)
                    readData()


                }else{
                    // Set before SaveUser, because the code passed to it is read back from this
                    // view.
                    CodeReferView.text = ("AxVp${auth.uid}")
                    SaveUser(emailTextView.getText().toString() ,"0",CodeReferView.text.toString(),"No Canjeado",
                        "No cobrado","No cobrado", "No cobrado","No cobrado")

                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })

    }

}
