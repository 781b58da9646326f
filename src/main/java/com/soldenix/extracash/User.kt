/*
 * Holds a user's database record as nullable strings defaulting to empty; IgnoreExtraProperties
 * makes Firebase skip fields that have no property here.
 */
package com.soldenix.extracash

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class User(
    var email: String? = "",
    var score: String? = "",
    var codeRefer: String? = "",
    var bonus : String?="",
    var retiro1 : String?="",
    var retiro2 : String?="",
    var retiro3 : String?="",
    var retiro4 : String?=""



    )
