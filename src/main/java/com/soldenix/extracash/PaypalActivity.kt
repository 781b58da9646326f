/*
 * Shows the signed-in user's PayPal email and coin balance from the Firebase Realtime Database and
 * lets them request a withdrawal of 1, 3, 5, 10 or 20 USD. onCreate starts a value listener on the
 * user's node. Each time that node changes, the listener refreshes the views and rebinds the five
 * buttons with that snapshot's score and four withdrawal slots. A click checks the coin threshold,
 * marks the first free slot, shows a dialog and writes the new balance and slots back, which fires
 * the listener again. onDestroy removes the listener through the stored stopReading lambda.
 */
package com.soldenix.extracash

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Holds no withdrawal state of its own: score and slots live in the listener's closure and are
 * replaced on every database change.
 */
class PaypalActivity : AppCompatActivity() {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Starts as an empty lambda so onDestroy can always call it; LeeryGuardarDatos replaces it
     * with the listener removal.
     */
    private var stopReading = {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paypal)

        // A missing extra gives the text "null" here, because Kotlin's toString on a null value
        // returns that word.
        val codeRef = intent.extras?.getString("codeRef").toString()
        LeeryGuardarDatos(codeRef)

        val viewPaymentsButton = findViewById<Button>(R.id.ViewPaymentsButton)
        // Opens PaymentsActivity without passing any data.
        viewPaymentsButton.setOnClickListener {
            val intent = Intent(this, PaymentsActivity::class.java)
            startActivity(intent)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the database listener so it stops updating views after the activity is gone.
        stopReading()
    }

