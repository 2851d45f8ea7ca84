/*
 * Redeems a coupon code typed into a text field. claimBtnClick rejects empty input with a toast,
 * otherwise animates the button and sends the code to couponsAPI. The result callback runs on the
 * main thread, stops the animation and, on success, sets a TempMemory flag, leaves the screen and
 * shows a success toast; a failure shows a toast and keeps the screen open.
 */
package com.cyronix.app.Acitivities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyronix.app.APIsV2.Deprecated.APIs.POST.couponsAPI
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.torvirel.base.GlobalValues.TempMemory

class PromoActivity : AppCompatActivity() {

    var claimBtn : RoundButton? = null
    var couponsEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo)
        this.claimBtn = findViewById(R.id.claimBtn)
        this.couponsEditText = findViewById(R.id.couponsEditText)
    }

    fun claimBtnClick(view: View){
        // Only emptiness is checked, so a code made of spaces is still sent.
        if(this.couponsEditText!!.text.isNotEmpty()) {
            this.claimBtn!!.startAnimation()
            couponsAPI.redeemCoupon(couponCode = this.couponsEditText!!.text.toString()){ success ->
                runOnUiThread {
                    this.claimBtn!!.revertAnimation()
                    if(success){
                        // Raised before going back, so the flag is already set when this screen
                        // closes.
                        TempMemory.shouldReloadUntimePlaylist = true
                        onBackPressed()
                        Toast.makeText(this, getString(R.string.coupon_success), Toast.LENGTH_LONG).show()

                    } else {
                        Toast.makeText(this, getString(R.string.coupon_failed), Toast.LENGTH_LONG).show()
                    }
                }
            }

        } else {
            Toast.makeText(this, getString(R.string.please_enter_a_coupon_code), Toast.LENGTH_LONG).show()
        }
    }

    fun onBackArrowClick(view: View){
        onBackPressed()
    }
}
