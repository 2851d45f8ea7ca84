/*
 * Lets a person enter the app by opening the register or login screens, by Facebook login, by
 * Google sign-in or as a guest, and also offers a language picker and a hidden tap counter. Both
 * social paths follow the same chain: take name, email, id and token from the provider, show the
 * spinner, call APICallsV2.Post.loginUser, store each returned user-info object through
 * RealmManager, call curateMainDataDynamically, then on the UI thread hide the spinner, mark the
 * user as not a guest and open InterestsActivity for a new user or HomeActivity otherwise.
 * callbackManager must exist before setupFbBtn registers it, and onActivityResult hands every
 * result to it before checking for the Google request code. State is shared through the global
 * holders TempMemory, DeveloperOptions and APIMemoryV2 and through the Realm store.
 */
package com.cyronix.app.Acitivities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.cyronix.app.R
import com.cyronix.app.APIsV2.Deprecated.APIs.APIUrls
import com.cyronix.app.Adapters.DialogAdapters.AppLanguageAdapter
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.flurry.android.FlurryAgent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB

import io.realm.Realm

import java.util.Locale

import org.json.JSONObject

class OnboardingActivity : AppCompatActivity() {

    private var facebookBtn: LoginButton? = null
    private var loginBtn: Button? = null
    private var registerBtn: Button? = null
    private var languageBtn: Button? = null
    /**
     * Full-screen overlay made visible while a social login is in flight and hidden once it
     * succeeds or fails.
     */
    var spinnerLayer: RelativeLayout? = null
    private var gmailBtn: ImageButton? = null
    private var facebookImgBtn: ImageButton? = null
    private var textLayer: RelativeLayout? = null
    /**
     * Created in onCreate; setupFbBtn and onActivityResult both dereference it with !!, so neither
     * may run before onCreate.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult compares
     * against this same value to route the result to handleSignInResult.
     */
    var RC_SIGN_IN = 2019
    /**
     * Taps counted by loadDevAccount; onResume resets it to 0.
     */
    private var clickCount = 0

    /**
     * Set from intent extras in onCreate; when true only the login button stays, when
     * isHomeRegister is true only the register button stays.
     */
    private var isHomeLogin = false
    private var isHomeRegister = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        registerBtn = findViewById(R.id.registerBtn)
        facebookBtn = findViewById(R.id.socialRegisterBtn)
        facebookImgBtn = findViewById(R.id.facebookBtn)
        loginBtn = findViewById(R.id.loginBtn)
        languageBtn = findViewById(R.id.languageBtn)
        spinnerLayer = findViewById(R.id.spinnerLayer)
        gmailBtn = findViewById(R.id.gmailBtn)
        textLayer = findViewById(R.id.textLayer)

        // Each DeveloperOptions flag hides its provider button; the label layer above them goes
        // only when both are off.
        if(!DeveloperOptions.enableFacebook) {
            facebookImgBtn!!.visibility = View.GONE
        }
        if(!DeveloperOptions.enableGmail) {
            gmailBtn!!.visibility = View.GONE
        }
        if(!DeveloperOptions.enableFacebook && !DeveloperOptions.enableGmail) {
            textLayer!!.visibility = View.GONE
        }
        if(!DeveloperOptions.isMultiLingual) {
            languageBtn!!.visibility = View.GONE
        }

        // Analytics event sent once per creation of this screen.
        FlurryFunctions.sendFlurryEvent(this, "[Android] Onboarding")

        // The email permission is requested because the Graph request in setupFbBtn reads the
        // "email" field of the response.
        facebookBtn!!.setReadPermissions("email")
        // Must be created before setupFbBtn, which registers the LoginButton callback on this
        // manager.
        callbackManager = CallbackManager.Factory.create()

        setupFbBtn()


        if (DeveloperOptions.isMultiLingual) {
            val categories: MutableList<String> = ArrayList()
            categories.add("English")
            categories.add("Arabic")

            val dataAdapter = ArrayAdapter(this, R.layout.spinner_item, categories)

            dataAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)

