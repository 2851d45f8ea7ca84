/*
 * Shows the player screen's four fixed cards for one episode: the podcast with a follow button,
 * the expandable episode description, the play queue, and a horizontal row of recommended
 * podcasts. getItemViewType maps positions 0 to 3 onto the four holder classes. Before it builds a
 * holder, onCreateViewHolder stores the parent's context in the shared context field, because the
 * holders' init blocks read it with !!. Each holder fills its views once in init, and only the
 * queue and recommendation holders refresh their nested lists on bind. Queue drags and swipes act
 * on AudioPlayerV2Engine's shared queue and current index, and the nested list is then notified.
 */
package com.cyronix.app.AudioPlayerV2.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.SmallSquareAdapter
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.OnStartDragListener
import com.cyronix.app.CustomClasses.SwipeToEditListCallback
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode

import mehdi.sakout.fancybuttons.FancyButton

/**
 * The episode supplies the podcast, the description and the recommendations, but the queue card
 * reads AudioPlayerV2Engine instead.
 */
class ScrollingAdapter(private val episode: Episode) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnStartDragListener {
    /**
     * Set in onCreateViewHolder and read with !! by the holders' init blocks, so a holder can only
     * be built after that call has stored it.
     */
    var context: Context? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    /**
     * Holds the most recently inflated card view, and each onCreateViewHolder call replaces it.
     */
    var theView: View? = null
    /**
     * View-type ids returned by getItemViewType. Any type other than podcast, queue or recommended
     * falls through to the episode detail card in onCreateViewHolder.
     */
    private val KEY_PLAYER_PODCAST_ITEM = 10000001
    private val KEY_PLAYER_EPISODE_ITEM = 10000002
    val KEY_PLAYER_QUEUE_ITEM = 10000003
    val KEY_PLAYER_RECOMMENDED_ITEM = 10000004

    /**
     * Fade played on a card when it is tapped. The long-press fade goes further, down to half
     * opacity.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    /**
     * Picks the layout by view type. The queue and recommendation cards share one layout with a
     * title and a nested RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context

        return if (viewType == KEY_PLAYER_PODCAST_ITEM) {
            theView = LayoutInflater.from(context).inflate(R.layout.item_player_scrolling_card_podcast, parent, false)
            PlayerPodcastViewHolder(theView!!)
        } else if (viewType == KEY_PLAYER_QUEUE_ITEM) {
            theView = LayoutInflater.from(context).inflate(R.layout.item_player_scrolling_card_recycler_view, parent, false)
            PlayerQueueViewHolder(theView!!)
        } else if (viewType == KEY_PLAYER_RECOMMENDED_ITEM) {
            theView = LayoutInflater.from(context).inflate(R.layout.item_player_scrolling_card_recycler_view, parent, false)
            PlayerRecommendationViewHolder(theView!!)
        } else {
            theView = inflater.inflate(R.layout.item_player_scrolling_card_episode_detail, parent, false)
            PlayerEpisodeDetailViewHolder(theView!!)
        }
    }

    /**
     * Only the two list cards do work on bind, by re-notifying their nested adapters. Exceptions
     * are printed and dropped, so a failing refresh does not stop the outer list from binding.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {
            when (viewHolder) {
                is PlayerQueueViewHolder -> viewHolder.bindView(position)
                is PlayerRecommendationViewHolder -> viewHolder.bindView(position)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Position 0 is the podcast, 1 the description, 2 the queue, and 3 the recommendations, since
     * getItemCount returns 4.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> KEY_PLAYER_PODCAST_ITEM
            1 -> KEY_PLAYER_EPISODE_ITEM
            2 -> KEY_PLAYER_QUEUE_ITEM
            else -> KEY_PLAYER_RECOMMENDED_ITEM

        }
    }

    /**
     * Starts a drag through the adapter-level helper field when a holder is given, and ignores a
     * null holder.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) this.mItemTouchHelper!!.startDrag(viewHolder)
    }

    override fun getItemCount(): Int {
        return 4
    }


    /**
     * Card for the episode's podcast: its image, its name, a follow button, and a tap that opens
     * the podcast's detail page.
     */
    inner class PlayerPodcastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val podcastItemImg: ImageView = itemView.findViewById(R.id.podcastImageView)
        private val podcastItemTitle: TextView = itemView.findViewById(R.id.cardPodcastTitleTextView)
        private val followItemButton: FancyButton = itemView.findViewById(R.id.cardFollowButton)

