// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin: GoogleSignIn,
// GoogleSignInOptions, GoogleSignInClient, GoogleSignInAccount). Nothing reaches Google: the sign-in
// intent already carries a local test account (TEST_ACCOUNT, with an id token made here for the
// requested server client id, when one is asked for); whatever answers the intent hands it back as
// the result, and getSignedInAccountFromIntent reads the account out of that result (a result
// without one, e.g. cancelled, gives an ApiException).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.requestsEmail
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestId() = this
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(
    val id: String?, val email: String?, val displayName: String?,
    @get:JvmName("givenName") val givenName: String?,
    @get:JvmName("familyName") val familyName: String?,
    val idToken: String?, val photoUrl: Uri?
) {
    fun getGivenName() = givenName
    fun getFamilyName() = familyName
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(ACCOUNT, Bundle().apply {
            val account = GoogleSignIn.TEST_ACCOUNT
            for (key in account.keySet()) if (key != "email" || options.requestsEmail) putString(key, account.getString(key))
            options.serverClientId?.let { putString("idToken", "local-id-token.$it.${UUID.randomUUID()}") }
        })
}

object GoogleSignIn {
    /** The local test account a sign-in gives; a run may change it. */
    @JvmField
    val TEST_ACCOUNT = Bundle().apply {
        putString("id", "100000000000000000001"); putString("email", "test.user@example.com")
        putString("givenName", "Test"); putString("familyName", "User"); putString("displayName", "Test User")
    }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val a = data?.getBundleExtra(ACCOUNT) ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        return Tasks.forResult(GoogleSignInAccount(a.getString("id"), a.getString("email"), a.getString("displayName"),
            a.getString("givenName"), a.getString("familyName"), a.getString("idToken"), null))
    }
}

private const val ACCOUNT = "googleSignInAccount"
