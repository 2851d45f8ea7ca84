// Stand-in for the Facebook SDK LoginButton (com.facebook.login.widget): a Button; a click logs in
// through LoginManager with the read permissions given and hands the LoginResult to the registered
// callback on the next UI-thread turn.
package com.facebook.login.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    private var permissions: List<String> = emptyList()
    private var callback: FacebookCallback<LoginResult>? = null

    fun setReadPermissions(vararg permissions: String) {
        this.permissions = permissions.toList()
    }

    fun setReadPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    /** Results go straight to the callback, so the fragment is not needed. */
    fun setFragment(fragment: Fragment) {}

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    override fun performClick(): Boolean {
        val result = LoginManager.getInstance().logIn(permissions)
        Handler(Looper.getMainLooper()).post { callback?.onSuccess(result) }
        return super.performClick()
    }
}
