/*
 * Robolectric tests for the money screens: redeeming referral codes, requesting Paypal withdrawals
 * and listing them on PaymentsActivity. Each test signs users up through the UI and then sets or
 * reads their database records directly with users() and record(), so it can give a user a balance
 * or a withdrawal status without playing. A user's code is "AxVp" followed by the uid. The slots
 * retiro1 to retiro4 hold status strings such as "No cobrado" or "Procesar Retiro 1USD".
 */
package com.soldenix.extracash

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    /**
     * Opens Redeem from Home's own intent, types the code and submits it; any alert is read
     * afterwards with alert().
     */
    private fun redeem(home: HomeActivity, code: String): RedeemActivity {
        home.click(R.id.RedeemActivityButton)
        val redeem = follow(RedeemActivity::class.java)
        redeem.type(R.id.PutCode, code)
        redeem.click(R.id.CodeButton)
        return redeem
    }

    /**
     * The message of the latest plain alert; it is a CharSequence, hence toString.
     */
    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun redeemingAFriendsCodeGivesBothAThousandCoinsOnce() {
        signUp("friend@test.com")
        val friend = uid()
        // signUp clears the saved session, so after the second sign-up the redeemer is the current
        // user and uid() returns the redeemer's id.
        val home = signUp("redeemer@test.com")

        home.click(R.id.RedeemActivityButton)
        val own = follow(RedeemActivity::class.java)
        assertEquals("AxVp${uid()}", own.text(R.id.CodeView))
        own.click(R.id.CopyTextButton)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("AxVp${uid()}", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copying must put the user's own code on the clipboard and show the toast.
        assertEquals("Code copied to clipboard", ShadowToast.getTextOfLatestToast())

        val redeem = redeem(home, "AxVp$friend")
        assertEquals("1000", redeem.text(R.id.ScoreTextView))
        assertEquals("1000", record()["score"])
        assertEquals("Canjeado", record()["bonus"])
        // getShownDialogs keeps every dialog shown during the test, and the one holding a
        // ConfirmButton is the confirmation.
        ShadowAlertDialog.getShownDialogs().first { it.findViewById<Button>(R.id.ConfirmButton) != null }
            .findViewById<Button>(R.id.ConfirmButton).performClick()
        idle()
        // After confirming, the friend's record must hold 1000 as well.
        assertEquals("1000", record(friend)["score"])
        // Exactly one confirmation must have appeared; the later database writes must not bring up
        // another.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { it.findViewById<Button>(R.id.ConfirmButton) != null })
        users().child("${uid()}/score").setValue("1500")
        users().child("$friend/score").setValue("1200")
        idle()
        // Score changes made in the database afterwards must not apply the bonus again: the
        // redeemer keeps 1500, not 2500.
        assertEquals("1500", record()["score"])

        redeem(home, "AxVp$friend")
        // Once a bonus is redeemed, any further code is refused.
        assertEquals("ONLY CAN USE ONE CODE", alert())
    }

    @Test
    fun ownAndUnknownCodesShowTheirAlerts() {
        val home = signUp("codes@test.com")

        redeem(home, "AxVp${uid()}")
        assertEquals("YOU CAN'T USE YOUR SAME CODE", alert())
        // An id with no record under users.
        redeem(home, "AxVpNoSuchUser000000000000000000")
        assertEquals("INVALID CODE", alert())
        // Neither refused code may mark the bonus as redeemed.
        assertEquals("No Canjeado", record()["bonus"])
    }

    @Test
    fun paypalWithdrawalsTakeTheNextFreeSlotAndTheirCoins() {
        val home = signUp("paypal@test.com")
        users().child("${uid()}/score").setValue("100000")
        home.click(R.id.PaypalButton)
        val paypal = follow(PaypalActivity::class.java)
        assertEquals("Paypal: paypal@test.com", paypal.text(R.id.AccountPaypalView))
        assertEquals("100000", paypal.text(R.id.CoinsPaypalTextView))

        paypal.click(R.id.paypal1USDButton)
        // Each 1 USD withdrawal costs 30000 coins, so 100000 becomes 70000 and then 40000.
        assertEquals("70000", paypal.text(R.id.CoinsPaypalTextView))
        paypal.click(R.id.paypal1USDButton)
        // The two requests fill retiro1 and retiro2 in that order, and retiro3 stays free.
        assertEquals(listOf("40000", "Procesar Retiro 1USD", "Procesar Retiro 1USD", "No cobrado"),
            listOf("score", "retiro1", "retiro2", "retiro3").map { record()[it] })

        paypal.click(R.id.paypal3USDButton)
        assertEquals("Insufficient coins, earn more coins to be able to withdraw", latestDialogText(R.id.TextPaypal))
        // The 3 USD request is refused at 40000 coins, so it costs more than that, and no coins
        // are taken.
        assertEquals("40000", record()["score"])

        users().child(uid()).updateChildren(mapOf("retiro3" to "Procesado Retiro 1USD", "retiro4" to "Rechazado Retiro 1USD"))
        idle()
        paypal.click(R.id.paypal1USDButton)
        // With retiro3 and retiro4 now holding other statuses all four slots are taken, so another
        // 1 USD request must take no coins.
        assertEquals("40000", record()["score"])

        paypal.click(R.id.ViewPaymentsButton)
        follow(PaymentsActivity::class.java)
    }

    @Test
    fun paymentsShowEachSlotsAmountAndStatusInItsColour() {
        val home = signUp("payments@test.com")
        users().child(uid()).updateChildren(mapOf("retiro1" to "Procesar Retiro 5USD",
            "retiro2" to "Procesado Retiro 10USD", "retiro3" to "Rechazado Retiro 1USD"))
        // Opened with a plain intent carrying no extras, so the screen must find the signed-in
        // user by itself.
        val payments = open(PaymentsActivity::class.java, android.content.Intent(home, PaymentsActivity::class.java))

        val slots = listOf(R.id.MontoTextView1 to R.id.EstadoTextView1, R.id.MontoTextView2 to R.id.EstadoTextView2,
            R.id.MontoTextView3 to R.id.EstadoTextView3, R.id.MontoTextView4 to R.id.EstadoTextView4)
        val shown = slots.map { (amount, state) -> "${payments.text(amount)} ${payments.text(state)}" }
        // Procesar shows as Review, Procesado as Approved, Rechazado as Rejected, and the
        // untouched slot as $0 No withdrawal.
        assertEquals(listOf("$5 Review", "$10 Approved", "$1 Rejected", "$0 No withdrawal"), shown)
        assertEquals(listOf(R.color.colorAmarillo, R.color.colorVerde, R.color.colorRojo).map { context.getColor(it) },
            slots.take(3).map { payments.findViewById<TextView>(it.second).currentTextColor })

        users().child("${uid()}/retiro4").setValue(null)
        idle()
        // Removing retiro4 in the database must not disturb the live screen; slot 1 still reads $5
        // Review.
        assertEquals("$5 Review", "${payments.text(R.id.MontoTextView1)} ${payments.text(R.id.EstadoTextView1)}")
    }
}
