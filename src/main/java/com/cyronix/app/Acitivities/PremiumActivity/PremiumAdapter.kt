/*
 * Fills the premium list with one row per Subscription, writing each plan's four texts and the
 * shared benefit strings into a row inflated from item_premium_option. The row count comes from
 * the options list, and a row's position indexes that list directly. Tapping a row marks its
 * position in that holder's own selection list and gives that row's border the highlighted
 * background. The passed episode is only stored, and EpisodeDetailViewHolder looks up play, image
 * and title views.
 */
package com.cyronix.app.Acitivities.PremiumActivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.CustomClasses.Subscription
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Episode
import mehdi.sakout.fancybuttons.FancyButton

class PremiumAdapter(
    private val episode: Episode? = null,
    private val membershipOptions: ArrayList<Subscription>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder.
     */
    val KEY_HEADER_EPISODE = 10000001
    val KEY_PREMIUM_OPTIONS = 10000002
    /**
     * Captured from the parent in onCreateViewHolder; bindView reads strings through it, so it is
     * null until the first holder is created.
     */
    var context: Context? = null

    /**
     * Holds whichever row view was inflated last and is replaced on each onCreateViewHolder call.
     */
    var theView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        context = parent.context
        // Both branches inflate item_premium_option and return PremiumSelectionViewHolder, so the
        // header type given to position 0 still gets an option row.
        if (viewType == KEY_PREMIUM_OPTIONS) {
            var view = LayoutInflater.from(context).inflate(
                R.layout.item_premium_option,
                parent, false
            )
            theView = view
            return PremiumSelectionViewHolder(view)
        } else {
            var view = LayoutInflater.from(context).inflate(
                R.layout.item_premium_option,
                parent, false
            )
            theView = view
            return PremiumSelectionViewHolder(view)
        }

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Dispatches on the holder's class; only PremiumSelectionViewHolder rows get data bound,
        // using the adapter position as the index into membershipOptions.
        when (holder) {
            is PremiumSelectionViewHolder -> {
                holder.bindView(position)
            }
            is EpisodeDetailViewHolder -> {

            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 maps to KEY_HEADER_EPISODE and every other position to KEY_PREMIUM_OPTIONS.
        return when (position) {
            0 -> KEY_HEADER_EPISODE
            1 -> KEY_PREMIUM_OPTIONS
            else -> KEY_PREMIUM_OPTIONS
        }
    }


    /**
     * One row per option, so the two plans give positions 0 and 1.
     */
    override fun getItemCount(): Int {
        return membershipOptions.size
    }


    inner class EpisodeDetailViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView
        var itemTitle: TextView
        private val itemButton: FancyButton
        private val itemPlayButton: ImageView

        init {
            itemButton = itemView.findViewById(R.id.playBtn)
            itemPlayButton = itemView.findViewById(R.id.playImgView)
            itemImage = itemView.findViewById(R.id.itemImgView)
            itemTitle = itemView.findViewById(R.id.itemTextView)
        }
    }


    inner class PremiumSelectionViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val membershipTitleTextView: TextView
        private val membershipSubTextView: TextView
        private val membershipDescriptionTextView: TextView
        private val membershipPriceTextView: TextView
        private val borderView: View
        private val premiumListenText: TextView
        private val premiumDailyText: TextView
        private val premiumMembershipText: TextView
        /**
         * One false per option, created separately for each holder; with two options it starts as
         * [false, false].
         */
        var selectedArray = ArrayList(membershipOptions.map { false })

        init {
            membershipTitleTextView = itemView.findViewById(R.id.membershipTitle)
            membershipSubTextView = itemView.findViewById(R.id.membershipSubText)
            membershipDescriptionTextView = itemView.findViewById(R.id.membershipDescriptionText)
            membershipPriceTextView = itemView.findViewById(R.id.membershipPayment)
            borderView = itemView.findViewById(R.id.borderView1)
            premiumListenText = itemView.findViewById(R.id.premiumListenText)
            premiumDailyText = itemView.findViewById(R.id.premiumDailyText)
            premiumMembershipText = itemView.findViewById(R.id.premiumMembershipText)


        }

        fun bindView(position: Int) {
            membershipTitleTextView.text = membershipOptions[position].mainText
            membershipSubTextView.text = membershipOptions[position].secondaryText
            membershipDescriptionTextView.text = membershipOptions[position].tertiaryText
            membershipPriceTextView.text = membershipOptions[position].priceText

            // Safe calls leave these texts null if context was never set.
            premiumListenText.text = context?.getString(R.string.premium_listen)
            premiumDailyText.text = context?.getString(R.string.premium_daily)
            premiumMembershipText.text = context?.getString(R.string.premium_membership)

            itemView.setOnClickListener {
                // Clears every flag and then marks the tapped row, so tapping row 1 of two gives
                // [false, true].
                for (check in 0 until selectedArray.size) {
                    if (selectedArray[check]) {
                        selectedArray[check] = false
                    }
                }
                selectedArray[position] = true
                // The flag was just set to true, so this row's border always gets
                // rounded_shape_border on a tap.
                if (selectedArray[position]) {
                    borderView.setBackgroundResource(R.drawable.rounded_shape_border)
                } else {
                    borderView.setBackgroundResource(R.drawable.rounded_shape_dark)
                }
            }

        }

    }
}
