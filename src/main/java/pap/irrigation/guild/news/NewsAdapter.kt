/*
 * A RecyclerView adapter shows a mixed list of news posts and warning rows, choosing each row's
 * layout from the item's itemType. The two warning types share one layout, and any other type gets
 * the news layout, though only type 0 is filled in when bound. User actions go back through
 * Listener: tapping a warning reports its type, dismissing one reports it and removes it from
 * items, and the edit icon hands over the post. Holders read items by their current
 * adapterPosition, so any change to the list needs a matching notify call.
 */
package pap.irrigation.guild.news

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.MainItem
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.Visibility

/**
 * The adapter removes dismissed warnings from this list itself, so the list's size and order
 * change under the caller.
 */
class NewsAdapter(val activity: Activity, val lifeCycle: Lifecycle, var items: ArrayList<MainItem>, var listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val inflater = LayoutInflater.from(activity)

    interface Listener {
        fun onWarningClick(itemType: Int)
        fun onWarningDismiss(itemType: Int)

        fun onEdit(_item: MainItem)

    }

    /**
     * viewType is the itemType returned by getItemViewType, so both warning constants inflate
     * warning_item and every other value, including 0, inflates news_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == ConstantStrings.ITEM_TYPE_IRRIGATION_INFO_WARNING) {
            val view = inflater.inflate(pap.irrigation.guild.R.layout.warning_item, parent, false)
            return WarningViewHolder(view)
        } else if (viewType == ConstantStrings.ITEM_TYPE_PROFILE_WARNING) {
            /**
             * when user has not entered profile details
             */
            val view = inflater.inflate(pap.irrigation.guild.R.layout.warning_item, parent, false)
            return WarningViewHolder(view)
        } else {
            val view = inflater.inflate(pap.irrigation.guild.R.layout.news_item, parent, false)
            return ItemViewHolder(view)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Returning itemType makes RecyclerView reuse a holder only for items of the same type, which
     * keeps the casts in onBindViewHolder matched to their holder classes.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type checks are separate ifs, so an item whose type is neither warning constant nor
        // 0 gets a news holder but is not filled in, and keeps what a recycled holder last showed.
        val item = items[position]
        /**
         * PROFILE WARNING
         */
        if (item.itemType == ConstantStrings.ITEM_TYPE_PROFILE_WARNING) {
            (holder as WarningViewHolder).title.setText("உங்கள் சுய விபரத்தை பதிவிடவும்")
        }
        /**
         * IRRIGATION INFO WARNING
         */
        if (item.itemType == ConstantStrings.ITEM_TYPE_IRRIGATION_INFO_WARNING) {
            (holder as WarningViewHolder).title.setText("உங்கள் பாசன விபரங்களை பதிவிடவும்")
        }


        if (item.itemType == 0) {
            (holder as ItemViewHolder).title.setText(item.title)
            holder.body.setText(item.body)
            holder.date.setText(item.updated_at)
            // Both media views are hidden first because holders are recycled; without this, a row
            // that showed a video could keep it for a post with only an image. At most one is then
            // shown, and a video takes precedence over an image.
            Visibility.gone(holder.youtubeVideo)
            Visibility.gone(holder.image)
            if (item.youtubeVideo != null) {
                Visibility.visible(holder.youtubeVideo)
                lifeCycle.addObserver(holder.youtubeVideo)
                // The callback runs at once on a ready player, else once when it gets ready, and
                // cues the video the row shows by then, so a rebound row cues its new post.
                holder.videoId = item.youtubeVideo
                holder.youtubeVideo.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                        youTubePlayer.cueVideo(holder.videoId ?: return, 0f)
                    }
                });
            } else {
                if (item.image != null) {
                    Visibility.visible(holder.image)
                    holder.image.setImageURI(item.image)
                    // A ratio of 1.33 sets height from width, so a 400 px wide image is drawn
                    // about 300 px tall.
                    holder.image.setAspectRatio(1.33f)
                }
            }
            // The edit icon is shown if the user may post news for this item's drain or holds the
            // global post_news_all permission; either one is enough.
            if (!ConstantStrings.hasPermissionByDrain("post_news", item.drain_id) && !ConstantStrings.hasGlobalPermission("post_news_all")) {
                Visibility.gone(holder.edit)
            } else {
                Visibility.visible(holder.edit)
            }
        }
    }


    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var body: TextView = view.findViewById(R.id.body)
        var date: TextView = view.findViewById(R.id.date)
        var image: SimpleDraweeView = view.findViewById(R.id.image)
        var edit: ImageView = view.findViewById(R.id.edit)
        var youtubeVideo: YouTubePlayerView = view.findViewById(R.id.youtube_player_view)
        /**
         * Holds the id of the post currently bound to this row, which the player callback reads
         * when it runs.
         */
        var videoId: String? = null

        init {
            edit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition is read at click time, so the edit goes to the item now in
                    // this row rather than the one it was created for.
                    listener.onEdit(items.get(adapterPosition))
                }
            })
        }
    }

    inner class WarningViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title = itemView.findViewById<TextView>(R.id.title)
        var dismiss = itemView.findViewById<ImageView>(R.id.dismiss)

        init {
            dismiss.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A row already removed (a second tap while it goes) has no position.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // The receiver tells by the item's type which warning was dismissed; it is
                    // read before the row is removed below.
                    listener.onWarningDismiss(items.get(adapterPosition).itemType)
                    items.removeAt(adapterPosition)
                    // The list removal and the notify use the same position, which keeps the list
                    // and RecyclerView's item count in step.
                    notifyItemRemoved(adapterPosition)
                }
            })
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // Tapping the row body only reports the warning type; the row stays in the
                    // list.
                    listener.onWarningClick(items.get(adapterPosition).itemType)

                }
            })
        }
    }

}