        init {
            // Throws if the episode has no podcast.
            val episodePodcast = episode.episodePodcast!!
            //check if its followed
            AppFunctions.PodcastFunctions.isFollowed = false
            // With no subscription playlist loaded the loop is skipped, the shared flag stays
            // false, and the button keeps its inflated look.
            APIMemoryV2.userSubscriptionsPlaylist?.let {
                for (subPodcast in it.playlistPodcasts!!) {
                    if (subPodcast.podcastID == episodePodcast.podcastID) {
                        AppFunctions.PodcastFunctions.isFollowed = true
                        followItemButton.setBackgroundColor(Color.LTGRAY)
                        followItemButton.setText(followItemButton.context.getString(R.string.string_following))
                        followItemButton.setIconResource(R.mipmap.ic_check_white)
                        // Stops at the first matching id, so a podcast listed twice in the
                        // playlist changes nothing.
                        break
                    }
                }
            }

            podcastItemTitle.text = episodePodcast.podcastName
            // Loads a 150 by 150 image of the podcast through the proxy helper, keyed by the
            // podcast id as text.
            loadImageFromProxyIntoImageView(podcastItemImg, "podcast", episodePodcast.podcastID.toString(), 150f, 150f, context!!)

            followItemButton.setOnClickListener {
                // The follow call works on the shared isFollowed flag, so updateFollowButton runs
                // after it and redraws from whatever value the call leaves.
                AppFunctions.PodcastFunctions.followButtonTapped(episodePodcast)
                updateFollowButton()
            }

            itemView.setOnClickListener { view ->
                view.startAnimation(buttonClick)
                val intent = Intent(itemView.context, ProviderDetailActivity::class.java)
                // The podcast is passed to the detail activity as a Parcelable under KEY_PROVIDER.
                intent.putExtra(KEY_PROVIDER, episodePodcast as Parcelable)
                itemView.context.startActivity(intent)
            }
            itemView.setOnLongClickListener { view ->
                view.startAnimation(buttonLongClick)
                // Returning true consumes the long press, so only the fade runs and no click
                // follows.
                true
            }
        }

