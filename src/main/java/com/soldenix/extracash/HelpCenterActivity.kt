/*
 * Shows the code passed in the codeRef extra; with no extras or no such key, toString on null
 * makes it read "Your code: null".
 */
package com.soldenix.extracash

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HelpCenterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)

        // The user's code, to quote when asking for help
        val codeRef = intent.extras?.getString("codeRef").toString()
        findViewById<TextView>(R.id.CodeHelpView).text = "Your code: $codeRef"
    }
}
