/*
 * Lets the user view and edit their profile. onCreate fills the name, email and picture views from
 * the cached user credentials, or from Defaults when reading them throws. A new picture is chosen
 * through changeImageOnClick, and onActivityResult shows it, compresses it to JPEG, Base64-encodes
 * it and stores it in the first UserInfoDB row. onDoneClick saves changed names through
 * RealmManager, and changePasswordClick builds a dialog whose text watchers flag bad input before
 * the change is posted through APICallsV2. The password watcher reads passwordRegexes by index, so
 * onCreate must fill that list before the dialog is used.
 */
package com.cyronix.app.Acitivities.SettingsActivities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.loadImageIntoImageButton
import com.cyronix.app.CustomClasses.loadImageIntoImageViewWithToken
import com.cyronix.app.DataIntegrity.Defaults
import com.cyronix.app.R
import com.hbb20.GThumb
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm
import java.io.ByteArrayOutputStream
import java.util.regex.Pattern

/**
 * Its public methods taking a View are UI event handlers with no callers in this class, so they
 * are presumably wired from the layout by name and must keep their signatures.
 */
class UserSettingsActivity : AppCompatActivity() {

    //<editor-fold desc="Objects">
    var passwordRegexes = ArrayList<Pattern>()
    //</editor-fold>

    //<editor-fold desc="Animations">
    private val buttonClick = AlphaAnimation(1.0f, 0.7f)
    /**
     * Declared but not started anywhere in this class; only buttonClick is played on taps.
     */
    private val buttonLongClick = AlphaAnimation(1.0f, 0.5f)
    //</editor-fold>

    //<editor-fold desc="Integers">
    private val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    //</editor-fold>

    //<editor-fold desc="ANDROID">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every findViewById below depends on this layout having been set first.
        setContentView(R.layout.activity_user_settings)

        //UNDERLINED BUTTON
        findViewById<TextView>(R.id.changePasswordBtn).paintFlags = findViewById<TextView>(R.id.changePasswordBtn).paintFlags + Paint.UNDERLINE_TEXT_FLAG

        val sessionImg = findViewById<GThumb>(R.id.secondaryProfileImage)
        // Tapping the generated initials thumbnail forwards to the real image button, so both open
        // the same image picker.
        sessionImg.setOnClickListener {
            it.startAnimation(buttonClick)
            findViewById<ImageButton>(R.id.profilePictureImgBtn)
                .performClick()

        }

        // Any exception while reading cached credentials falls back to the default user, so the
        // form still gets values to display.
        val realm = try {
            RealmManager.Get.UserPreferences.userCredentials
        } catch (e: Exception) {
            Defaults.Cache.defaultUser()
        }

        val firstName = findViewById<MaterialEditText>(R.id.firstNameTextView)
        firstName.setText(realm!!.firstName)

        val firstSurname = findViewById<MaterialEditText>(R.id.lastNameTextView)
        firstSurname.setText(realm.lastName)

        val userEmail = findViewById<MaterialEditText>(R.id.emailTextView)
        userEmail.setText(realm.userEmail)

        //If the user image is a URL
        if (URLUtil.isValidUrl(realm.userImage)) {
            // When the stored image is a URL, only the image button is shown and the initials
            // layer is hidden.
            findViewById<ImageButton>(R.id.profilePictureImgBtn).loadImageIntoImageViewWithToken(
                realm.userImage,
                activity = this
            )

            findViewById<RelativeLayout>(R.id.secondaryProfileImageLayer).visibility =
                View.GONE

            //If the user has no image
        } else if (realm.userImage == "") {
            // With no stored image, the initials thumbnail built from first and last name replaces
            // the image button.
            findViewById<RelativeLayout>(R.id.secondaryProfileImageLayer).visibility =
                View.VISIBLE

            findViewById<ImageButton>(R.id.profilePictureImgBtn).visibility =
                View.GONE
            sessionImg.loadThumbForName("", realm.firstName, realm.lastName)

            //string which has been coded to base 64
        } else {
            // Any other non-empty value is treated as Base64 image data, the format
            // onActivityResult writes.
            val imageData = Base64.decode(realm.userImage, Base64.DEFAULT)
            findViewById<ImageButton>(R.id.profilePictureImgBtn).loadImageIntoImageViewWithToken(
                realm.userImage,
                activity = this
            )

        }