    /**
     * Registers a persistent value listener on the user's node, so the body of onDataChange runs
     * once at start and again after every change, including this screen's own writes.
     */
    private fun LeeryGuardarDatos(code: String){
        val database = FirebaseDatabase.getInstance()

        // The node key is the string form of the current user id, and UpdateDataUser builds the
        // same path.
        val userReference = database.reference.child("users").child(auth.uid.toString())
        val listener = userReference.addValueEventListener(object:ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Reads the whole user node as a map of its child keys.
                val user=dataSnapshot.value as Map<String, Any>
                val emailPaypal = user["email"].toString()
                var emailAccount= findViewById<TextView>(R.id.AccountPaypalView)
                emailAccount.text = "Paypal: $emailPaypal"
                // Shared by all buttons, so a taken slot stays taken for later clicks
                var retiro1 = user["retiro1"].toString()
                var retiro2 = user["retiro2"].toString()
                var retiro3 = user["retiro3"].toString()
                var retiro4 = user["retiro4"].toString()
                val coinsViewWithdraw = findViewById<TextView>(R.id.CoinsPaypalTextView)
                coinsViewWithdraw.text = user["score"].toString()
                // The balance is parsed back from the view's text, so the stored score must be a
                // plain integer string or number.
                var score = coinsViewWithdraw.text.toString().toInt()

                //Boton de paypal de $1 USD
                val paypalButton1 = findViewById<Button>(R.id.paypal1USDButton)
                paypalButton1.setOnClickListener {
                    // 30000 coins buy 1 USD. With a score of 100000 this passes, the first "No
                    // cobrado" slot becomes "Procesar Retiro 1USD" and 70000 is written back.
                    if(score >= 30000){ //Minimo a retirar para $1
                        // Slots are tried in order retiro1 to retiro4, so the lowest-numbered free
                        // slot is always taken first.
                        if(retiro1 == "No cobrado"){
                            retiro1 = "Procesar Retiro 1USD"
                        }
                        else if(retiro2 == "No cobrado"){
                            retiro2 = "Procesar Retiro 1USD"
                        }
                        else if(retiro3 == "No cobrado"){
                            retiro3 = "Procesar Retiro 1USD"
                        }
                        else if(retiro4 == "No cobrado"){
                            retiro4 = "Procesar Retiro 1USD"
                        }
                        else{
                            // All four slots are in use: the click ends with no dialog, no coin
                            // change and no database write.
                            return@setOnClickListener
                        }
                        val coinsWithdrawUpdate = score - 30000
                        coinsViewWithdraw.text = coinsWithdrawUpdate.toString()
                        ShowMsgProcess()
                        // The balance goes out as the view's text, so score is stored as a string.
                        // The write makes onDataChange run again, which rebinds every button with
                        // the new score and slots.
                        UpdateDataUser(coinsViewWithdraw.text.toString(), retiro1, retiro2, retiro3, retiro4)
                    }
                    else{
                        // Below the threshold, nothing is written and only the error dialog
                        // appears.
                        ShowDialogError()
                    }

                }
                //Boton de paypal de $3 USD
                val paypalButton3 = findViewById<Button>(R.id.paypal3USDButton)
                paypalButton3.setOnClickListener {
                    // Same flow as the 1 USD button at 88000 coins. For example, 100000 coins pass
                    // and leave 12000.
                    if(score >= 88000){ //Minimo a retirar para $3
                        if(retiro1 == "No cobrado"){
                            retiro1 = "Procesar Retiro 3USD"
                        }
                        else if(retiro2 == "No cobrado"){
                            retiro2 = "Procesar Retiro 3USD"
                        }
                        else if(retiro3 == "No cobrado"){
                            retiro3 = "Procesar Retiro 3USD"
                        }
                        else if(retiro4 == "No cobrado"){
                            retiro4 = "Procesar Retiro 3USD"
                        }
                        else{
                            return@setOnClickListener
                        }
                        val coinsWithdrawUpdate = score - 88000
                        coinsViewWithdraw.text = coinsWithdrawUpdate.toString()
                        ShowMsgProcess()
                        UpdateDataUser(coinsViewWithdraw.text.toString(), retiro1, retiro2, retiro3, retiro4)
                    }
                    else{
                        ShowDialogError()
                    }

                }
                //Boton de paypal de $5 USD
                val paypalButton5 = findViewById<Button>(R.id.paypal5USDButton)
                paypalButton5.setOnClickListener {
                    // The check is inclusive, so exactly 146000 coins pass and leave a balance of
                    // 0.
                    if(score >= 146000){ //Minimo a retirar para $5
                        if(retiro1 == "No cobrado"){
                            retiro1 = "Procesar Retiro 5USD"
                        }
                        else if(retiro2 == "No cobrado"){
                            retiro2 = "Procesar Retiro 5USD"
                        }
                        else if(retiro3 == "No cobrado"){
                            retiro3 = "Procesar Retiro 5USD"
                        }
                        else if(retiro4 == "No cobrado"){
                            retiro4 = "Procesar Retiro 5USD"
                        }
                        else{
                            return@setOnClickListener
                        }
                        val coinsWithdrawUpdate = score - 146000
                        coinsViewWithdraw.text = coinsWithdrawUpdate.toString()
                        ShowMsgProcess()
                        UpdateDataUser(coinsViewWithdraw.text.toString(), retiro1, retiro2, retiro3, retiro4)
                    }
                    else{
                        ShowDialogError()
                    }

                }
                //Boton de paypal de $10 USD
                val paypalButton10 = findViewById<Button>(R.id.paypal10USDButton)
                paypalButton10.setOnClickListener {
                    // 290000 coins for 10 USD. With 300000 the balance drops to 10000 and one slot
                    // gets "Procesar Retiro 10USD".
                    if(score >= 290000){ //Minimo a retirar para $10
                        if(retiro1 == "No cobrado"){
                            retiro1 = "Procesar Retiro 10USD"
                        }
                        else if(retiro2 == "No cobrado"){
                            retiro2 = "Procesar Retiro 10USD"
                        }
                        else if(retiro3 == "No cobrado"){
                            retiro3 = "Procesar Retiro 10USD"
                        }
                        else if(retiro4 == "No cobrado"){
                            retiro4 = "Procesar Retiro 10USD"
                        }
                        else{
                            return@setOnClickListener
                        }
                        val coinsWithdrawUpdate = score - 290000
                        coinsViewWithdraw.text = coinsWithdrawUpdate.toString()
                        ShowMsgProcess()
                        UpdateDataUser(coinsViewWithdraw.text.toString(), retiro1, retiro2, retiro3, retiro4)
                    }
                    else{
                        ShowDialogError()
                    }

                }
                //Boton de paypal de $20 USD
                val paypalButton20 = findViewById<Button>(R.id.paypal20USDButton)
                paypalButton20.setOnClickListener {
                    // 578000 coins for 20 USD, the largest amount. It follows the same slot and
                    // write steps as the other buttons.
                    if(score >= 578000){ //Minimo a retirar para $20
                        if(retiro1 == "No cobrado"){
                            retiro1 = "Procesar Retiro 20USD"
                        }
                        else if(retiro2 == "No cobrado"){
                            retiro2 = "Procesar Retiro 20USD"
                        }
                        else if(retiro3 == "No cobrado"){
                            retiro3 = "Procesar Retiro 20USD"
                        }
                        else if(retiro4 == "No cobrado"){
                            retiro4 = "Procesar Retiro 20USD"
                        }
                        else{
                            return@setOnClickListener
                        }
                        val coinsWithdrawUpdate = score - 578000
                        coinsViewWithdraw.text = coinsWithdrawUpdate.toString()
                        ShowMsgProcess()
                        UpdateDataUser(coinsViewWithdraw.text.toString(), retiro1, retiro2, retiro3, retiro4)
                    }
                    else{
                        ShowDialogError()
                    }

                }

            }

            // Read errors are ignored, so the views keep whatever the last snapshot put there.
            override fun onCancelled(p0: DatabaseError) {
            }
        })
        // The removal is stored only after the listener exists, so the lambda always holds the
        // registered listener instance.
        stopReading = { userReference.removeEventListener(listener) }
    }

    /**
     * Shows dialog_paypal with the layout's own text, which the error dialog overwrites.
     */
    private fun ShowMsgProcess(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_paypal, null)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.setView(dialogView).create()
        dialog.show()
        // The window exists only after show(), so the transparent background is set afterwards.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The dialog can't be dismissed by back or outside taps, so the Okay button is the only
        // way to close it.
        dialog.setCancelable(false)
        val buttonOkay = dialogView.findViewById<Button>(R.id.OkayButton)
        buttonOkay.setOnClickListener {
            dialog.dismiss()
        }

    }

    /**
     * Sends the new balance and all four slot values in one updateChildren call, so they change
     * together.
     */
    private fun UpdateDataUser(scoreUpdate: String, retiro1: String, retiro2: String, retiro3: String, retiro4: String){
        // Only these five keys are written, so other children such as email stay as they are.
        val userUpdate = mapOf<String, Any> (
            "score" to scoreUpdate,
            "retiro1" to retiro1,
            "retiro2" to retiro2,
            "retiro3" to retiro3,
            "retiro4" to retiro4
        )

        // Without a signed-in user the write is skipped, so a click only changes the on-screen
        // balance.
        if(auth.currentUser != null){
            val database = FirebaseDatabase.getInstance()
            val userReference = database.reference.child("users").child(auth.uid.toString())
            userReference.updateChildren(userUpdate)
        }

    }

    /**
     * A plain AlertDialog whose OK button has a null listener, so pressing it just closes the
     * dialog.
     */
    private fun ShowDialogSuccess(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("WHITDRAW")
        builder.setMessage("TU RETIRO SE HA RECIBIDO EXITOSAMENTE, EL PAGO TE LLEGARÁ DE 1 A 3 DÍAS HABILES")
        builder.setPositiveButton("OK", null)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Reuses the confirmation layout and replaces its text with the insufficient-coins message.
     */
    private fun ShowDialogError(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_paypal, null)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.setView(dialogView).create()
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        val textPaypal = dialogView.findViewById<TextView>(R.id.TextPaypal)
        // Set after the dialog is shown, which works because the view belongs to the
        // already-displayed dialog.
        textPaypal.text = "Insufficient coins, earn more coins to be able to withdraw"
        val buttonOkay = dialogView.findViewById<Button>(R.id.OkayButton)
        buttonOkay.setOnClickListener {
            dialog.dismiss()
        }
    }

}
