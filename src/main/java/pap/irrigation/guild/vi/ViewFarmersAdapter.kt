/*
 * Shows a list of farmers in a RecyclerView, one row per entry of items, each with name, village,
 * joined sluice names and a call button. onCreateViewHolder inflates the row, and the
 * DefaultViewHolder wires row taps to the Listener and the call button to the phone dialer.
 * onBindViewHolder fills the row's views from the Farmer at that position. Click handlers and
 * binding both read the shared items list by position, so that list must match what the adapter
 * last reported.
 */
package pap.irrigation.guild.vi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.util.ArrayList
import java.util.Locale

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Farmer

class ViewFarmersAdapter(var activity: Activity, var items: ArrayList<Farmer>, var listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One inflater, taken from the activity, is reused for every row created.
     */
    val inflator = LayoutInflater.from(activity);

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return if (viewType == 1) {
            val view = inflator.inflate(R.layout.header_title, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = inflator.inflate(R.layout.farmer_list_item, parent, false)
            DefaultViewHolder(view)
        }
    }

    interface Listener {
        /**
         * The default body does nothing, so an implementer may leave taps unhandled.
         */
        fun onItemClick(_item: Farmer) = Unit
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView
        val village: TextView
        val sluice: TextView
        val call_button: ImageView

        init {
            name = itemView.findViewById(R.id.username)
            village = itemView.findViewById(R.id.village)
            sluice = itemView.findViewById(R.id.sluices)
            call_button = itemView.findViewById(R.id.call_button)

            itemView.setOnClickListener {

                // The position is read at click time, so the item matches where the row sits now,
                // not where it was bound; a tap while it is NO_POSITION (a layout pending) is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[adapterPosition]
                listener.onItemClick(item)
            }

            call_button.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[adapterPosition]
                //call farmer
                val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.user_info?.mobile))
                activity.startActivity(dialIntent)
            }

        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        Log.d("testdi", Gson().toJson(item.sluices))

        // The cast holds because getItemViewType returns 0 for every position, which makes
        // onCreateViewHolder build only DefaultViewHolder rows.
        val defaultViewHolder = holder as DefaultViewHolder

        with(defaultViewHolder) {

            name.text = item.user_info?.profile_info?.name

            village.text = item.user_info?.profile_info?.village


            if (item.sluices.isNotEmpty()) {
                // Each name is upper-cased in the device locale and the names are joined after the
                // fixed prefix; for example, sluices "north" and "south" give the prefix followed
                // by "NORTH, SOUTH".
                var list = item.sluices.map {
                    it.name?.toUpperCase(Locale.getDefault())
                }
                sluice.text = "மடை : ${list.joinToString(separator = ", ")}"
            } else {
                // A reused row must not keep the last farmer's sluices.
                sluice.text = null
            }
        }
    }

    /**
     * Every row reports type 0, the farmer row layout.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

}
