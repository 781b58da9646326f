/*
 * Enumerates three provider kinds, BASIC, GOOGLE and FACEBOOK, as fixed constants.
 */
package com.soldenix.extracash

enum class ProviderType {
    BASIC,
    GOOGLE,
    FACEBOOK
}
