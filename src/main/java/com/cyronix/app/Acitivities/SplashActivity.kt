/*
 * Entry screen that reads the launch intent's data URI, shouldOpenPlayer flag and extras, starts
 * the Facebook SDK, colours the system bars and sets the download path. It then forwards
 * everything to PreLoadActivity and finishes itself.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.facebook.FacebookSdk
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R

class SplashActivity : AppCompatActivity() {


    var data:Uri? = null
    var extras: Bundle? = null
    var shouldOpenPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FacebookSdk.sdkInitialize(applicationContext)

        data = intent?.data
        // The flag defaults to false when the intent or the extra is missing.
        shouldOpenPlayer = intent?.getBooleanExtra("shouldOpenPlayer", false) ?: false
        try
        {
            extras = intent?.extras
        }
        catch (ex:Exception)
        {
            ex.printStackTrace()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
        }

        Downloads.setFileDownloadPath(this)

        val myIntent = Intent(this, PreLoadActivity::class.java)
        myIntent.putExtra("shouldOpenPlayer",shouldOpenPlayer)
        data?.let { myIntent.putExtra("universalLink", it) }

        // A "link" extra, such as from a notification, replaces the data URI under the same
        // universalLink key and adds isNotification; its value is turned into a string before
        // parsing.
        if(extras?.get("link") != null)
        {
            val urlToRegister: Uri = Uri.parse("${extras!!.get("link")}")
            myIntent.putExtra("universalLink",urlToRegister)
            myIntent.putExtra("isNotification",true)
        }

        startActivity(myIntent)
        // Finishing here keeps the splash out of the back stack, so Back from the next screen does
        // not return to it.
        this@SplashActivity.finish()
    }


}
