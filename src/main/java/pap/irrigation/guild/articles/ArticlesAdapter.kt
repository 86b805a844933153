/*
 * Shows a list of articles, one row each, with title, body, date and an edit icon that is visible
 * only when the global "post_articles" permission is held. Below the text a row shows either a
 * cued YouTube video or an image. Rows are recycled, so each bind hides both media views and then
 * shows only the one the item needs. The adapter reads the caller's items list directly, so the
 * caller must notify it after changing that list. Edit taps pass the tapped item back through
 * Listener.
 */
package pap.irrigation.guild.articles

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
import java.util.ArrayList
import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.MainItem
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.Visibility

/**
 * items is the caller's own list object, not a copy, and the edit click handler below reads it
 * too.
 */
class ArticlesAdapter(val activity: Activity, val lifeCycle: Lifecycle, var items: ArrayList<MainItem>, val listener: Listener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        val v = inflater.inflate(R.layout.main_item, parent, false)
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        (holder as ItemViewHolder).title.text = item.title
        holder.body.text = item.body
        holder.date.text = item.updated_at
        // Both media views are hidden on every bind, so a recycled row never keeps the previous
        // item's media. If an item has both a video and an image, only the video is shown.
        Visibility.gone(holder.youtubeVideo)
        Visibility.gone(holder.image)

        if (item.youtubeVideo!=null) {
            Visibility.visible(holder.youtubeVideo)
            // The player view is registered with the host lifecycle so the player can follow its
            // lifecycle events.
            lifeCycle.addObserver(holder.youtubeVideo)
            // Cues rather than loads, so the video waits at 0 seconds until the user starts it;
            // the callback runs at once on a ready player, else once when it gets ready, and cues
            // the video the row shows by then, so a reused view cues its new item.
            holder.videoId = item.youtubeVideo
            holder.youtubeVideo.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    val videoId = holder.videoId
                    youTubePlayer.cueVideo(videoId ?: return, 0f)
                }
            })
        } else if (item.image!=null){
            Visibility.visible(holder.image)
            // Width over height, so a 300 px wide image is drawn about 226 px tall.
            holder.image.aspectRatio = 1.33f
            holder.image.setImageURI(item.image)
        }

        // The permission is checked on every bind, so a change shows up only when rows are bound
        // again.
        if (ConstantStrings.hasGlobalPermission("post_articles")) {
            Visibility.visible(holder.edit)
        } else {
            Visibility.gone(holder.edit)
        }
    }

    inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var body: TextView = view.findViewById(R.id.body)
        var date: TextView = view.findViewById(R.id.date)
        var image: SimpleDraweeView  = view.findViewById(R.id.image)
        var edit: ImageView = view.findViewById(R.id.edit)
        var youtubeVideo: YouTubePlayerView = view.findViewById(R.id.youtube_player_view)
        /**
         * Holds the row's current video id so the player callback, which may run later, cues the
         * item the row shows by then.
         */
        var videoId: String? = null

        init {
            edit.setOnClickListener {
                // The item is looked up at tap time from the holder's current position, so the tap
                // follows the row's current item.
                listener.onEdit(items[adapterPosition])
            }
        }

    }

    /**
     * Implemented by the host to open an editor for the tapped item.
     */
    interface Listener {
        fun onEdit(_item: MainItem)
    }
}
