/*
 * Shows the state and amount of up to four withdrawal slots stored under the signed-in user's node
 * in Firebase Realtime Database. onCreate inflates the layout and then registers a value listener
 * on users/<uid>. Each time that node changes, the listener reads the strings retiro1 to retiro4,
 * decodes a state from each string's first eight characters and an amount code from a fixed
 * two-character window, and writes them into the matching Monto and Estado TextViews in a colour
 * chosen by state. The stopReading lambda is the only state shared between registration and
 * onDestroy, which calls it to detach the listener.
 */
package com.soldenix.extracash

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Has a single screen whose four rows, numbered 1 to 4, map one to one onto the database keys
 * retiro1 to retiro4.
 */
class PaymentsActivity : AppCompatActivity() {

    /**
     * Read only for its uid when the database path is built, so the user must already be signed in
     * before this activity starts.
     */
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Starts as a no-op so onDestroy can call it even if registration never ran. LeeryGuardarDatos
     * replaces it with a lambda that removes the listener it added.
     */
    private var stopReading = {}

    /**
     * setContentView runs before the listener is registered so that the TextViews looked up inside
     * onDataChange exist in the view hierarchy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        LeeryGuardarDatos()


    }

    /**
     * Detaches the database listener so that later changes to the user node no longer reach the
     * views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopReading()
    }


    /**
     * Registers one persistent listener rather than doing a single read, so the screen updates
     * while it is open whenever a slot changes on the server. Each callback re-renders all four
     * slots from the full snapshot.
     */
    private fun LeeryGuardarDatos() {


        // If uid is null, toString() yields "null" and the listener watches users/null.
        val userReference = FirebaseDatabase.getInstance().reference.child("users").child(auth.uid.toString())
        val listener = userReference.addValueEventListener(object :
            ValueEventListener {
            // Firebase delivers the current value once on attach and again after every change.
            // Nothing here clears a row, so a slot whose state or code is not recognised keeps
            // whatever text it showed before.
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // A node that has child keys comes back from DataSnapshot.value as a Map from
                // child name to value.
                val user = dataSnapshot.value as Map<String, Any>

                // A missing key gives null, and toString() turns it into "null". That value then
                // fails every state comparison below, so the row is left untouched.
                var retiro1 = user["retiro1"].toString()
                var retiro2 = user["retiro2"].toString()
                var retiro3 = user["retiro3"].toString()
                var retiro4 = user["retiro4"].toString()

                // Eight characters are enough to tell "Procesar" apart from "Procesad", which is a
                // prefix of a longer word. A shorter value, such as "null", matches no state.
                var estado1 = retiro1.take(8)
                // Slots 2 to 4 use the same eight-character prefix rule as slot 1.
                var estado2 = retiro2.take(8)
                var estado3 = retiro3.take(8)
                var estado4 = retiro4.take(8)

                // The three state branches are exclusive. In each branch, the amount code is
                // matched against two groups that cannot overlap, so at most one assignment block
                // runs per slot.
                if(estado1 == "Procesar"){
                    // For "Procesar" the amount code is taken from indices 16 and 17 (end index 18
                    // is exclusive).
                    var dollarEstado1 = retiro1.substring(16, 18)

                    // In codes ending in U, only the first character is the amount. For example,
                    // "5U" becomes "5" and is shown as "$5", while the row reads Review in the
                    // yellow colour.
                    if(dollarEstado1 == "1U" || dollarEstado1 == "3U" || dollarEstado1 == "5U" ){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))
                    }
                    // Two-digit codes are shown whole, so "20" becomes "$20". Any other pair, such
                    // as "2U", matches neither group and leaves the row unchanged.
                    if(dollarEstado1 == "10" || dollarEstado1 == "20"){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }

                }
                else if(estado1 == "Procesad"){
                    // For "Procesad" the window sits one index later than in the "Procesar"
                    // branch, covering indices 17 and 18.
                    var dollarEstado1 = retiro1.substring(17, 19)

                    // Decodes the amount the same way as the "Procesar" branch, for example "3U"
                    // to "$3", but labels the row Approved in green.
                    if(dollarEstado1 == "1U" || dollarEstado1 == "3U" || dollarEstado1 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }
                    if(dollarEstado1 == "10" || dollarEstado1 == "20"){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }

                }
                else if(estado1 == "Rechazad"){
                    // Uses the same 17-to-19 window as "Procesad", so the two branches differ only
                    // in label and colour.
                    var dollarEstado1 = retiro1.substring(17, 19)

                    // For example, "1U" shows "$1" with the label Rejected in red.
                    if(dollarEstado1 == "1U" || dollarEstado1 == "3U" || dollarEstado1 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }
                    if(dollarEstado1 == "10" || dollarEstado1 == "20"){
                        findViewById<TextView>(R.id.MontoTextView1).text = "$" + dollarEstado1
                        findViewById<TextView>(R.id.EstadoTextView1).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView1).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }

                }

