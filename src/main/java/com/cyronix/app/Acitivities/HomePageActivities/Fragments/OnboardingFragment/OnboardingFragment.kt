/*
 * Shows the onboarding screen, where a visitor can open the register or login screens, switch the
 * app language, or sign in through Facebook, Google or Apple. onViewCreated binds the views, hides
 * options according to the DeveloperOptions flags and wires each button. Each social path ends in
 * APICallsV2.Post.loginUser with a platform tag ("fb", "g+" or "apple") and that platform's token.
 * On success the returned objects are saved through RealmManager, the user is registered with
 * Flurry and TempMemory leaves guest mode. A new user then goes to InterestsActivity; anyone else
 * pops back and recreates the host activity. The host must be a HomeActivity, because its
 * callbackManager carries the Facebook results.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.InterestsActivity
import com.cyronix.app.Acitivities.LoginActivity
import com.cyronix.app.Acitivities.OnboardingActivity
import com.cyronix.app.Acitivities.RegisterActivity
import com.cyronix.app.Adapters.DialogAdapters.AppLanguageAdapter
import com.cyronix.app.CustomClasses.AppleSignIn.AppleConstants
import com.cyronix.app.CustomClasses.AppleSignIn.AppleWebViewClient
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB

import io.realm.Realm

import java.math.BigInteger
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/**
 * Holds nullable view references that are filled in onViewCreated. After that point the code
 * dereferences them with !!, so they are only usable while the view exists.
 */
class OnboardingFragment : Fragment() {

    private var registerBtn: Button? = null
    private var facebookBtn: LoginButton? = null
    private var facebookImgBtn: ImageButton? = null
    private var loginBtn: Button? = null
    private var clickCount : Int = 0
    private var languageBtn: Button? = null
    /**
     * Overlay that stays visible while a social login request is in flight. It is hidden on
     * success, on a failed reply, or when the Apple dialog is dismissed before that flow has
     * finished.
     */
    private var spinnerLayer: RelativeLayout? = null
    private var gmailBtn : ImageButton? = null
    private var textLayer : RelativeLayout? = null
    /**
     * Built fresh on each Apple button tap and passed straight into setupAppleWebviewDialog.
     */
    lateinit var appleAuthURLFull: String
    lateinit var appleClientSecret: String
    lateinit var appleAuthCode: String
    /**
     * Assigned in setupAppleWebviewDialog, so it must not be read before the Apple button has been
     * tapped once.
     */
    lateinit var appledialog: Dialog
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell
     * Google results apart from other results.
     */
    var RC_SIGN_IN: Int = 2019

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialises the Facebook SDK and logs an app activation each time the fragment is
        // created, before the LoginButton is configured in onViewCreated.
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
        AppEventsLogger.activateApp(FacebookSdk.getApplicationContext())
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerBtn = view.findViewById(R.id.registerBtn)
        facebookBtn = view.findViewById(R.id.socialRegisterBtn)
        facebookImgBtn = view.findViewById(R.id.facebookBtn)
        loginBtn = view.findViewById(R.id.loginBtn)
        languageBtn = view.findViewById(R.id.languageBtn)
        spinnerLayer = view.findViewById(R.id.spinnerLayer)
        gmailBtn = view.findViewById(R.id.gmailBtn)
        textLayer = view.findViewById(R.id.textLayer)

        // Each social button is hidden when its DeveloperOptions flag is off. The shared text
        // layer is hidden only when both Facebook and Google are off.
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

        FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] Onboarding")

        // The SDK has to be fully initialised before the LoginButton is given its fragment,
        // permissions and callback below.
        FacebookSdk.fullyInitialize()

        // The LoginButton routes its login through this fragment and asks only for the email
        // permission. The graph request in setupFbBtn reads that email.
        facebookBtn!!.setFragment(this)
        facebookBtn!!.setReadPermissions(listOf("email"))

        setupFbBtn()

        if(DeveloperOptions.isMultiLingual) {
            // This adapter is built but never attached. The button itself only shows the current
            // language, and a tap opens the dialog in onLanguageChange.
            val list = ArrayList<String>()
            list.add("English")
            list.add("Arabic")

            val adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinner_item,
                list
            )
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown)

            languageBtn!!.text = TempMemory.chosenLanguage
        }

        else  {
            languageBtn!!.visibility = View.GONE
        }

        loginBtn!!.setOnClickListener {
            onLoginClick()
        }

        registerBtn!!.setOnClickListener {
            onRegisterClick()
        }

        languageBtn!!.setOnClickListener {
            onLanguageChange()
        }
        
        gmailBtn!!.setOnClickListener{
            this.socialRegisterViaGoogle()
        }

        facebookImgBtn!!.setOnClickListener {
            this.socialRegister()
        }

        // Starts Apple sign-in. The spinner is shown first, then a URL is built in which state is
        // Helper.md5 of a random UUID. The nonce is a 16-byte random hex token, a dot, then that
        // same UUID.
        requireView().findViewById<ImageButton>(R.id.appleBtn).setOnClickListener {
            spinnerLayer!!.visibility = View.VISIBLE

            val rndVal = UUID.randomUUID().toString()
            appleAuthURLFull = AppleConstants.AUTHURL +
                    "?response_type=code&v=1.1.6&response_mode=form_post&client_id=" +
                    AppleConstants.CLIENT_ID + "&scope=" +
                    AppleConstants.SCOPE + "&state=" +
                    Helper.md5(rndVal)+ "&redirect_uri=" +
                    AppleConstants.REDIRECT_URI + "&nonce=" +
                    generateRandomHexToken(16) + "." +
                    rndVal

            setupAppleWebviewDialog(appleAuthURLFull)
        }
    }

    /**
     * Fills byteLength bytes from SecureRandom and prints them as an unsigned hex number. Leading
     * zero nibbles are dropped: with 16 bytes the result is at most 32 characters, but it is 31 if
     * the first byte is below 0x10.
     */
    private fun generateRandomHexToken(byteLength: Int): String {
        val secureRandom = SecureRandom()
        val token = ByteArray(byteLength)
        secureRandom.nextBytes(token)
        return BigInteger(1, token).toString(16) //hex encoding
    }

    /**
     * Shows the Apple authorisation page in a JavaScript-enabled WebView inside a dialog. The
     * WebView's AppleWebViewClient is given both the dialog and this fragment.
     */
    fun setupAppleWebviewDialog(url: String) {
        appledialog = Dialog(requireContext())
        val webView = WebView(requireContext())
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webViewClient = AppleWebViewClient(appledialog, this)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)
        appledialog.setContentView(webView)
        appledialog.show()
        // When the dialog closes and AppleWebViewClient.isDone() is false, the user left before
        // finishing, so the spinner is hidden here. Otherwise the spinner stays up until
        // loginWithApple's reply arrives.
        appledialog.setOnDismissListener(DialogInterface.OnDismissListener { dialog ->
            if(!AppleWebViewClient.isDone()) {
                spinnerLayer!!.visibility = View.GONE
            }
        });
    }

    /**
     * Sends the Apple identity to the backend under the "apple" tag. It then follows the same
     * success steps as the Facebook path: save, Flurry registration, guest flag off, then
     * navigation.
     */
    fun loginWithApple(firstName: String, lastName: String, email: String, platformID: String, accessToken: String) {
        APICallsV2.Post.loginUser(firstName, lastName, email, null, platformID, "apple", accessToken) { success, code, message, callback ->
            if(success && callback != null) {

                // The reply can arrive after the fragment has been detached. The isAdded guard
                // stops requireContext and requireActivity from throwing in that case.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread

                    TempMemory.shouldReloadUntimePlaylist = true

                    // Every object returned by the server is stored through RealmManager before
                    // anything reads UserInfoDB, so the lookup below sees the freshly logged-in
                    // user.
                    callback.forEach({
                        RealmManager.Public.setObject(it)
                    })

                    val realm = Realm.getDefaultInstance()
                    // Only the first UserInfoDB row is read. If there is none, Flurry registration
                    // is skipped but navigation still happens.
                    val userInfoData = realm.where(UserInfoDB::class.java).findFirst()
                    if (userInfoData != null) {
                        FlurryFunctions.registerUser(requireContext(), userInfoData.userID.toString(), userInfoData.firstName, userInfoData.lastName, userInfoData.userEmail)
                    }
                    realm.close()

                    FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] User Social Login")

                    spinnerLayer!!.visibility = View.GONE
                    TempMemory.isGuest = false

                    // "new" is 1 for a user this login has just created.
                    if (RealmManager.Get.UserPreferences.userCredentials.isUserNew == 1) {
                        val intent = Intent(requireContext(), InterestsActivity::class.java)
                        startActivity(intent)
                    } else {
                        // For an existing user, cached session data is cleared, the onboarding
                        // screen is popped and the activity is recreated so it reloads in
                        // signed-in state.
                        APIMemoryV2.currentSessionData.clear()
                        requireActivity().onBackPressed()
                        requireActivity().recreate()
                    }

                }
            } else {
                spinnerLayer!!.visibility = View.GONE
            }
        }
    }

    /**
     * Registers the Facebook login callback on the HomeActivity's callbackManager, the same
     * manager onActivityResult forwards to. The cast throws if the fragment is hosted by any other
     * activity.
     */
    fun setupFbBtn(){

        val callbackManager = (activity as HomeActivity).callbackManager
        facebookBtn!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                try {
                    // Name and id come from the current Facebook Profile. The email needs a Graph
                    // "me" request, so the backend call is made inside that request's reply.
                    Log.i("FacebookLogin", loginResult.accessToken.getPermissions().toString())
                    //gets information of the profile that logged in
                    val profile = Profile.getCurrentProfile()
                    val firstName = profile.getFirstName().toString()
                    val lastName = profile.getLastName().toString()
                    val platformID = profile.getId().toString()
                    val imageURL = profile.getProfilePictureUri(512, 512).toString()
                    val accessToken = loginResult.accessToken;
                    val request = GraphRequest.newMeRequest(
                        accessToken
                    ) { `object`, _ ->
                        //gets the email out of the object
                        Log.i("LoginActivity", `object`.toString())

                        // getString throws if the reply has no "email" field. This runs in the
                        // async reply, outside the surrounding try.
                        val email = `object`.getString("email")

                        activity?.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            // The spinner appears only once the Graph reply is in, so onCancel and
                            // onError have nothing to hide.
                            spinnerLayer!!.visibility = View.VISIBLE
                        }

                        // Uses the "fb" tag and the Facebook access token string. The success
                        // branch matches loginWithApple.
                        APICallsV2.Post.loginUser(firstName, lastName, email, null, platformID, "fb", loginResult.accessToken.token) { success, code, message, callback ->
                            if(success && callback != null) {

                                activity?.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    TempMemory.shouldReloadUntimePlaylist = true

                                    callback.forEach({
                                        RealmManager.Public.setObject(it)
                                    })

                                    val realm = Realm.getDefaultInstance()
                                    val userInfoData = realm.where(UserInfoDB::class.java).findFirst()
                                    if (userInfoData != null) {
                                        FlurryFunctions.registerUser(requireContext(), userInfoData.userID.toString(), userInfoData.firstName, userInfoData.lastName, userInfoData.userEmail)
                                    }
                                    realm.close()

                                    FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] User Social Login")

                                    spinnerLayer!!.visibility = View.GONE
                                    TempMemory.isGuest = false

                                    if (RealmManager.Get.UserPreferences.userCredentials.isUserNew == 1) {
                                        val intent = Intent(requireContext(), InterestsActivity::class.java)
                                        startActivity(intent)
                                    } else {
                                        APIMemoryV2.currentSessionData.clear()
                                        requireActivity().onBackPressed()
                                        requireActivity().recreate()
                                    }
                                }
                            } else {
                                spinnerLayer!!.visibility = View.GONE
                            }
                        }
                    }
                    val parameters = Bundle()
                    // Limits the Graph request to id, name and email, which is what the reply
                    // handler reads.
                    parameters.putString("fields", "id,name,email")
                    request.parameters = parameters
                    request.executeAsync()
                } catch (e: Exception) {
                    // Only catches failures while building and sending the request, such as a null
                    // current Profile. It does not catch errors in the later Graph or backend
                    // replies.
                    createMessage(requireActivity(), getString(R.string.oh_oh), getString(R.string.something_went_wrong))
                }
            }

            override fun onCancel() {
                Log.i("FacebookLogin", "Cancelled")
            }

            override fun onError(exception: FacebookException) {
                Log.i("FacebookLogin", "Error")
            }
        })
    }

    /**
     * Requests an id token for the web client id, along with the account id and email. The result
     * comes back through onActivityResult under RC_SIGN_IN.
     */
    fun socialRegisterViaGoogle() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestId()
            .requestEmail()
            .build()
        val mGoogleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)

    }

    /**
     * The Facebook image button has no login logic of its own. It clicks the configured
     * LoginButton, so the login result goes to the callback set in setupFbBtn.
     */
    fun socialRegister() {
        facebookBtn!!.performClick()
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. That is only logged, and
     * the spinner has not been shown yet at that point.
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                val name = account.displayName
                val firstname = account.getGivenName()
                val lastname = account.getFamilyName()
                val email = account.email
                val id = account.id
                val imageURL = account.photoUrl
                // The !! depends on requestIdToken in socialRegisterViaGoogle having produced a
                // token for this account.
                val token = account.idToken!!

                requireActivity().runOnUiThread {
                    spinnerLayer!!.visibility = View.VISIBLE
                }

                // Uses the "g+" tag and the Google id token. Unlike the other paths, the new-user
                // check reads isUserNew from the UserInfoDB row itself.
                APICallsV2.Post.loginUser(firstname, lastname, email, null, id, "g+", token) { success, code, message, callback ->
                    if(success && callback != null) {
                        activity?.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            callback.forEach({
                                RealmManager.Public.setObject(it)
                            })

                            val realm = Realm.getDefaultInstance()
                            val userInfoData = realm.where(UserInfoDB::class.java).findFirst()
                            if(userInfoData != null) {
                                FlurryFunctions.registerUser(requireContext(), userInfoData.userID.toString(), userInfoData.firstName, userInfoData.lastName, userInfoData.userEmail)
                            }
                            FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] User Social Login")

                            spinnerLayer!!.visibility = View.GONE
                            TempMemory.isGuest = false

                            TempMemory.shouldReloadUntimePlaylist = true

                            // Navigation here depends on a UserInfoDB row existing. With no row,
                            // the spinner is hidden and guest mode is off, but the screen stays
                            // put.
                            userInfoData?.let {
                                if (it.isUserNew == 1) {
                                    val intent =
                                        Intent(requireContext(), InterestsActivity::class.java)
                                    startActivity(intent)
                                } else {
                                    APIMemoryV2.currentSessionData.clear()
                                    requireActivity().onBackPressed()
                                    requireActivity().recreate()

                                }
                            }
                            // The realm is closed only after userInfoData has been read for
                            // navigation, because that object belongs to this realm instance.
                            realm.close()
                        }
                    } else {
                        spinnerLayer!!.visibility = View.GONE
                    }
                }
            }
        } catch (e: ApiException) {
            Log.i("CyronixGoogle", "signInResult:failed code=" + e.statusCode)
        }

    }

    /**
     * Opens a dialog listing English and Arabic. AppLanguageAdapter.selectedChoice, a shared value
     * set by the adapter, holds the pick when Save is pressed.
     */
    fun onLanguageChange() {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_app_language, null)

        val languageRecyclerView = view.findViewById<OmegaRecyclerView>(R.id.languageRecyclerView)
        val cancelBtn = view.findViewById<Button>(R.id.cancelBtn)
        val saveBtn = view.findViewById<Button>(R.id.saveBtn)

        // Declared before the listeners but assigned below them. This works because the listeners
        // can only fire after show() has run.
        lateinit var alertDialog: AlertDialog

        val languageList = listOf("English", "Arabic")

        languageRecyclerView.setAdapter(AppLanguageAdapter(languageList))
        languageRecyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        languageRecyclerView.getAdapter()!!.notifyDataSetChanged()

        saveBtn.setOnClickListener {

            // An empty choice means nothing was picked, so the user is prompted and the dialog
            // stays open.
            if (AppLanguageAdapter.selectedChoice != "") {
                var shouldRestart = true

                // Picking the language already in use closes the dialog without a restart. For
                // example, choosing "Arabic" while chosenLanguage is "English" sets the "ar"
                // locale and starts OnboardingActivity.
                if (AppLanguageAdapter.selectedChoice == TempMemory.chosenLanguage) {
                    shouldRestart = false
                }

                if (AppLanguageAdapter.selectedChoice == "English") {
                    TempMemory.chosenLanguage = "English"

                    // Sets the JVM default locale and overwrites this context's resource
                    // configuration, so strings resolve in the new language after the restart.
                    val myLocale = Locale("en")
                    Locale.setDefault(myLocale)
                    val config = Configuration()
                    config.locale = myLocale
                    requireContext().resources.updateConfiguration(config, requireContext().resources.displayMetrics)
                }

                if (AppLanguageAdapter.selectedChoice == "Arabic") {
                    TempMemory.chosenLanguage = "Arabic"

                    val myLocale = Locale("ar")
                    Locale.setDefault(myLocale)
                    val config = Configuration()
                    config.locale = myLocale
                    requireContext().resources.updateConfiguration(config,
                        requireContext().resources.displayMetrics
                    )
                }

                if (shouldRestart) {
                    val intent = Intent(requireContext(), OnboardingActivity::class.java)
                    startActivity(intent)
                }

                else {
                    alertDialog.cancel()
                }
            } else {
                createMessage(requireActivity(), getString(R.string.oh_oh), getString(R.string.please_choose_something))
            }
        }

        cancelBtn.setOnClickListener {
            alertDialog.cancel()
        }

        // The dialog is built last so that alertDialog is assigned before any button can be
        // tapped.
        alertDialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()

        // The title bar is dropped because the custom view supplies all the dialog content.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.show()
    }

    /**
     * Every result goes to the Facebook callbackManager first, since the LoginButton's login
     * returns through here. After that, only RC_SIGN_IN results are treated as Google sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity as HomeActivity).callbackManager!!.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Opens registration and login as separate activities, leaving this fragment underneath them.
     */
    fun onRegisterClick() {
        val intent = Intent(requireContext(), RegisterActivity::class.java)
        startActivity(intent)
    }

    fun onLoginClick() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Creates the fragment with an empty arguments bundle; onCreate reads no values from it.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            OnboardingFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
