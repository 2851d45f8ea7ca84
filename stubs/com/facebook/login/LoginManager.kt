// Stand-in for the Facebook SDK login (com.facebook.login: LoginManager, LoginResult): logging in
// signs in as the local test account (testAccount, fields as Graph's "me" gives them; a run may
// replace it) with a freshly made token; logOut() forgets the token and profile.
package com.facebook.login

import com.facebook.AccessToken
import com.facebook.Profile
import org.json.JSONObject
import java.util.UUID

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    var testAccount: JSONObject = JSONObject()
        .put("id", "100000000000001").put("first_name", "Test").put("last_name", "User")
        .put("name", "Test User").put("email", "test.user@example.com")

    fun logIn(permissions: Collection<String>): LoginResult {
        val id = testAccount.getString("id")
        val token = AccessToken(UUID.randomUUID().toString(), id, permissions)
        AccessToken.setCurrentAccessToken(token)
        Profile.setCurrentProfile(Profile(id, testAccount.optString("first_name"), testAccount.optString("last_name")))
        return LoginResult(token)
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
        Profile.setCurrentProfile(null)
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