                // Slot 2 repeats slot 1's decoding with identical offsets and codes, but writes to
                // MontoTextView2 and EstadoTextView2. A change to the format must be applied to
                // all four copies.
                if(estado2 == "Procesar"){
                    var dollarEstado2 = retiro2.substring(16, 18)

                    if(dollarEstado2 == "1U" || dollarEstado2 == "3U" || dollarEstado2 == "5U" ){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }
                    if(dollarEstado2 == "10" || dollarEstado2 == "20"){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }

                }
                else if(estado2 == "Procesad"){
                    // As with slot 1, the amount for "Procesad" comes from indices 17 and 18.
                    var dollarEstado2 = retiro2.substring(17, 19)

                    if(dollarEstado2 == "1U" || dollarEstado2 == "3U" || dollarEstado2 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }
                    if(dollarEstado2 == "10" || dollarEstado2 == "20"){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }

                }
                else if(estado2 == "Rechazad"){
                    // The "Rechazad" branch of slot 2 reads the same window as its "Procesad"
                    // branch.
                    var dollarEstado2 = retiro2.substring(17, 19)

                    if(dollarEstado2 == "1U" || dollarEstado2 == "3U" || dollarEstado2 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }
                    if(dollarEstado2 == "10" || dollarEstado2 == "20"){
                        findViewById<TextView>(R.id.MontoTextView2).text = "$" + dollarEstado2
                        findViewById<TextView>(R.id.EstadoTextView2).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView2).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }

                }

                // Slot 3 follows the same decoding, writing to MontoTextView3 and EstadoTextView3.
                if(estado3 == "Procesar"){
                    var dollarEstado3 = retiro3.substring(16, 18)

                    if(dollarEstado3 == "1U" || dollarEstado3 == "3U" || dollarEstado3 == "5U" ){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }
                    if(dollarEstado3 == "10" || dollarEstado3 == "20"){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }

                }
                else if(estado3 == "Procesad"){
                    // Same one-index shift relative to the "Procesar" branch as in the other
                    // slots.
                    var dollarEstado3 = retiro3.substring(17, 19)

                    if(dollarEstado3 == "1U" || dollarEstado3 == "3U" || dollarEstado3 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }
                    if(dollarEstado3 == "10" || dollarEstado3 == "20"){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }

                }
                else if(estado3 == "Rechazad"){
                    // Rejected row for slot 3, read from indices 17 and 18.
                    var dollarEstado3 = retiro3.substring(17, 19)

                    if(dollarEstado3 == "1U" || dollarEstado3 == "3U" || dollarEstado3 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }
                    if(dollarEstado3 == "10" || dollarEstado3 == "20"){
                        findViewById<TextView>(R.id.MontoTextView3).text = "$" + dollarEstado3
                        findViewById<TextView>(R.id.EstadoTextView3).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView3).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }

                }

                // Slot 4 is the last of the fixed four. A retiro5 key, if present, is never read.
                if(estado4 == "Procesar"){
                    var dollarEstado4 = retiro4.substring(16, 18)

                    if(dollarEstado4 == "1U" || dollarEstado4 == "3U" || dollarEstado4 == "5U" ){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }
                    if(dollarEstado4 == "10" || dollarEstado4 == "20"){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Review"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorAmarillo))

                    }

                }
                else if(estado4 == "Procesad"){
                    // Approved row for slot 4, read from indices 17 and 18.
                    var dollarEstado4 = retiro4.substring(17, 19)

                    if(dollarEstado4 == "1U" || dollarEstado4 == "3U" || dollarEstado4 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }
                    if(dollarEstado4 == "10" || dollarEstado4 == "20"){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Approved"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorVerde))

                    }

                }
                else if(estado4 == "Rechazad"){
                    // Rejected row for slot 4, using the same window as its "Procesad" branch.
                    var dollarEstado4 = retiro4.substring(17, 19)

                    if(dollarEstado4 == "1U" || dollarEstado4 == "3U" || dollarEstado4 == "5U"){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4.substring(0, 1)
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }
                    if(dollarEstado4 == "10" || dollarEstado4 == "20"){
                        findViewById<TextView>(R.id.MontoTextView4).text = "$" + dollarEstado4
                        findViewById<TextView>(R.id.EstadoTextView4).text = "Rejected"
                        findViewById<TextView>(R.id.EstadoTextView4).setTextColor(ContextCompat.getColor(this@PaymentsActivity,R.color.colorRojo))
                    }

                }



            }

            // The body is empty, so if the read is cancelled the rows keep their last rendered
            // values and no message is shown.
            override fun onCancelled(error: DatabaseError) {
            }
        })
        // Assigned only after the listener is attached, so the lambda that onDestroy calls always
        // holds the reference to remove.
        stopReading = { userReference.removeEventListener(listener) }

    }




}