        //Setup the password requirements
        passwordRegexes.add(Pattern.compile(".*[A-Z].*"))
        // Order matters: afterTextChanged in changePasswordClick reads index 0 as the upper-case
        // rule, 1 as the lower-case rule and 2 as the digit rule.
        passwordRegexes.add(Pattern.compile(".*[a-z].*"))
        passwordRegexes.add(Pattern.compile(".*[0-9].*"))

    }

    //when a result has returned from another activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // Any returned Intent is treated as an image pick, whatever the request or result code,
        // and a null Intent is ignored.
        if (resultData != null) {
            //user has pick an image
            findViewById<RelativeLayout>(R.id.secondaryProfileImageLayer).visibility = View.GONE
            findViewById<ImageButton>(R.id.profilePictureImgBtn).visibility = View.VISIBLE
            // The picked URI is shown at once, before the compressed copy is saved.
            findViewById<ImageButton>(R.id.profilePictureImgBtn).loadImageIntoImageButton(resultData.dataString!!)

            //get the image data from the URI
            val imgBitmap =
                MediaStore.Images.Media.getBitmap(this.contentResolver, resultData.data)
            //compress to JPEG with 30% quality
            val bos = ByteArrayOutputStream()
            // Quality 30 on the 0 to 100 scale keeps the Base64 string stored in Realm small;
            // Base64.DEFAULT also inserts line breaks into the encoded text.
            imgBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos)
            //create a byte array from the bitmap
            val bArray = bos.toByteArray()
            //encode to Base64
            val imageFile = Base64.encodeToString(bArray, Base64.DEFAULT)

            //Save on the phone
            Realm.getDefaultInstance().use { it.executeTransaction { realm ->
                realm.where(UserInfoDB::class.java).findFirst()?.userImage = imageFile
            } }
        }
    }
    //</editor-fold>

    //<editor-fold desc="UI EVENTS">
    //open the gallery to pick an image
    fun changeImageOnClick(view: View) {
        //Animation
        view.startAnimation(buttonClick)
        Log.i("Cyronix", "User wants to change his profile photo")

        // ACTION_GET_CONTENT with an image MIME type lets any installed picker return an image URI
        // to onActivityResult.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "image/*"

        // Starting only when some activity resolves the Intent avoids launching with no handler;
        // otherwise the tap does nothing.
        if (i.resolveActivity(packageManager) != null) {
            startActivityForResult(i, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }
    fun onBackArrowClick(view: View) {

        onBackPressed()
    }
    fun onDoneClick(view: View) {
        view.startAnimation(buttonClick)
        // Both names must contain a non-whitespace character; otherwise an empty-field message is
        // shown and nothing is saved.
        if (findViewById<MaterialEditText>(R.id.firstNameTextView).text!!.isNotBlank() && findViewById<MaterialEditText>(
                R.id.lastNameTextView
            ).text!!.isNotBlank()
        ) {
            //get credentials
            val realmInstance = Realm.getDefaultInstance()
            // These stay null when no UserInfoDB row exists or the read throws, and the comparison
            // below treats null as "same".
            var cacheName: String? = null
            var cacheLastName: String? = null
            try {
                cacheName =
                    realmInstance.where(UserInfoDB::class.java).findFirst()?.firstName
                cacheLastName =
                    realmInstance.where(UserInfoDB::class.java).findFirst()?.lastName
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The Realm instance is closed in finally so it is released even if a query
                // throws.
                realmInstance.close()
            }

            // Returns without saving when neither name differs from the cache. For example, with
            // cache "Ana"/"Lopez", input "Ana"/"Lopez" returns, while "Ana"/"Ruiz" falls through
            // and is saved.
            if (findViewById<MaterialEditText>(R.id.firstNameTextView).text.toString() == cacheName || cacheName == null) {
                if (findViewById<MaterialEditText>(R.id.lastNameTextView).text.toString() == cacheLastName || cacheLastName == null) {
                    return
                }
            }

            // Reached only when at least one name differs from a non-null cached value.
            RealmManager.Set.UserPreferences.updateNameInCache(
                findViewById<MaterialEditText>(R.id.firstNameTextView).text.toString(),
                findViewById<MaterialEditText>(R.id.lastNameTextView).text.toString()
            )

        } else {
            createMessage(
                this,
                getString(R.string.oh_oh),
                getString(R.string.string_empty_field)
            )
        }
    }

    fun changePasswordClick(view: View) {
        var changePasswordDialog: AlertDialog? = null
        view.startAnimation(buttonClick)
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_change_password, null)

        val oldPasswordTextView =
            dialogView.findViewById<MaterialEditText>(R.id.oldPasswordTextView)
        val newPasswordTextView =
            dialogView.findViewById<MaterialEditText>(R.id.newPasswordTextView)
        val confirmPasswordTextView =
            dialogView.findViewById<MaterialEditText>(R.id.confirmPasswordTextView)
        val changeBtn =
            dialogView.findViewById<Button>(R.id.changeBtn)

        // Checks run in a fixed order and only the first failure is shown. For example, "abc12"
        // gets the length notice, "abcdef1" the upper-case notice, and "Abcdef1" clears the error.
        val checkValidityOfPassword = object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                //check if valid
                if (newPasswordTextView.text!!.length < 6) {
                    newPasswordTextView.error = getString(R.string.length_notice)
                    //pattern match
                } else if (!passwordRegexes[0].matcher(newPasswordTextView.text.toString())
                        .matches()
                ) {
                    newPasswordTextView.error = getString(R.string.upper_case_notice)
                    //pattern match
                } else if (!passwordRegexes[1].matcher(newPasswordTextView.text.toString())
                        .matches()
                ) {
                    newPasswordTextView.error = getString(R.string.lower_case_notice)
                    //pattern match
                } else if (!passwordRegexes[2].matcher(newPasswordTextView.text.toString())
                        .matches()
                ) {
                    newPasswordTextView.error = getString(R.string.numeral_notice)

                } else {
                    newPasswordTextView.error = null
                }
            }
        }
        // Compares the confirm field with the new password and sets or clears the confirm field's
        // error.
        val checkIfPasswordsMatch = object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                //check if passwords match
                if (confirmPasswordTextView.text.toString() != newPasswordTextView.text.toString()) {
                    confirmPasswordTextView.error = getString(R.string.password_do_not_match)
                } else {
                    confirmPasswordTextView.error = null
                }
            }
        }
        newPasswordTextView.setMinCharacters(6)
        newPasswordTextView.addTextChangedListener(checkValidityOfPassword)
        // This watcher is attached to both fields, so the mismatch error also updates when the new
        // password is edited after the confirmation.
        newPasswordTextView.addTextChangedListener(checkIfPasswordsMatch)
        confirmPasswordTextView.addTextChangedListener(checkIfPasswordsMatch)


        changeBtn.setOnClickListener {
            //check for empty fields
            if (newPasswordTextView.text!!.isBlank() || confirmPasswordTextView.text!!.isBlank()
            ) {
                createMessage(
                    this,
                    getString(R.string.oh_oh),
                    getString(R.string.string_empty_field)
                )
                return@setOnClickListener
            }

            // The watchers' error state acts as the validity flag here, so a field that was never
            // edited carries no error yet.
            if (newPasswordTextView.error != null || confirmPasswordTextView.error != null || confirmPasswordTextView.text.toString().isEmpty()) {
                createMessage(
                    this,
                    getString(R.string.oh_oh),
                    getString(R.string.check_password_notice)
                )
                return@setOnClickListener
            }

            // All three values go through Helper.md5 before being sent, and the callback may run
            // off the main thread, so its UI work is posted with runOnUiThread.
            APICallsV2.Post.changeUserPassword(oldPassword = Helper.md5(oldPasswordTextView.text.toString()), newPassword = Helper.md5(newPasswordTextView.text.toString()), confirmNewPassword = Helper.md5(confirmPasswordTextView.text.toString())) { success, callbackID, callbackText ->
                runOnUiThread {
                    if (success) {
                        createMessage(this, getString(R.string.oh_oh), getString(R.string.password_changed))
                    } else if (callbackText != null) {
                        runOnUiThread {
                            createMessage(this, getString(R.string.oh_oh), callbackText)
                        }
                    }
                }
            }

            // The dialog closes as soon as the request is sent, without waiting for the callback.
            // This works only because the dialog is assigned below before any click can happen.
            changePasswordDialog!!.dismiss()
        }
        val dialogTitleView: View = inflater.inflate(R.layout.dialog_custom_title, null)

        val title: TextView = dialogTitleView.findViewById(R.id.customtitlebar) as TextView
        title.text = getString(R.string.change_password)

        // Assigned after the click listener captures the variable; a button click can only happen
        // once the dialog is shown, so the listener sees it non-null.
        changePasswordDialog = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setCustomTitle(dialogTitleView)
            .setView(dialogView)
            .create()

        changePasswordDialog.show()

    }
    //</editor-fold>

}
