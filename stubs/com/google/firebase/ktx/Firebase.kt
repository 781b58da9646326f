// Stand-in for Firebase's Kotlin extensions' entry point (not served here).
package com.google.firebase.ktx

object Firebase
