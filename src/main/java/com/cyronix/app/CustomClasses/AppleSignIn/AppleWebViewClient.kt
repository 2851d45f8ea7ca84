package com.cyronix.app.CustomClasses.AppleSignIn

import android.app.Dialog
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment.OnboardingFragment

/**
 * Shows the Apple sign-in pages in the dialog and catches the redirect to
 * AppleConstants.REDIRECT_URI, whose query carries code, platform_id, email, first_name and
 * last_name. The dialog is then closed and the fragment logs the user in with them.
 */
class AppleWebViewClient(private val dialog: Dialog, private val fragment: OnboardingFragment) : WebViewClient() {

    init {
        done = false
    }

    // The one-argument form is the only one called before API 24; later APIs still route to it.
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!url.startsWith(AppleConstants.REDIRECT_URI)) {
            return false
        }
        val uri = Uri.parse(url)
        done = true
        dialog.dismiss()
        fragment.loginWithApple(
            uri.getQueryParameter("first_name") ?: "",
            uri.getQueryParameter("last_name") ?: "",
            uri.getQueryParameter("email") ?: "",
            uri.getQueryParameter("platform_id") ?: "",
            uri.getQueryParameter("code") ?: ""
        )
        return true
    }

    companion object {
        private var done = false

        /**
         * True once the redirect was caught, so the dialog was closed by the sign-in itself.
         */
        fun isDone(): Boolean = done
    }
}