            // The button label shows the name of the language currently stored in TempMemory, such
            // as "English" or "Arabic".
            languageBtn!!.text = TempMemory.chosenLanguage
        } else {
            languageBtn!!.visibility = View.GONE
        }

        // getBooleanExtra yields false when the extra is absent, so a plain launch shows both
        // buttons.
        try {
            isHomeLogin = this.intent.getBooleanExtra("isHomeLogin", false)
        }
        catch (ex: Exception) {
        }

        try {
            isHomeRegister = this.intent.getBooleanExtra("isHomeRegister", false)
        }
        catch (ex: Exception) {
        }

        // If both extras are true the login flag wins: only the register button is hidden.
        if(isHomeLogin) {
            registerBtn?.visibility  = View.GONE
        }
        else if( isHomeRegister) {
            loginBtn?.visibility  = View.GONE
        }
    }

    /**
     * Registers the Facebook LoginButton callback; the button's result reaches it through
     * callbackManager, which onActivityResult feeds.
     */
    private fun setupFbBtn() {

        facebookBtn!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // Names and id come from the cached Profile, while the email needs a separate Graph
            // "me" request whose callback carries the rest of the login.
            override fun onSuccess(loginResult: LoginResult) {

                // The catch below covers only the synchronous steps up to executeAsync; code in
                // the Graph callback runs later, outside this try.
                try {
                    Log.i("FacebookLogin", loginResult.accessToken.permissions.toString())
                    val profile = Profile.getCurrentProfile()

                    val firstName = profile.firstName.toString()
                    val lastName = profile.lastName.toString()
                    val id = profile.id.toString()
                    val profilePic = profile.getProfilePictureUri(512, 512).toString()


                    // The callback receives the JSON for the requested fields; getString throws a
                    // JSONException if "email" is missing from it.
                    val request = GraphRequest.newMeRequest(loginResult.accessToken) { `object`, response ->
                        Log.i("LoginActivity", `object`.toString())
                        val email = `object`.getString("email")

                        // Posted with runOnUiThread so the overlay is changed on the main thread
                        // whatever thread delivers the callback.
                        runOnUiThread {
                            spinnerLayer!!.visibility = View.VISIBLE
                        }

                        // Arguments are first name, last name, email, null, the Facebook id, the
                        // channel tag "fb" and the access token string; the callback receives
                        // success, an error, a message and the user-info list.
                        APICallsV2.Post.loginUser(
                            firstName,
                            lastName,
                            email,
                            null,
                            id,
                            "fb",
                            loginResult.accessToken.token
                        ) { loginSuccess, errorMessage, message, newUserInfoList ->

                            if (loginSuccess && newUserInfoList != null) {
                                // Every returned user-info object is written to Realm before the
                                // analytics block and the routing below read the stored
                                // credentials.
                                for (userInfoObject in newUserInfoList) {
                                    RealmManager.Public.setObject(userInfoObject)
                                }

                                if (DeveloperOptions.enableAnalyticsLogging) {
                                    // Only an explicit false passes; isGuest is not set to false
                                    // until later in this flow, so this check sees the value left
                                    // by an earlier session or login.
                                    if (TempMemory.isGuest == false) {
                                        val userCredentials =
                                            RealmManager.Get.UserPreferences.userCredentials
                                        FlurryAgent.setUserId(
                                            userCredentials.userID.toString()
                                        )
                                        val userInfo: Map<String, String?> = mapOf(
                                            "User" to userCredentials?.userID.toString(),
                                            "Email" to userCredentials?.userEmail,
                                            "Channel" to "Facebook"
                                        )
                                        FlurryFunctions.sendFlurryEventWithParams(
                                            applicationContext,
                                            "User login", userInfo
                                        )
                                        val mixpanel =
                                            MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                                        val props = JSONObject()
                                        props.put(
                                            "User",
                                            userCredentials.userID.toString()
                                        )
                                        props.put("Email", userCredentials.userEmail)
                                        props.put("Channel", "Facebook")
                                        mixpanel.track("User Login", props)
                                    }
                                }

                                // Fetches session data; the result is stored in APIMemoryV2 only
                                // on the returning-user branch below.
                                APICallsV2.Post.curateMainDataDynamically(
                                ) { success, error, message, sessionPickList ->
                                    runOnUiThread {
                                        // Reads the first UserInfoDB row of the default Realm;
                                        // when none exists, user registration with Flurry is
                                        // skipped but the login event is still sent.
                                        var user =
                                            Realm.getDefaultInstance()!!.where(UserInfoDB::class.java)
                                                .findFirst()
                                        if (user != null) {
                                            FlurryFunctions.registerUser(
                                                application.applicationContext,
                                                user!!.userID.toString(),
                                                user.firstName,
                                                user.lastName,
                                                user.userEmail
                                            )
                                        }
                                        FlurryFunctions.sendFlurryEvent(
                                            application.applicationContext, "[Android] User Social Login"
                                        )
                                        spinnerLayer!!.visibility = View.GONE
                                        // Set before routing so the next screen treats this as a
                                        // signed-in user.
                                        TempMemory.isGuest = false
                                        // "new" is 1 for a user this login has just created.
                                        val isUserNew: Boolean? =
                                            RealmManager.Get.UserPreferences.userCredentials.isUserNew == 1
                                        // With isUserNew stored as 1 the user goes to
                                        // InterestsActivity; with 0, or any other value, to
                                        // HomeActivity.
                                        if (isUserNew == true) {
                                            startActivity(
                                                Intent(
                                                    this@OnboardingActivity,
                                                    InterestsActivity::class.java
                                                )
                                            )
                                        } else {
                                            // A null pick list keeps whatever session data
                                            // APIMemoryV2 already held.
                                            sessionPickList?.let {
                                                APIMemoryV2.currentSessionData = it
                                            }
                                            startActivity(
                                                Intent(
                                                    this@OnboardingActivity,
                                                    HomeActivity::class.java
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                // A failed login or a null list only hides the spinner; no message
                                // is shown.
                                spinnerLayer!!.visibility = View.GONE
                            }
                        }
                    }
                    // The fields parameter limits the response to id, name and email; the callback
                    // reads only email.
                    val parameters = Bundle()
                    parameters.putString("fields", "id,name,email")
                    request.parameters = parameters
                    request.executeAsync()
                } catch (ex: Exception) {
                    createMessage(
                        this@OnboardingActivity,
                        getString(R.string.oh_oh),
                        getString(R.string.something_went_wrong)
                    )
                }
            }

            // Cancel and error leave the screen as it is, with no message.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
            }

        })
    }

    /**
     * Called from the layout with the tapped view. The ID token is requested for the web client id
     * because handleSignInResult sends it to the server as the login token.
     */
    fun socialRegisterViaGoogle(view: View) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestId()
            .requestEmail()
            .build()

        // Runs before sign-in starts, so it reports the credentials already stored from an earlier
        // login, not the account about to be chosen.
        if (DeveloperOptions.enableAnalyticsLogging) {
            if (TempMemory.isGuest == false) {
                val userCredentials = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(
                    userCredentials.userID.toString()
                )
                val userInfo: Map<String, String?> = mapOf(
                    "User" to userCredentials?.userID.toString(),
                    "Email" to userCredentials?.userEmail,
                    "Channel" to "Gmail"
                )
                FlurryFunctions.sendFlurryEventWithParams(
                    applicationContext,
                    "User login", userInfo
                )
                val mixpanel =
                    MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                val props = JSONObject()
                props.put("User", userCredentials.userID.toString())
                props.put("Email", userCredentials.userEmail)
                props.put("Channel", "Gmail")
                mixpanel.track("User Login", props)
            }
        }

        // The chosen account comes back in onActivityResult under RC_SIGN_IN.
        val signInIntent: Intent = GoogleSignIn.getClient(this, gso).signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A separate image button forwards its tap to the LoginButton so the callback registered in
     * setupFbBtn handles the login.
     */
    fun socialRegister(view: View) {
        facebookBtn!!.performClick()
    }

    fun onGuestLoginClick(view: View) {
        // Marked as a guest before the request so the state holds while it runs.
        TempMemory.isGuest = true
        val btnBackup = findViewById<RoundButton>(R.id.guestLoginBtn)
        // The round button shows its progress animation until one of the revertAnimation calls
        // below.
        findViewById<RoundButton>(R.id.guestLoginBtn).startAnimation()
        // Called without credentials; returned user-info objects are stored even when loginSuccess
        // is false.
        APICallsV2.Post.loginUser { loginSuccess, errorMessage, message, newUserInfoList ->

            newUserInfoList?.let {
                for (userInfoObject in it) {
                    RealmManager.Public.setObject(userInfoObject)
                }
            }

            // Only a successful login fetches session data and opens HomeActivity; a failure just
            // restores the button.
            if (loginSuccess) {
                APICallsV2.Post.curateMainDataDynamically(
                ) { success, error, message, sessionPickList ->
                    runOnUiThread {
                        FlurryFunctions.sendFlurryEvent(
                            application.applicationContext, "[Android] User Guest Login"
                        )
                        if (DeveloperOptions.enableAnalyticsLogging) {
                            if (TempMemory.isGuest == false) {
                                val userCredentials =
                                    RealmManager.Get.UserPreferences.userCredentials
                                FlurryAgent.setUserId(
                                    userCredentials.userID.toString()
                                )
                                val userInfo: Map<String, String?> = mapOf(
                                    "User" to userCredentials?.userID.toString(),
                                    "Email" to userCredentials?.userEmail,
                                    "Channel" to "Guest"
                                )
                                FlurryFunctions.sendFlurryEventWithParams(
                                    applicationContext,
                                    "User guest login", userInfo
                                )
                                val mixpanel =
                                    MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                                val props = JSONObject()
                                props.put("User", userCredentials.userID.toString())
                                props.put("Email", userCredentials.userEmail)
                                props.put("Channel", "Guest")
                                mixpanel.track("User guest Login", props)
                            }
                        }
                        spinnerLayer!!.visibility = View.GONE
                        // A null pick list keeps the previous session data.
                        sessionPickList?.let {
                            APIMemoryV2.currentSessionData = it
                        }
                        TempMemory.isGuest = true
                        findViewById<RoundButton>(R.id.guestLoginBtn)
                            .revertAnimation()
                        findViewById<RoundButton>(
                            R.id.guestLoginBtn
                        ).background = btnBackup.background
                        startActivity(
                            Intent(
                                this@OnboardingActivity,
                                HomeActivity::class.java
                            )
                        )
                    }
                }
            } else {
                // Posted to the UI thread because the button is changed from the API callback.
                runOnUiThread {
                    findViewById<RoundButton>(R.id.guestLoginBtn).revertAnimation()
                    findViewById<RoundButton>(R.id.guestLoginBtn).background = btnBackup.background
                }
            }

        }
    }

    /**
     * Hidden tap counter: taps one to ten raise clickCount from 0 to 10; the eleventh, seen with
     * clickCount at 10, replaces APIUrls.baseURL and moves the count to 11; later taps only show
     * the "already" toast.
     */
    fun loadDevAccount(view: View) {
        if (clickCount < 10) {
            clickCount++
        } else if (clickCount == 10) {
            APIUrls.baseURL = "https://testing.service.example"
            Toast.makeText(this, "You are now in developer mode.", Toast.LENGTH_LONG).show()
            clickCount++
        } else {
            Toast.makeText(this, "You are already in developer mode", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * getResult with ApiException::class.java rethrows a failed sign-in as ApiException, which the
     * catch logs by status code with no message to the user.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                val displayName = account.displayName
                // The given and family names become the first and last names sent to the server.
                val firstName = account.givenName
                val lastName = account.familyName
                val email = account.email
                val id = account.id
                val profilePic = account.photoUrl
                val token = account.idToken!!

                runOnUiThread {
                    spinnerLayer!!.visibility = View.VISIBLE
                }

                // Same call as the Facebook path, with the Google id, the channel tag "g+" and the
                // ID token in place of the access token.
                APICallsV2.Post.loginUser(firstName, lastName, email, null, id,
                    "g+", token
                ) { loginSuccess, errorMessage, message, newUserInfoList ->

                    if (loginSuccess && newUserInfoList != null) {
                        // Stored before the credentials are read by the analytics block and the
                        // routing below.
                        for (userInfoObject in newUserInfoList) {
                            RealmManager.Public.setObject(userInfoObject)
                        }
                        APICallsV2.Post.curateMainDataDynamically(
                        ) { success, error, message, sessionPickList ->
                            runOnUiThread {
                                var user =
                                    Realm.getDefaultInstance()!!.where(UserInfoDB::class.java).findFirst()
                                if (user != null) {
                                    FlurryFunctions.registerUser(
                                        application.applicationContext,
                                        user!!.userID.toString(),
                                        user.firstName,
                                        user.lastName,
                                        user.userEmail
                                    )
                                }
                                FlurryFunctions.sendFlurryEvent(
                                    application.applicationContext, "[Android] User Social Login"
                                )
                                // Unlike the Facebook path, analytics runs here after session data
                                // is fetched, inside the UI-thread block.
                                if (DeveloperOptions.enableAnalyticsLogging) {
                                    if (TempMemory.isGuest == false) {
                                        val userCredentials =
                                            RealmManager.Get.UserPreferences.userCredentials
                                        FlurryAgent.setUserId(
                                            userCredentials.userID.toString()
                                        )
                                        val userInfo: Map<String, String?> = mapOf(
                                            "User" to userCredentials?.userID.toString(),
                                            "Email" to userCredentials?.userEmail,
                                            "Channel" to "Social login"
                                        )
                                        FlurryFunctions.sendFlurryEventWithParams(
                                            applicationContext,
                                            "User social login", userInfo
                                        )
                                        val mixpanel =
                                            MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                                        val props = JSONObject()
                                        props.put("User", userCredentials.userID.toString())
                                        props.put("Email", userCredentials.userEmail)
                                        props.put("Channel", "Social login")
                                        mixpanel.track("User social Login", props)
                                    }
                                }
                                spinnerLayer!!.visibility = View.GONE
                                // Set before routing so the next screen treats this as a signed-in
                                // user.
                                TempMemory.isGuest = false
                                val isUserNew: Boolean? =
                                    RealmManager.Get.UserPreferences.userCredentials.isUserNew == 1
                                // isUserNew equal to 1 opens InterestsActivity; any other value
                                // stores the pick list and opens HomeActivity.
                                if (isUserNew == true) {
                                    startActivity(
                                        Intent(this@OnboardingActivity, InterestsActivity::class.java)
                                    )
                                } else {
                                    sessionPickList?.let {
                                        APIMemoryV2.currentSessionData = it
                                    }
                                    startActivity(
                                        Intent(this@OnboardingActivity, HomeActivity::class.java)
                                    )
                                }
                            }
                        }
                    } else {
                        // A failed login or a null list only hides the spinner.
                        spinnerLayer!!.visibility = View.GONE
                    }
                }
            }
        } catch (e: ApiException) {
            Log.i("CyronixGoogle", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Shows a dialog listing the two language names; the choice is read from
     * AppLanguageAdapter.selectedChoice, a value held on the adapter class itself.
     */
    fun onLanguageChange(view: View) {
        val context: Context = this@OnboardingActivity
        val layoutInflaterAndroid = LayoutInflater.from(context)
        val mView = layoutInflaterAndroid.inflate(R.layout.dialog_app_language, null)

        val languageRecycler = mView.findViewById<OmegaRecyclerView>(R.id.languageRecyclerView)
        val cancelBtn = mView.findViewById<Button>(R.id.cancelBtn)
        val saveBtn = mView.findViewById<Button>(R.id.saveBtn)
        val languageTypes: List<String> = listOf("English", "Arabic")
        // Stays null until the dialog is built at the end; the button listeners dereference it
        // only when clicked, after that assignment.
        var alertDialogAndroid: AlertDialog? = null

        languageRecycler.adapter = AppLanguageAdapter(languageTypes.toMutableList())
        languageRecycler.layoutManager = LinearLayoutManager(context)
        languageRecycler.adapter!!.notifyDataSetChanged()


        saveBtn.setOnClickListener {
            // An empty selection shows a "please choose" message and changes nothing.
            if (AppLanguageAdapter.selectedChoice != "") {
                // True when the pick differs from the stored language: with "English" stored,
                // picking "Arabic" gives true, while picking "English" again gives false and just
                // closes the dialog.
                var chosenLanguage: Boolean =
                    AppLanguageAdapter.selectedChoice != TempMemory.chosenLanguage
                if (AppLanguageAdapter.selectedChoice == "English") {
                    TempMemory.chosenLanguage = "English"
                    // Sets the default locale and updates the base context's resources, so strings
                    // and layouts loaded afterwards use the new language.
                    val myLocale = Locale("en")
                    Locale.setDefault(myLocale)
                    val config = Configuration()
                    config.locale = myLocale
                    baseContext.resources
                        .updateConfiguration(
                            config,
                            baseContext.resources.displayMetrics)
                }
                if (AppLanguageAdapter.selectedChoice == "Arabic") {
                    TempMemory.chosenLanguage = "Arabic"
                    val myLocale = Locale("ar")
                    Locale.setDefault(myLocale)
                    val config = Configuration()
                    config.locale = myLocale
                    baseContext.resources
                        .updateConfiguration(
                            config,
                            baseContext.resources.displayMetrics)
                }
                if (chosenLanguage) {
                    // A new instance of this screen is started so its layout is inflated again
                    // under the new locale.
                    startActivity(Intent(this, OnboardingActivity::class.java))
                } else {
                    alertDialogAndroid!!.cancel()
                }
            } else {
                createMessage(
                    this,
                    getString(R.string.oh_oh),
                    getString(R.string.please_choose_something)
                )
            }
        }

        cancelBtn.setOnClickListener {
            alertDialogAndroid!!.cancel()
        }

        // Built after the listeners are set; the no-title feature is requested before show, as it
        // must be set before the dialog's content is created.
        alertDialogAndroid = AlertDialog.Builder(context).setView(mView).create()
        alertDialogAndroid.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialogAndroid.show()
    }

    /**
     * Every result goes to the Facebook callback manager first, which is how the LoginButton
     * callback registered in setupFbBtn is delivered; the Google result is then picked out by its
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the hidden counter each time the screen returns, so developer mode needs eleven
        // taps within one visit.
        clickCount = 0
    }

    fun onRegisterClick(v: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    fun onLoginClick(v: View) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    /**
     * Back does nothing on this screen, since super is not called.
     */
    override fun onBackPressed() {

    }
}
