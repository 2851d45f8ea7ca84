/*
 * Shows interests as tappable chips in a RecyclerView, where tapping a chip selects it and inserts
 * its sub-interests right after it, and tapping again deselects it and removes them. Selection
 * state lives in companion-object lists that every instance shares. Each tap reads parent and
 * child links from the Realm SubInterestCache table, and each helper opens the default Realm and
 * closes it before returning. After a tap the whole list is redrawn, and stylizeButtons then picks
 * each chip's font and color from those shared lists.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.CustomClasses.toDP
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.marozzi.roundbutton.RoundButtonHelper
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.SubInterestCache

import io.realm.Realm
import io.realm.RealmResults

/**
 * mInterest is the live row list: addSubInterests and removeSubInterests insert into it and delete
 * from it, so the caller's ArrayList changes as the user taps.
 */
open class InterestsChipAdapter(private val mInterest: ArrayList<InterestCache>) : RecyclerView.Adapter<InterestsChipAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder and read with !! while binding; RecyclerView creates a holder
     * before binding one, so it is set by then.
     */
    var context: Context? = null
    private val buttonClick = AlphaAnimation(1f, .7f)
    private val buttonLongClick = AlphaAnimation(1f, .5f)

    @Suppress("NAME_SHADOWING", "PrivatePropertyName")
    private val KEY_INTEREST = "interestChosen"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Refills parentChip and childChip from Realm on every holder creation without clearing
        // them, so ids can repeat, which the contains checks ignore.
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        checkWhichIsParentAndWhichIsChild()
        return ViewHolder(inflater.inflate(R.layout.item_interest_chip, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val interest = mInterest[position]

        val interestChip = viewHolder.interestChip

        interestChip.text = interest.interestName
        interestChip.setPadding(context!!.toDP(10), 0, context!!.toDP(10), 0)

        stylizeButtons(interest, interestChip)

        // position is the index at bind time, while the insert point comes from mInterest.indexOf,
        // so it follows the list as it is now.
        viewHolder.itemView.findViewById<RoundButton>(R.id.choiceBtn).setOnClickListener {
            it.startAnimation(buttonClick)
            Log.i("Position", position.toString())
            // On select, the id and position are recorded, any sub-interests already shown are
            // removed, and they are inserted again after the chip; tapping index 2 with three
            // sub-interests puts them at indices 3 to 5.
            if (!interestSelected.contains(interest.interestID)) {
                interestSelected.add(interest.interestID)
                positionSelected.add(position)
                removeSubInterests(interest.interestID)
                addSubInterests(interest.interestID, mInterest.indexOf(interest), true)
            } else if (interestSelected.contains(interest.interestID)){
                removeAll(interestSelected, interest.interestID)
                removeAll(positionSelected, position)
                removeAll(parentOfSelectedChild, interest.interestID)
                removeSubInterests(interest.interestID)
                clearParentIfNoChildSelected(interest.interestID)
            }
            // This runs only on select. A chosen sub-interest takes its parent out of
            // interestSelected and marks it in parentOfSelectedChild.
            if (interestSelected.contains(interest.interestID)) isInterestASubCategory(interest.interestID)
            // A full refresh redraws the parent chip's color too, not only the tapped chip.
            notifyDataSetChanged()
            Log.i("SelectedInterests", interestSelected.toString())
        }

        val onLongClick = View.OnLongClickListener {
            it.startAnimation(buttonLongClick)
            // Returning true consumes the long press, so no click fires after it.
            true
        }
        viewHolder.itemView.setOnLongClickListener(onLongClick)
    }

    fun stylizeButtons(interest: InterestCache, interestChip: RoundButton) {
        //Set parent category font
        if (parentChip.contains(interest.interestID)) {
            interestChip.typeface = Typeface.createFromAsset(context!!.assets, "fonts/poppins_bold.ttf")
        } else {
            interestChip.typeface = Typeface.createFromAsset(context!!.assets, "fonts/poppins.ttf")
        }

        //Set background for buttons
        try {
            // Any exception here, such as a color string that parseColor rejects, is caught and
            // ignored, and the chip keeps its earlier look.
            val builder: RoundButtonHelper.Builder = RoundButton.newBuilder()
                    .withCornerRadius(context!!.toDP(5))
            // In effect the selected color is used when the id is in interestSelected, or when it
            // is a parent not itself selected but listed in parentOfSelectedChild; otherwise the
            // unselected color is used. Example: parent 7 after its sub-interest 12 is chosen is
            // out of interestSelected but in parentOfSelectedChild, so it stays colored.
            if (!interestSelected.contains(interest.interestID) && parentChip.contains(interest.interestID) && parentOfSelectedChild.contains(interest.interestID)) {
                builder.withBackgroundColor(Color.parseColor(interest.interestSelectedColor))
            } else if (!interestSelected.contains(interest.interestID) && parentChip.contains(interest.interestID) && !parentOfSelectedChild.contains(interest.interestID)) {
                builder.withBackgroundColor(Color.parseColor(interest.interestUnselectedColor))
            } else if (!interestSelected.contains(interest.interestID) && !parentChip.contains(interest.interestID)) {
                builder.withBackgroundColor(Color.parseColor(interest.interestUnselectedColor))
            } else if (interestSelected.contains(interest.interestID) && !parentChip.contains(interest.interestID)) {
                builder.withBackgroundColor(Color.parseColor(interest.interestSelectedColor))
            } else if (interestSelected.contains(interest.interestID) && parentChip.contains(interest.interestID)) {
                builder.withBackgroundColor(Color.parseColor(interest.interestSelectedColor))
            }
            interestChip.setCustomizations(builder)
        } catch (e: Exception) {
        }
    }

    /**
     * Called when a sub-interest is picked, so the parent counts as selected through its child
     * rather than directly.
     */
    fun removeParentInterestFromArray(parentInterest: Int) {
        interestSelected.remove(parentInterest)
        parentOfSelectedChild.add(parentInterest)
        notifyDataSetChanged()
    }

    /**
     * Finds the parent of the deselected id and returns early if the id is not a sub-interest; if
     * no other child of that parent is still in interestSelected, the parent leaves
     * parentOfSelectedChild. The finally block closes Realm on the early return too.
     */
    private fun clearParentIfNoChildSelected(subInterest: Int) {
        val mRealm = Realm.getDefaultInstance()
        try {
            val library = mRealm.where(SubInterestCache::class.java).findAll()
            val parent = library.firstOrNull { it.subInterestID == subInterest }?.parentInterestID ?: return
            if (library.none { it.parentInterestID == parent && interestSelected.contains(it.subInterestID) }) {
                removeAll(parentOfSelectedChild, parent)
            }
        } finally {
            mRealm.close()
        }
    }

    /**
     * Scans every SubInterestCache row, and the first row whose subInterestID matches passes its
     * parent to removeParentInterestFromArray; a null row compares as -1. Realm is closed on both
     * exits.
     */
    fun isInterestASubCategory(selectedInterest: Int): Boolean {
        @Suppress("LocalVariableName")
        val mRealm = Realm.getDefaultInstance()
        val interestLibrary: RealmResults<SubInterestCache> = mRealm.where(SubInterestCache::class.java).findAll()
        if (interestLibrary.size > 0) {
            for (x in interestLibrary.indices) {
                if (selectedInterest == interestLibrary[x]?.subInterestID ?: -1) {
                    Log.i("CyronixInterest", "Chosen interest is a subcategory")
                    interestLibrary[x]?.let { removeParentInterestFromArray(it.parentInterestID) }
                    mRealm.close()
                    return true
                }
            }
        }
        mRealm.close()
        return false
    }

    /**
     * Each SubInterestCache row whose parentInterestID matches is copied into a new InterestCache;
     * the string templates turn a null field into the text null.
     */
    fun addSubInterests(parentInterest: Int, parentInterestIndex: Int, shouldNotifyDataSet: Boolean) {
        @Suppress("LocalVariableName")
        val mRealm = Realm.getDefaultInstance()
        val interestLibrary: RealmResults<SubInterestCache> = mRealm.where(SubInterestCache::class.java).findAll()
        val interestsToAdd = ArrayList<InterestCache>()
        if (interestLibrary.size > 0) {
            for (x in interestLibrary.indices) {
                if (parentInterest == interestLibrary[x]?.parentInterestID?:-1) {
                    val interest = InterestCache()

                    interest.interestID = interestLibrary[x]?.subInterestID!!
                    interest.interestImageURL = "${interestLibrary[x]?.subInterestImageUrl}"
                    interest.interestName = interestLibrary[x]?.subInterestName ?: ""
                    interest.interestSelectedColor = "${interestLibrary[x]?.interestSelectedColor}"
                    interest.interestUnselectedColor = "${interestLibrary[x]?.interestUnselectedColor}"

                    interestsToAdd.add(interest)
                }
            }
        }

        mRealm.close()

        // Inserts after the parent; if indexOf returned -1, the rows go in at index 0.
        mInterest.addAll(parentInterestIndex + 1, interestsToAdd)

        if (interestsToAdd.isNotEmpty() && shouldNotifyDataSet) {
            notifyItemInserted(parentInterestIndex + 1)
        }
    }

    /**
     * Removes from mInterest every row that is a direct sub-interest of parentInterest and also
     * unselects it; deeper levels are not touched. It refreshes only if something was removed.
     */
    fun removeSubInterests(parentInterest: Int) {

        @Suppress("LocalVariableName")
        val mRealm = Realm.getDefaultInstance()
        val interestLibrary: RealmResults<SubInterestCache> = mRealm.where(SubInterestCache::class.java).findAll()
        val interestsToRemove = ArrayList<InterestCache>()
        if (interestLibrary.size > 0) {
            for (x in interestLibrary.indices) {
                if (parentInterest == interestLibrary[x]?.parentInterestID) {
                    val interest = InterestCache()
                    for (y in mInterest) {
                        if (y.interestID == interestLibrary[x]?.subInterestID) {
                            interestsToRemove.add(y)
                            interestSelected.remove(interestLibrary[x]?.subInterestID)
                        }
                    }
                }
            }
        }

        mRealm.close()

        mInterest.removeAll(interestsToRemove)

        if (interestsToRemove.isNotEmpty()) {
            notifyDataSetChanged()
        }
    }

    @Suppress("LocalVariableName")
    fun checkWhichIsParentAndWhichIsChild(){
        val mRealm = Realm.getDefaultInstance()
        val interestLibrary: RealmResults<InterestCache> = mRealm.where(InterestCache::class.java).findAll()
        val subInterestLibrary: RealmResults<SubInterestCache> = mRealm.where(SubInterestCache::class.java).findAll()

        for (x in interestLibrary){
            parentChip.add(x.interestID)
        }

        for (x in subInterestLibrary){
            childChip.add(x.subInterestID)
        }
        mRealm.close()
    }

    override fun getItemCount(): Int {
        return mInterest.size
    }

    /**
     * ArrayList.remove drops only the first match, so this loops until no copy is left; [4, 9, 4]
     * with 4 becomes [9].
     */
    fun removeAll(list: MutableList<Int>, element: Int?) {
        while (list.contains(element)) {
            list.remove(element!!)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var interestChip: RoundButton = itemView.findViewById<View>(R.id.choiceBtn) as RoundButton
    }

    /**
     * Companion lists are shared by all instances and outlive any one adapter, so selections stay
     * when the adapter is recreated.
     */
    companion object {

        var interestSelected = ArrayList<Int>()
        var positionSelected = ArrayList<Int>()
        var parentOfSelectedChild = ArrayList<Int>()
        var parentsSelectedWithNoChildren = ArrayList<Int>()
        var parentChip = ArrayList<Int>()
        var childChip = ArrayList<Int>()
    }
}
