/*
 * Robolectric tests for the games opened from PlayGamesActivity and for the spin wheel. Each test
 * clicks through from a fresh sign-up, plays right and wrong moves, and checks both the shown
 * coins and the score in the user's database record. Timers such as the game time limit and the
 * spinning wheel only advance when a test moves the main looper clock with idle. Random choices
 * are read from the activities' own fields or parsed from the question text, so a test can always
 * pick the right or a wrong answer.
 */
package com.soldenix.extracash

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GamesTest {

    /**
     * Signs up a new user and follows Home's Play Games click, returning the screen it opens.
     */
    private fun playGames(email: String): PlayGamesActivity {
        signUp(email).click(R.id.PlayGamesButton)
        return follow(PlayGamesActivity::class.java)
    }

    @Test
    fun playGamesShowsCoinsAndBannerAndOpensEachGame() {
        val games = playGames("games@test.com")
        val code = "AxVp${uid()}"

        assertEquals("0", games.text(R.id.CoinsView1))
        // isShown is true only when the banner and all its ancestors are visible in an attached
        // window.
        assertTrue(games.findViewById<AdView>(R.id.adView).isShown)
        games.click(R.id.MathSpeed)
        assertEquals(code, follow(MathSpeedActivity::class.java).intent.getStringExtra("code"))
        games.click(R.id.WCGame)
        assertEquals(code, follow(WordColorActivity::class.java).intent.getStringExtra("code"))
        games.click(R.id.GuessTheNumber)
        // Only checks that the guessing game starts and opens; its extras are not checked.
        follow(GuessNumberActivity::class.java)
    }

    private fun MathSpeedActivity.answerButtons() = listOf(R.id.button3, R.id.button5, R.id.button6).map { findViewById<Button>(it) }

    /**
     * Parses a question such as "3+4x2= ?" into 3, 4 and 2 and applies x before +, so the answer
     * is 3 + 4*2 = 11; the text must have exactly that shape.
     */
    private fun MathSpeedActivity.rightAnswer(): String {
        val (a, b, c) = text(R.id.QuestionView).removeSuffix("= ?").split('+', 'x').map { it.toInt() }
        return (a + b * c).toString()
    }

    @Test
    fun mathSpeedRightAnswersAddFourCoinsEach() {
        playGames("math@test.com").click(R.id.MathSpeed)
        val game = follow(MathSpeedActivity::class.java)

        // Two right answers in a row must show 4 and then 8, both on screen and in the record.
        for (coins in listOf("4", "8")) {
            // single fails unless exactly one button shows the right answer.
            game.answerButtons().single { it.text == game.rightAnswer() }.performClick()
            // Runs the work the click left queued before the checks.
            idle()
            assertEquals(coins, game.text(R.id.scoreTextView))
            assertEquals(coins, record()["score"])
        }
    }

    @Test
    fun mathSpeedWrongAnswerShowsTheDialogThatClosesTheGame() {
        playGames("mathwrong@test.com").click(R.id.MathSpeed)
        val game = follow(MathSpeedActivity::class.java)

        // Picks any button whose text is not the right answer.
        game.answerButtons().first { it.text != game.rightAnswer() }.performClick()
        idle()
        // The dialog's Back button must finish the game, and the score stays 0.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.BackButton).performClick()
        assertTrue(game.isFinishing)
        assertEquals("0", record()["score"])
    }

    @Test
    fun gamesCloseAfterTwentySeconds() {
        val games = playGames("timer@test.com")
        games.click(R.id.MathSpeed)
        val math = follow(MathSpeedActivity::class.java)
        games.click(R.id.WCGame)
        val words = follow(WordColorActivity::class.java)

        // After 19 seconds neither game may have finished, and after 2 more (21 in all) both must
        // have, so the limit lies between 19 and 21 seconds.
        idle(19)
        assertFalse(math.isFinishing || words.isFinishing)
        idle(2)
        assertTrue(math.isFinishing && words.isFinishing)
    }

    @Test
    fun wordColorRightAnswerAddsACoinAndWrongOneShowsTheRecord() {
        playGames("words@test.com").click(R.id.WCGame)
        val game = follow(WordColorActivity::class.java)
        val names = listOf("YELLOW", "BLUE", "RED", "GREEN")
        // A lambda, so it is evaluated again after the first answer draws new values; all entries
        // equal means Sibutton is the right answer.
        val matches = { game.arregloNumAleat.all { it == game.arregloNumAleat[0] } }
        // The shown word is names indexed by the first entry, e.g. 1 shows BLUE.
        assertEquals(names[game.arregloNumAleat[0]], game.text(R.id.textViewPalabra))

        game.click(if (matches()) R.id.Sibutton else R.id.Nobutton)
        assertEquals("1", game.text(R.id.CoinsColorView))
        assertEquals("Score: 1", game.text(R.id.ScoreGameColoresView))
        assertEquals("1", record()["score"])

        // The opposite button is now the wrong answer, which must show the dialog with the record
        // of 1.
        game.click(if (matches()) R.id.Nobutton else R.id.Sibutton)
        assertEquals("Your record was: 1", latestDialogText(R.id.IncorrectAnswerView))
    }

    @Test
    fun guessTheNumberPaysTenForTheRightNumberOnly() {
        playGames("guess@test.com").click(R.id.GuessTheNumber)
        val game = follow(GuessNumberActivity::class.java)

        // An empty guess only shows the toast, and the coins stay 0.
        game.click(R.id.GuessButton)
        assertEquals("Enter a number from 1 to 10", ShadowToast.getTextOfLatestToast())
        assertEquals("0", game.text(R.id.CoinsGuessView))

        game.type(R.id.GuessNumberEditText, game.numAleat.toString())
        game.click(R.id.GuessButton)
        assertEquals("10", game.text(R.id.CoinsGuessView))
        assertEquals("10", record()["score"])

        // numAleat is read again after the win drew a new number; numAleat % 10 + 1 always gives a
        // different number from 1 to 10, e.g. 10 gives 1 and 3 gives 4.
        val wrong = game.numAleat % 10 + 1
        game.type(R.id.GuessNumberEditText, wrong.toString())
        game.click(R.id.GuessButton)
        assertEquals("The number was ${game.numAleat}", latestDialogText(R.id.IncorrectAnswerView))
        // A wrong guess leaves the stored score at 10.
        assertEquals("10", record()["score"])
    }

    /**
     * Gives the new user the coins directly in the database, opens the wheel, presses Spin, and
     * then presses OK on the alert that follows.
     */
    private fun spin(email: String, coins: String): SpinWheelActivity {
        val home = signUp(email)
        users().child("${uid()}/score").setValue(coins)
        home.click(R.id.SpinWheelActivityButton)
        val wheel = follow(SpinWheelActivity::class.java)
        wheel.click(R.id.SpinButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the OK click alone, so the wheel is still turning
        return wheel
    }

    @Test
    fun spinTakesTwentyCoinsAndAddsTheSegmentsPrize() {
        val wheel = spin("spin@test.com", "100")
        // The button must stay disabled while the wheel turns.
        assertFalse(wheel.findViewById<Button>(R.id.SpinButton).isEnabled)

        // Six seconds must cover the whole spin and its result dialog.
        idle(6)
        val prize = Regex("Congratulations !! You won (\\d+) COINS").matchEntire(latestDialogText(R.id.textSpinView))!!
            .groupValues[1].toInt()
        assertTrue(prize in listOf(10, 5, 15, 20, 35, 1, 50, 1000))
        // A spin costs 20 of the 100 coins, so the total is 80 plus the prize, e.g. 80 + 35 = 115.
        assertEquals((80 + prize).toString(), wheel.text(R.id.CoinsTextView))
        assertEquals((80 + prize).toString(), record()["score"])
        assertTrue(wheel.findViewById<Button>(R.id.SpinButton).isEnabled)
    }

    @Test
    fun spinWithFewerThanTwentyCoinsShowsTheError() {
        val wheel = spin("poor@test.com", "19")

        // With 19 coins, OK leads to the refusal, and no coins are taken on screen or in the
        // record.
        assertEquals("You can't spin the roulette, you need at least 20 coins.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("19", wheel.text(R.id.CoinsTextView))
        assertEquals("19", record()["score"])
    }
}
