/*
 * Shows the game menu, wires each card to launch a game activity, and keeps the player's coin
 * total on screen. onCreate loads a banner and an interstitial ad, forwards the code extra from
 * its intent into setup, then starts the live score listener in LeerDatos. That listener stays
 * attached until onDestroy runs the removal stored in stopReading.
 */
package com.soldenix.extracash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Random

class PlayGamesActivity : AppCompatActivity() {
    lateinit var mAdView : AdView
    private lateinit var mInterstitialAd: InterstitialAd
    val auth : FirebaseAuth = FirebaseAuth.getInstance()
    var score : Int = 0
    /**
     * Starts as a no-op so onDestroy can call it even if LeerDatos never ran; LeerDatos replaces
     * it with removal of its database listener.
     */
    private var stopReading = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_games)

        var adView = AdView(this)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"

        MobileAds.initialize(this) {}
        mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Prepare the Interstitial Ad Behavior
        mInterstitialAd = InterstitialAd(this)

        // Insert the Ad Unit ID
        mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        // Loading starts here so the interstitial can be ready by the time the Guess the Number
        // card is tapped.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // Get Bundle Data
        val bundle = intent.extras
        val code = bundle?.getString("code")

        // If the intent has no code extra, code.toString() turns the null into the text "null",
        // which setup then forwards to the games.
        setup(code.toString())
        LeerDatos()


    }

    override fun onDestroy() {
        super.onDestroy()
        stopReading()
    }

    private fun setup(code: String) {

        val MathSpeedButton: CardView = findViewById(R.id.MathSpeed)
        MathSpeedButton.setOnClickListener {

            val random = Random()
            // nextInt(n) + k gives k to n+k-1, so num1 is 3 to 12, num2 2 to 10, num3 4 to 11,
            // numAleat 1 or 2 and positionButtons 1 to 6; all are sent as strings.
            val num1 = random.nextInt(10) + 3
            val num2 = random.nextInt(9) + 2
            val num3 = random.nextInt(8) + 4
            val numAleat = random.nextInt(2) + 1
            val positionButtons = random.nextInt(6) + 1

            val gameIntent =
                Intent(this@PlayGamesActivity, MathSpeedActivity::class.java)
            gameIntent.putExtra("num1", num1.toString())
            gameIntent.putExtra("num2", num2.toString())
            gameIntent.putExtra("num3", num3.toString())
            gameIntent.putExtra("numAleat", numAleat.toString())
            gameIntent.putExtra("positionButtons", positionButtons.toString())
            gameIntent.putExtra("startTemporizador", 1.toString())
            gameIntent.putExtra("code", code)
            startActivity(gameIntent)
        }

        val WordColorButton: CardView = findViewById(R.id.WCGame)
        WordColorButton.setOnClickListener {

            // Show Activity
            val gameIntent = Intent(this@PlayGamesActivity, WordColorActivity::class.java)
            gameIntent.putExtra("code", code)
            startActivity(gameIntent)

        }

        val GuessTheNumberButton: CardView = findViewById(R.id.GuessTheNumber)
        GuessTheNumberButton.setOnClickListener {

            // The ad is shown only if it has finished loading, and the game starts either way, so
            // a tap never waits on the ad.
            if(mInterstitialAd.isLoaded){
                mInterstitialAd.show()
            }

            // Show Activity
            val gameIntent = Intent(this@PlayGamesActivity, GuessNumberActivity::class.java)

            startActivity(gameIntent)
        }
    }

    private fun LeerDatos(){

        val database = FirebaseDatabase.getInstance()
        // auth.uid is null when no user is signed in, and toString() then makes the path
        // users/null.
        val ref = database.getReference().child("users").child(auth.uid.toString())

        val listener = ref.addValueEventListener(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                // Each change to the user's node re-reads the whole map; a missing node gives a
                // null value and the cast throws, while a missing score key shows as "null".
                val values = p0.value as Map<*,*>

                val score = values["score"].toString()

                val CoinsView1 = findViewById<TextView>(R.id.CoinsView1)

                CoinsView1.text = score

            }

            override fun onCancelled(p0: DatabaseError) {
            }

        })
        stopReading = { ref.removeEventListener(listener) }
    }
}
