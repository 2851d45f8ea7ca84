// Stand-in for the Facebook SDK core (com.facebook: FacebookSdk, AccessToken, Profile,
// CallbackManager, FacebookCallback, FacebookException, GraphRequest, GraphResponse). Nothing
// reaches Facebook: a login (see com.facebook.login.LoginManager) signs in as a local test account,
// sets the current AccessToken and Profile, and a Graph "me" request answers from that account.
package com.facebook

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginManager
import org.json.JSONObject

object FacebookSdk {
    private var appContext: Context? = null

    @JvmStatic
    fun sdkInitialize(context: Context?) {
        context?.let { appContext = it.applicationContext }
    }

    /** Nothing more to start here. */
    @JvmStatic
    fun fullyInitialize() {}

    @JvmStatic
    fun getApplicationContext(): Context = checkNotNull(appContext) { "FacebookSdk.sdkInitialize was not called" }
}

open class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Login results go straight from the LoginButton to its callback here, so no activity result is Facebook's. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}

class AccessToken(val token: String, val userId: String, permissions: Collection<String>) {
    @get:JvmName("permissions")
    val permissions: Set<String> = permissions.toSet()

    fun getPermissions() = permissions

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}

class Profile(
    @get:JvmName("id") val id: String,
    @get:JvmName("firstName") val firstName: String?,
    @get:JvmName("lastName") val lastName: String?
) {
    fun getId() = id
    fun getFirstName() = firstName
    fun getLastName() = lastName

    /** The local test account has no picture. */
    fun getProfilePictureUri(width: Int, height: Int): Uri = Uri.EMPTY

    companion object {
        private var current: Profile? = null

        /** Throws when nobody is logged in, where the SDK would hand back null. */
        @JvmStatic
        fun getCurrentProfile(): Profile = current!!

        @JvmStatic
        fun setCurrentProfile(profile: Profile?) {
            current = profile
        }
    }
}

class GraphResponse(val jsonObject: JSONObject)

/** executeAsync answers on the main thread with the requested "fields" of the logged-in account. */
class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {
    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject, response: GraphResponse)
    }

    var parameters = Bundle()

    fun executeAsync() {
        val account = LoginManager.getInstance().testAccount
        val fields = parameters.getString("fields")?.split(",")?.map { it.trim() } ?: account.keys().asSequence().toList()
        val answer = JSONObject()
        if (accessToken != null && accessToken.userId == account.getString("id")) for (f in fields) account.opt(f)?.let { answer.put(f, it) }
        Handler(Looper.getMainLooper()).post { callback.onCompleted(answer, GraphResponse(answer)) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