        /**
         * Redraws the button from the shared isFollowed flag. False gives the blue follow style,
         * and true gives the grey following style with a check icon, the same style init applies.
         */
        private fun updateFollowButton() {
            if (!AppFunctions.PodcastFunctions.isFollowed) {
                followItemButton.setBackgroundColor(followItemButton.context.resources.getColor(R.color.blueAlternative))
                followItemButton.setText(followItemButton.context.getString(R.string.string_follow))
                followItemButton.setIconResource(R.mipmap.ic_follow)
            } else {
                followItemButton.setBackgroundColor(Color.LTGRAY)
                followItemButton.setText(followItemButton.context.getString(R.string.string_following))
                followItemButton.setIconResource(R.mipmap.ic_check_white)
            }
        }
    }

    /**
     * Card for the episode description, with a more/less arrow and label that drive the expandable
     * text view.
     */
    inner class PlayerEpisodeDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val episodeDetailText: ExpandableTextView = itemView.findViewById(R.id.expand_text_view)
        var moreLessButton: ImageButton = itemView.findViewById(R.id.moreLessButton)
        var moreLessText: TextView = itemView.findViewById(R.id.moreLessTextView)

        init {
            episodeDetailText.setText(episode.episodeDescription)
            // Runs after the text is set, because it measures that text.
            adjustViewIfDescriptionIsTooShort()

            // The arrow and the label both forward their tap to the expandable view's own
            // expand_collapse button. The library then toggles its state, and the listener below
            // updates the arrow and the label.
            moreLessButton.setOnClickListener { _ -> episodeDetailText.findViewById<ImageButton>(R.id.expand_collapse).performClick() }
            moreLessText.setOnClickListener { _ -> episodeDetailText.findViewById<ImageButton>(R.id.expand_collapse).performClick() }
            // Keeps the label and arrow in step with the expanded state: expanded shows "less",
            // collapsed shows "more".
            episodeDetailText.setOnExpandStateChangeListener { _, isExpanded ->
                if (isExpanded) {
                    moreLessText.text = episodeDetailText.context.getString(R.string.string_less)
                    moreLessButton.setImageResource(R.mipmap.ic_arrow_less)
                } else {
                    moreLessText.text = episodeDetailText.context.getString(R.string.string_more)
                    moreLessButton.setImageResource(R.mipmap.ic_arrow_more)
                }
            }
        }

        fun bindView(position: Int) {

        }

        /**
         * Estimates how many characters fit in one screen-wide line, then hides the more/less
         * controls when the text is shorter than three such lines. It measures with the paint of
         * the expandable view's first child, cast to TextView, against the full display width
         * rather than the view's own width.
         */
        private fun adjustViewIfDescriptionIsTooShort() {
            val metrics = DisplayMetrics()
            // Needs the engine's current activity to be set, since it is dereferenced with !!.
            AudioPlayerV2Engine.currentActivity!!.windowManager.defaultDisplay.getMetrics(metrics)
            val screenWidth = metrics.widthPixels
            var i = 0
            val tv = episodeDetailText.getChildAt(0) as TextView
            val paint = tv.paint
            // count how many characters fit into one screen-wide line
            for (index in episodeDetailText.text!!.indices) {
                i++
                if (paint.measureText(episodeDetailText.text!!, 0, i) > screenWidth) {
                    break
                }
            }
            Log.i("Cyronix", i.toString())
            // hide the more/less controls when the description fits in fewer than three lines
            if (episodeDetailText.text!!.length < i * 3) {
                moreLessButton.visibility = View.INVISIBLE
                moreLessText.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Card titled with the you-may-like string, showing the episode's recommended podcasts in a
     * horizontal list.
     */
    inner class PlayerRecommendationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var itemRecyclerView: RecyclerView = itemView.findViewById(R.id.itemRecyclerView)


        init {
            itemTitle.text = context!!.getString(R.string.you_may_like)

            val dummyCategory = Category.CREATOR
            // Throws if the episode has no recommendation list.
            val recommendedPodcasts = episode.recommendedPodcasts!!
            // Wraps the recommendations in a Category with id -1 and empty strings, because
            // SmallSquareAdapter takes a Category.
            val dummyCat = Category(-1, "", "", "", recommendedPodcasts)

            val smallSquareAdapter = SmallSquareAdapter(dummyCat, "Player")
            itemRecyclerView.adapter = smallSquareAdapter
            itemRecyclerView.layoutManager = LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
            itemRecyclerView.adapter!!.notifyDataSetChanged()
            // Nested scrolling is turned off so the horizontal list stays out of the outer list's
            // nested scroll.
            itemRecyclerView.isNestedScrollingEnabled = false
        }

        /**
         * Re-notifies the nested adapter so it redraws from its current data.
         */
        fun bindView(position: Int) {
            itemRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Card listing the engine's play queue. Rows other than the current episode can be dragged by
     * their handle to reorder, or swiped left to remove.
     */
    inner class PlayerQueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        private var itemRecyclerView: RecyclerView = itemView.findViewById(R.id.itemRecyclerView)


        init {
            itemTitle.text = context!!.getString(R.string.your_queue)

            val episodesToPlay = AudioPlayerV2Engine.episodesToPlay
            // The nested adapter is built over the engine's episodesToPlay, the same list the
            // callbacks below index into.
            val adapter = EpisodeQueueScrollingAdapter(episodesToPlay)
            itemRecyclerView.adapter = adapter
            val layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
            itemRecyclerView.layoutManager = layoutManager
            itemRecyclerView.adapter!!.notifyDataSetChanged()

            val mItemTouchHelperCallback = object : SwipeToEditListCallback(context!!) {
                // A drop onto the current episode's position is turned into a move from a row to
                // itself, followed by a full redraw. For example, with current index 2, dragging
                // row 4 onto row 2 sends a move from 4 to 4, while dragging it onto row 3 sends a
                // move from 4 to 3. Returning true tells the helper that every move was accepted.
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    val mAdapter = recyclerView.adapter as EpisodeQueueScrollingAdapter
                    val from = viewHolder.adapterPosition
                    val to = target.adapterPosition
                    if (to != AudioPlayerV2Engine.currentIndex) {
                        AudioPlayerV2Engine.moveEpisode(from, to, context!!)
                        mAdapter.notifyItemMoved(from, to)
                    } else {
                        AudioPlayerV2Engine.moveEpisode(from, from, context!!)
                        mAdapter.notifyItemMoved(from, from)
                        mAdapter.notifyDataSetChanged()
                    }
                    return true
                }

                // A swipe removes a row only while its position lies inside the queue and the
                // queue holds more than one episode. If the swiped row is the current episode,
                // playback is paused if it is playing, the index steps forward one, and the next
                // episode starts before the removal. In every other case, such as the last
                // remaining episode, playback is paused and the player activity is closed if it is
                // the current activity.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    if (viewHolder.adapterPosition < AudioPlayerV2Engine.episodesToPlay.size && AudioPlayerV2Engine.episodesToPlay.size != 1) {
                        if (AudioPlayerV2Engine.currentIndex == viewHolder.adapterPosition) {
                            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                                AppFunctions.PlayerFunctions.playPauseOnPressed(context!!)
                            }
                            AudioPlayerV2Engine.currentIndex += 1
                            AudioPlayerV2Engine.playFromUrl()
                        }

                        // Removal comes after the index step. The player's UI is then refreshed by
                        // casting the engine's current activity to AudioPlayerV2.
                        AudioPlayerV2Engine.removeEpisodesFromQueue(viewHolder.adapterPosition, context!!)
                        (AudioPlayerV2Engine.currentActivity as AudioPlayerV2).updateUI()
                        this@ScrollingAdapter.notifyItemChanged(viewHolder.adapterPosition)
                    } else {
                        if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                            AppFunctions.PlayerFunctions.playPauseOnPressed(context!!)
                        }
                        if (AudioPlayerV2Engine.currentActivity is AudioPlayerV2) {
                            (AudioPlayerV2Engine.currentActivity as AudioPlayerV2).finish()
                        }
                    }
                }

                // Returns no swipe directions for PlayerQueueViewHolder holders, and falls back to
                // the parent callback for all others.
                override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                    if (viewHolder is PlayerQueueViewHolder) return 0
                    return super.getSwipeDirs(recyclerView, viewHolder)
                }

                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                }

                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                }

                // The row at the engine's current index gets no flags, so it can be neither
                // dragged nor swiped. Every other row can move up or down and be swiped left.
                override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                    if (AudioPlayerV2Engine.currentIndex != viewHolder.adapterPosition) {
                        return ItemTouchHelper.SimpleCallback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT)
                    }
                    return 0
                }
            }
            // A local helper, separate from the adapter's mItemTouchHelper field, and the one the
            // drag handles below use.
            val mItemTouchHelper = ItemTouchHelper(mItemTouchHelperCallback)
            mItemTouchHelper.attachToRecyclerView(itemRecyclerView)
            // The drag buttons are on the queue rows, which exist only once the queue is laid out,
            // so each row's handle is wired as the row is attached and drags that row.
            itemRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // Consumes every touch on the handle, and starts a drag of that attached row
                    // on the first finger down.
                    view.findViewById<ImageButton>(R.id.dragButton).setOnTouchListener { _, motionEvent ->
                        if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                            mItemTouchHelper.startDrag(itemRecyclerView.getChildViewHolder(view))
                        }
                        true
                    }
                }

                // Nothing is undone on detach, and a row that is attached again gets a fresh
                // listener.
                override fun onChildViewDetachedFromWindow(view: View) {}
            })
            itemRecyclerView.adapter!!.notifyDataSetChanged()
            // The nested list itself neither takes focus nor handles clicks, so input goes to its
            // rows.
            itemRecyclerView.isFocusable = false
            itemRecyclerView.isClickable = false
        }

        /**
         * Re-notifies the queue adapter so it redraws after the engine's queue has changed. Errors
         * are printed and dropped.
         */
        fun bindView(position: Int) {
            try {
                itemRecyclerView.adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
