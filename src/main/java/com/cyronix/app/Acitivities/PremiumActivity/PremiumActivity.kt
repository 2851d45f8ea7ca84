/*
 * Shows the premium membership screen by building a monthly and a yearly Subscription from string
 * resources and reading an optional episode and flag from the launching intent. It hands the
 * episode and both plans to PremiumAdapter for a vertical list. When an episode arrives, the
 * screen's benefit lines and check icons are hidden. The close button ends the activity.
 */
package com.cyronix.app.Acitivities.PremiumActivity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.CustomClasses.Subscription
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Episode
import mehdi.sakout.fancybuttons.FancyButton

class PremiumActivity : AppCompatActivity() {

    /**
     * Both plans are created from string resources in onCreate, so they can only be read after
     * that call.
     */
    private lateinit var monthlySubscription: Subscription
    private lateinit var yearlySubscription: Subscription
    private var subscriptionList = arrayListOf<Subscription>()
    /**
     * Set from the "fromEpisode" intent extra; it stays false when the extra is absent.
     */
    var fromEpisode = false
    var episode: Episode? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up; API levels above O (27 and up) get the translucent theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setTheme(R.style.Theme_AppCompat_Translucent)
        } else {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)


        window.navigationBarColor = ContextCompat.getColor(this, R.color.dark2);
        monthlySubscription = Subscription(
            getString(R.string.membership_monthly),
            getString(R.string.monthly_free_duration),
            getString(R.string.monthly_renewal),
            getString(R.string.monthly_price)
        )

        yearlySubscription = Subscription(
            getString(R.string.membership_yearly),
            getString(R.string.yearly_free_duration),
            getString(R.string.yearly_free_duration),
            getString(R.string.yearly_price)
        )

        // Order matters because the adapter indexes this list by row position: row 0 shows the
        // monthly plan and row 1 the yearly plan.
        subscriptionList = arrayListOf(monthlySubscription, yearlySubscription)


        try {
            fromEpisode = intent.getBooleanExtra("fromEpisode", false)
        } catch (e: Exception) {

        }

        // Only the first parcelable in the array is used; a missing extra makes the cast of null
        // to Episode throw, an empty array makes first() throw, and both are caught so episode
        // stays null.
        try {
            val chosenEpisodes = intent.getParcelableArrayExtra("episodeChosen")
            episode = chosenEpisodes?.first()  as Episode
        } catch (e: Exception) {

        }

        // With an episode, the three benefit lines and their check icons are hidden.
        if (episode != null) {
            findViewById<TextView>(R.id.premiumListenText).visibility = View.GONE
            findViewById<TextView>(R.id.premiumDailyText).visibility = View.GONE
            findViewById<TextView>(R.id.premiumMembershipText).visibility = View.GONE
            findViewById<ImageButton>(R.id.check1Image).visibility = View.GONE
            findViewById<ImageButton>(R.id.check2Image).visibility = View.GONE
            findViewById<ImageButton>(R.id.check3Image).visibility = View.GONE
        }


        val adapter = PremiumAdapter(episode, subscriptionList)
        findViewById<RecyclerView>(R.id.membershipOptionsRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.membershipOptionsRecyclerView).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.membershipOptionsRecyclerView).adapter?.notifyDataSetChanged()

        findViewById<FancyButton>(R.id.continuePremiumButton).setOnClickListener {
        }


        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            finish()
        }

    }
}
