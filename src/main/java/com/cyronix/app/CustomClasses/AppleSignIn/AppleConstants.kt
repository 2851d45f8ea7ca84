package com.cyronix.app.CustomClasses.AppleSignIn

import com.torvirel.apis.APIsV2.API_URL_BASE

/**
 * Sign in with Apple goes through the API host: AUTHURL shows the sign-in page, which sends the
 * browser on to REDIRECT_URI with the signed-in user in its query.
 */
object AppleConstants {
    val AUTHURL = "$API_URL_BASE/auth/apple"
    val REDIRECT_URI = "$API_URL_BASE/apple/redirect"
    const val CLIENT_ID = "com.cyronix.app"
    const val SCOPE = "name%20email"
}
