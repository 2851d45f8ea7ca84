/*
 * Signs a user in from email and password fields and offers a forgot-password dialog. loginUser
 * checks the input locally, animates the button and posts the credentials. On success it writes
 * the returned records into the Realm cache, reads back the first UserInfoDB row for analytics,
 * then requests session data and opens HomeActivity. The activity owns one Realm instance, opened
 * in onCreate, replaced during login and closed in onDestroy.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private var loginBtn : RoundButton? = null
    private var emailField : MaterialEditText? = null
    private var passwordField : MaterialEditText? = null
    private var forgotEmailEditText : MaterialEditText? = null

    /**
     * Opened in onCreate and replaced after a login writes to the cache; onDestroy closes it and
     * nulls it, so later safe calls do nothing.
     */
    private var realm : Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        this.realm = Realm.getDefaultInstance()
        // The unchecked casts throw if the layout lacks these ids; loginUser depends on these
        // fields being set, since it dereferences them with !!.
        this.emailField = findViewById<View>(R.id.emailTextField) as MaterialEditText
        this.passwordField = findViewById<View>(R.id.passwordTextField) as MaterialEditText
        this.loginBtn = findViewById<View>(R.id.loginUserBtn) as RoundButton
    }

    override fun onDestroy() {
        this.realm?.close()
        this.realm = null
        super.onDestroy()
    }

    /**
     * Input is rejected before any network call when either field is empty or the email fails the
     * platform pattern, e.g. "a@b" fails because the domain has no dot.
     */
    fun loginUser(view : View){
        if(emailField!!.text.toString().isEmpty() || passwordField!!.text.toString().isEmpty() ||
            !isEmailValid(emailField!!.text.toString())){
            createMessage(this, getString(R.string.oh_oh), getString(R.string.something_wrong_email_password))
            return
        }

        // Kept so the failure branch can reassign the button background after reverting the
        // animation.
        val btnBackUp = this.loginBtn

        this.loginBtn!!.startAnimation()

        // The password goes through Helper.md5 before being sent as hashedPassword; both result
        // branches wrap their UI and cache work in runOnUiThread.
        APICallsV2.Post.loginUser(
            email = emailField!!.text.toString(),
            hashedPassword = Helper.md5(this.passwordField!!.text.toString())){ success, errorCode, message, responses ->
            if(success){
                Log.i("[Cyronix]", "Login Successful")
                // A success with a null or empty response list goes no further: no cache write, no
                // navigation and no button reset.
                if(responses != null && responses.isNotEmpty()){
                    runOnUiThread {
                        // Every returned record is stored before the query below, which reads from
                        // the cache these writes fill.
                        for(response in responses){
                            RealmManager.Public.setObject(response)
                        }

                        Log.i("[Cyronix]", "Data saved to cache")

                        // The old instance is closed and a fresh default instance is opened before
                        // looking up the first UserInfoDB row; if there is none, user registration
                        // and login analytics are skipped.
                        this@LoginActivity.realm?.close()
                        this@LoginActivity.realm = Realm.getDefaultInstance()
                        val currentUser = this@LoginActivity.realm!!.where(UserInfoDB::class.java).findFirst()
                        if(currentUser != null){
                            FlurryFunctions.registerUser(this@LoginActivity, currentUser.userID.toString(), currentUser.firstName, currentUser.lastName, currentUser.userEmail)
                            // Identified events go out only when logging is enabled and the
                            // session is not a guest; id and email come from the stored
                            // credentials, not from the UserInfoDB row.
                            if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){
                                val currentUserCredentials = RealmManager.Get.UserPreferences.userCredentials
                                FlurryAgent.setUserId(currentUserCredentials.userID.toString())
                                FlurryFunctions.sendFlurryEventWithParams(
                                    this.applicationContext, "User Login",
                                    mapOf(
                                        Pair("User", currentUserCredentials.userID.toString()),
                                        Pair("Email", currentUserCredentials.userEmail)
                                    )
                                )

                                MixpanelAPI.getInstance(this.applicationContext, CyronixKeys.mixpanelKey)
                                    .track("User Login", JSONObject().apply {
                                        put("User", currentUserCredentials.userID.toString())
                                        put("Email", currentUserCredentials.userEmail)
                                    })
                            }
                        }

                        // Sent after every cached login, whether or not a user row was found.
                        FlurryFunctions.sendFlurryEvent(this@LoginActivity, "[Android] User Login")

                        // Whatever this call reports, the guest flag is cleared and HomeActivity
                        // is started; null responses leave currentSessionData unchanged.
                        APICallsV2.Post.curateMainDataDynamically {
                            _, _, _, responses ->
                            if(responses != null){
                                APIMemoryV2.currentSessionData = responses
                            }
                            TempMemory.isGuest = false

                            val homeActivityIntent = Intent(this, HomeActivity::class.java)
                            startActivity(homeActivityIntent)
                        }

                    }
                }

            } else {
                // The server message, if any, is shown, and the button returns to its idle state
                // so the user can retry.
                runOnUiThread {
                    if(message != null) {
                        createMessage(
                            this,
                            getString(R.string.watch_out),
                            message
                        )
                    }
                    this.loginBtn!!.revertAnimation()
                    this.loginBtn!!.background = btnBackUp!!.background
                }
            }
        }
    }

    /**
     * The whole string must match Android's built-in email pattern, not just a part of it.
     */
    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    //
    //  This function handles the user when they click on the forgot password button
    //
    fun onForgotPasswordClick(view : View){
        // Each call inflates a new dialog and rebinds forgotEmailEditText, which the OK handler
        // reads.
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val titleView = layoutInflater.inflate(R.layout.dialog_custom_title, null)
        val customTitle = titleView.findViewById<TextView>(R.id.customtitlebar)
        customTitle.text = getString(R.string.string_what_is_your_email)

        forgotEmailEditText = view.findViewById(R.id.forgotEmailTextView)
        val dialogBox = AlertDialog.Builder(this)
            .setCustomTitle(titleView)
            .setView(view)
            .setPositiveButton(getString(R.string.string_okay))
            { _, _ ->
                if(forgotEmailEditText!!.text!!.isBlank()){
                    // Whitespace-only input counts as blank, so no reset request is sent.
                    createMessage(this, getString(R.string.oh_oh), getString(R.string.string_no_email_provided))
                } else {
                    APICallsV2.Post.resetPassowrd(forgotEmailEditText!!.text.toString()){ success, _, message ->
                        this.runOnUiThread {
                            // Success, or a failure without text, shows the check-email
                            // instructions; only a failure that carries a message shows that
                            // message.
                            createMessage(this, getString(R.string.oh_oh), if (success || message.isNullOrEmpty()) getString(R.string.string_check_email_for_instructions) else message)
                        }
                    }
                }
            }
            .setNegativeButton(R.string.string_cancel){ _, _ ->

            }
            .create()

        dialogBox.show()
    }

    fun onBackArrowClick(view: View){
        onBackPressed()
    }

    /**
     * Goes back exactly like the back arrow.
     */
    fun goToLogin(view: View){
        onBackPressed()
    }
}
