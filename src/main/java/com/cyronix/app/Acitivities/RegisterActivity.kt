/*
 * Runs a two-page sign-up screen: a horizontal scroller holds an email and password page and a
 * name and terms page, each sized to the screen width so Next and back move exactly one page. Text
 * watchers and the checkbox listener recolor and enable the Next and Register buttons as inputs
 * change, while another watcher reports the first password rule that fails. Register re-checks the
 * form, fetches a Firebase instance token, sends the form with that token and the device's
 * ANDROID_ID, stores the returned objects through RealmManager, logs analytics and opens
 * InterestsActivity, or shows the error and resets the button. onCreate must finish its view
 * lookups and regex setup before any listener fires, since every listener reads those fields.
 */
package com.cyronix.app.Acitivities

import android.R.color.darker_gray
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.cyronix.app.R.color.blueAlternative
import com.flurry.android.FlurryAgent
import com.google.firebase.iid.FirebaseInstanceId
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.rengwuxian.materialedittext.MaterialEditText

import io.realm.Realm

import java.util.regex.Pattern

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    //UI Elements
    private lateinit var firstNameField: MaterialEditText
    private lateinit var lastNameField: MaterialEditText
    private lateinit var emailField: MaterialEditText
    private lateinit var passwordField: MaterialEditText
    private lateinit var termsOfServiceCheckBox: CheckBox
    /**
     * Enabled only while both names are non-empty and the terms box is checked; the checkbox
     * listener and hasFilledSecondPage both rewrite its state, so whichever input changed last
     * decides it.
     */
    internal lateinit var registerUserBtn: RoundButton
    /**
     * Enabled only while the email matches the platform email pattern and the password passes
     * isPasswordValid.
     */
    private lateinit var nextBtn: RoundButton
    private lateinit var tosTextView: TextView
    private lateinit var mainScrollView: HorizontalScrollView
    private lateinit var firstLayout: LinearLayout
    private lateinit var secondLayout: LinearLayout

    //Misc
    internal lateinit var currentContext: Context
    /**
     * Set in setupListeners from the display width in pixels and used both as each page's width
     * and as the scroll step, so one step always equals one page.
     */
    private var screenWidth: Int = 0
    /**
     * True while the scroller is away from its left edge, meaning the second page is showing or
     * sliding; onBackPressed reads it to choose between paging back and leaving.
     */
    private var hasScrolled: Boolean = false

    //Regex
    var passwordRegexes = ArrayList<Pattern>()

    //Animations
    private val buttonClick = AlphaAnimation(1.00f, 0.7f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        //Just standard animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        //Setup all our elements
        firstNameField = findViewById(R.id.firstNameTextField)
        lastNameField = findViewById(R.id.lastNameTextField)
        emailField = findViewById(R.id.emailTextField)
        passwordField = findViewById(R.id.passwordTextField)
        termsOfServiceCheckBox = findViewById(R.id.checkBox)
        tosTextView = findViewById(R.id.tosTextView)
        registerUserBtn = findViewById(R.id.registerUserBtn)
        nextBtn = findViewById(R.id.nextBtn)

        mainScrollView = findViewById(R.id.mainScrollView)

        firstLayout = findViewById(R.id.firstLayout)
        secondLayout = findViewById(R.id.secondLayout)

        // The watchers and the checkbox listener look up colors through currentContext, so it is
        // assigned here before setupListeners attaches them.
        currentContext = this

        //Setup our Regex for Fall-outed passwords
        passwordRegexes.add(Pattern.compile(".*[A-Z].*"))
        passwordRegexes.add(Pattern.compile(".*[a-z].*"))
        passwordRegexes.add(Pattern.compile(".*[0-9].*"))

        //Setup our listeners and help text
        setupListeners()
        // Both setup calls come after the views are found and the regexes are built, because the
        // listeners they attach touch every field and index passwordRegexes.
        setupSubString()
    }

    fun setupListeners() {
        //Get a display size that we'll end up using
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // On a 1080-pixel-wide display both pages become 1080 wide and keep their own heights, so
        // the scroller's content is 2160 wide, with scrollX 0 on page one and 1080 on page two.
        screenWidth = size.x

        //Setting our horizontal ScrollView
        firstLayout.layoutParams = LinearLayout.LayoutParams(screenWidth, firstLayout.layoutParams.height)
        secondLayout.layoutParams = LinearLayout.LayoutParams(screenWidth, secondLayout.layoutParams.height)

        // i is the new horizontal scroll position; any non-zero value, including positions in the
        // middle of an animation, counts as scrolled, and only a full return to 0 clears the flag.
        mainScrollView.setOnScrollChangeListener { scrollView, i, i1, i2, i3 ->
            if(i == 0) {
                hasScrolled = false
            }
            else {
                hasScrolled = true
            }
        }
        //This is so you can't swipe between one of the scroll Views
        mainScrollView.setOnTouchListener { v, event -> true }

        //Some blockers so we can't register unless they met these basic requirements
        passwordField.setMinCharacters(6)
        //Make sure the password is valid
        passwordField.addTextChangedListener(checkValidityOfPassword)
        //Enable forward button if valid
        emailField.addTextChangedListener(hasFilledFirstPage)
        // The same watcher sits on both fields and reads both of them, so Next is re-evaluated
        // whichever of email or password is edited last.
        passwordField.addTextChangedListener(hasFilledFirstPage)
        //Enable the register button if valid
        firstNameField.addTextChangedListener(hasFilledSecondPage)
        // Attached to both name fields for the same reason: the Register state must follow
        // whichever name changed last.
        lastNameField.addTextChangedListener(hasFilledSecondPage)
        //Checkbox
        termsOfServiceCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if(firstNameField.text!!.isEmpty() || lastNameField.text!!.isEmpty() || (termsOfServiceCheckBox.isChecked == false)) {
                // Same condition as hasFilledSecondPage; this listener handles ticking or
                // unticking the box after the names are typed, since a checkbox change fires no
                // text watcher.
                registerUserBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        darker_gray
                    )))
                registerUserBtn.setEnabled(false)
            }
            else {
                registerUserBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        blueAlternative
                    )))
                registerUserBtn.setEnabled(true)
            }
        }
    }

    /**
     * Makes only the terms phrase inside the agreement sentence clickable; a tap sends an
     * ACTION_VIEW intent for the legal page, so whichever app handles web addresses opens it.
     */
    fun setupSubString() {
        //Create a spannable string so we can have a clickable portion of our agree field
        val spannableString = SpannableString(this.getString(R.string.agree_to_tos))

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = "https://company.example/legal/"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                // Called whenever the span is drawn; the bold font is loaded from assets on each
                // call, and the phrase is drawn white and underlined.
                ds.typeface = Typeface.createFromAsset(assets, "fonts/poppins_bold.ttf")
                ds.color = Color.WHITE
            }
        }

        //Getting the length of the string before the "Terms of Service"
        val start = this.getString(R.string.i_agree_to_the).length + 1
        //End of the clickable portion
        val end = this.getString(R.string.i_agree_to_the).length + this.getString(R.string.terms_of_service_partial).length + 1

        // The offsets assume agree_to_tos starts with the i_agree_to_the text, then one separator
        // character, then the terms_of_service_partial text. If the prefix were 14 characters and
        // the partial 16, start is 15 and the exclusive end is 31, covering indices 15 to 30.
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tosTextView.linksClickable = true
        tosTextView.isClickable = true
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it onClick
        // never runs.
        tosTextView.movementMethod = LinkMovementMethod.getInstance()
        tosTextView.text = spannableString
    }

    /**
     * Takes a View so it can serve as a click handler, and sends the on-screen back arrow through
     * the same paging logic as the system back key.
     */
    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // On the second page, back slides one screen width left to the first page instead of
        // closing the activity; on the first page the default back behavior runs.
        if(hasScrolled) {
            mainScrollView.smoothScrollBy(-screenWidth, 0)
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Starts LoginActivity on top of this screen without finishing it.
     */
    fun goToLogin(view: View) {
        val goToLogIntent = Intent(this, LoginActivity::class.java)
        startActivity(goToLogIntent)
    }

    fun nextBtnClick(view: View) {
        // Moves one page right; because each page is screenWidth wide, this lands exactly on the
        // second page. With touches blocked on the scroller, this and onBackPressed are the only
        // ways to change page.
        mainScrollView.smoothScrollBy(screenWidth, 0)
    }

    /**
     * Checks the names, then the email, then the terms box, and shows one message for the first
     * check that fails; only when all pass does it start the button animation, the token fetch and
     * the registration call.
     */
    fun registerUser(view: View) {
        //Do register user logic.
        //If All is well
        if((firstNameField.text.toString().length != 0) and (lastNameField.text.toString().length != 0)) {
           if (isEmailValid(emailField.text.toString())) {
                if (termsOfServiceCheckBox.isChecked) {
                    val backupBtn = registerUserBtn
                    registerUserBtn.startAnimation()
                    //Get the instance ID from Firebase, since we'll be using it for registration
                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
                        val folseKey = it.token
                        // ANDROID_ID is read from the system secure settings and sent as the
                        // second element of the pair, after the token.
                        val androidId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
                        //Start our network call
                        APICallsV2.Post.registerUser(
                            firstNameField.text.toString(),
                            lastNameField.text.toString(),
                            emailField.text.toString(),
                            Helper.md5(passwordField.text.toString()),
                            Pair(folseKey, androidId),
                            { success, message, error, objList ->
                                if (objList != null) {
                                    // Returned objects are stored through RealmManager before
                                    // success is checked, so they are saved even when the call
                                    // reports failure.
                                    for (obj in objList) {
                                        RealmManager.Public.setObject(obj)
                                    }
                                }
                                if (success) {
                                    // Set before the analytics check below, so the !isGuest test
                                    // there passes whenever analytics logging is enabled.
                                    TempMemory.isGuest = false
                                    // The Realm reads, analytics and navigation are posted to the
                                    // UI thread, since the callback's thread is not set by this
                                    // code.
                                    runOnUiThread {
                                        val currentRealm = Realm.getDefaultInstance()
                                        val currentCustomer =
                                            currentRealm.where(UserInfoDB::class.java).findFirst()
                                        // findFirst returns null when no UserInfoDB row exists;
                                        // the Flurry user registration and the analytics below are
                                        // then skipped, but the Realm is still closed and
                                        // navigation still happens.
                                        if (currentCustomer != null) {
                                            FlurryFunctions.registerUser(
                                                this@RegisterActivity,
                                                currentCustomer.userID.toString(),
                                                currentCustomer.firstName,
                                                currentCustomer.lastName,
                                                currentCustomer.userEmail
                                            )
                                            // Logs the user ID and email to Flurry and Mixpanel
                                            // under the same event name, reading them from
                                            // RealmManager's stored credentials rather than from
                                            // the row found above.
                                            if ((DeveloperOptions.enableAnalyticsLogging) && (!TempMemory.isGuest)) {
                                                val currentCustomerValue =
                                                    RealmManager.Get.UserPreferences.userCredentials
                                                //Flurry Analytics
                                                FlurryAgent.setUserId(currentCustomerValue.userID.toString())

                                                val dictionary = mapOf(
                                                    "User" to currentCustomerValue.userID.toString(),
                                                    "Email" to currentCustomerValue.userEmail
                                                )

                                                FlurryFunctions.sendFlurryEventWithParams(
                                                    currentContext,
                                                    "User Register",
                                                    dictionary
                                                )

                                                val mixpanel = MixpanelAPI.getInstance(
                                                    applicationContext,
                                                    CyronixKeys.mixpanelKey
                                                )
                                                val dic = JSONObject()
                                                dic.put("User", currentCustomerValue.userID.toString())
                                                dic.put("Email", currentCustomerValue.userEmail)
                                                mixpanel.track("User Register", dic)
                                            }
                                        }
                                        // Closes the instance opened at the start of this block,
                                        // whether or not a user row was found.
                                        currentRealm.close()
                                        FlurryFunctions.sendFlurryEvent(this, "[Android] User Register")
                                        val goToInterests =
                                            Intent(this, InterestsActivity::class.java)
                                        // Starts InterestsActivity after the analytics calls,
                                        // without finishing the sign-up screen.
                                        startActivity(goToInterests)
                                    }
                                } else {
                                    runOnUiThread {
                                        // When the call fails without an error text, no message is
                                        // shown and only the button is reset.
                                        if (error != null) {
                                            createMessage(
                                                this,
                                                this.getString(R.string.oh_oh),
                                                error
                                            )
                                        }
                                        // Stops the button's loading animation so the user can try
                                        // again.
                                        registerUserBtn.revertAnimation()
                                        registerUserBtn.background = backupBtn.background
                                    }
                                }
                            })
                    }.addOnFailureListener {
                        createMessage(
                            this,
                            this.getString(R.string.oh_oh),
                            it.localizedMessage ?: it.toString()
                        )
                        // Firebase Task listeners added without an executor run on the main
                        // thread, so the button is reset here without runOnUiThread.
                        registerUserBtn.revertAnimation()
                        registerUserBtn.background = backupBtn.background
                    }
                } else {
                    createMessage(
                        this,
                        this.getString(R.string.oh_oh),
                        this.getString(R.string.agree_to_terms_notice)
                    )
                }
            } else {
                createMessage(
                    this,
                    this.getString(R.string.oh_oh),
                    this.getString(R.string.email_invalid_notice)
                )
            }
        }
        else {
            createMessage(this,
                this.getString(R.string.oh_oh),
                this.getString(R.string.field_empty_notice))
        }
    }

    /**
     * Uses the platform email pattern with matches(), so the whole string must fit; an empty
     * string or "user@" fails.
     */
    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Requires at least 6 characters plus one uppercase, one lowercase and one digit: "Abc123"
     * passes, "Abcdef" fails on the digit rule.
     */
    private fun isPasswordValid(password: String): Boolean {
        return password.length >= 6 && passwordRegexes.all { it.matcher(password).matches() }
    }

    /**
     * Reads both fields directly instead of the edited text s, so the result is correct whichever
     * field triggered it.
     */
    private val hasFilledFirstPage = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            //If email is valid
            if(isEmailValid(emailField.text.toString()) && isPasswordValid(passwordField.text.toString())) {
                nextBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        blueAlternative
                    )))
                nextBtn.setEnabled(true)
            }
            else {
                nextBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        darker_gray
                    )))
                nextBtn.setEnabled(false)
            }
        }
    }

    /**
     * Reads both name fields and the checkbox on every edit, so the Register state reflects all
     * three inputs, not just the field being typed in.
     */
    private val hasFilledSecondPage = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            if(firstNameField.text!!.isNotEmpty() && lastNameField.text!!.isNotEmpty() && termsOfServiceCheckBox.isChecked) {
                registerUserBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        blueAlternative
                    )))
                registerUserBtn.setEnabled(true)
            }
            else {
                registerUserBtn.setCustomizations(RoundButton.newBuilder().withBackgroundColor(
                    ContextCompat.getColor(
                        currentContext,
                        darker_gray
                    )))
                registerUserBtn.setEnabled(false)
            }
        }
    }

    /**
     * Checks length, then uppercase, lowercase and digit, and reports only the first failure
     * before returning; for "abcdef" the length passes and the uppercase notice is set.
     */
    private val checkValidityOfPassword = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            if (passwordField.text!!.length < 6) {
                // A too-short password is shown through the field's error, while the three
                // character-class rules below replace the hint instead.
                passwordField.error = getString(R.string.length_notice)
                return
            }
            if (!passwordRegexes[0].matcher(passwordField.text.toString()).matches()) {
                passwordField.hint = getString(R.string.upper_case_notice)
                return
            }
            if (!passwordRegexes[1].matcher(passwordField.text.toString()).matches()) {
                passwordField.hint = getString(R.string.lower_case_notice)
                return
            }
            if (!passwordRegexes[2].matcher(passwordField.text.toString()).matches()) {
                passwordField.hint = getString(R.string.numeral_notice)
                return
            }
            // Reached only when all four rules pass; clears both the hint and the error.
            passwordField.hint = null
            passwordField.error = null
        }
    }
}
