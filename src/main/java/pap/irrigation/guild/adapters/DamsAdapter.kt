/*
 * Shows a mixed list of Dam entries in a RecyclerView, where each entry's type string picks how
 * its row looks. getItemViewType turns the type into 1 for "header" or 0 for anything else, and
 * onCreateViewHolder inflates the matching layout from that number. onBindViewHolder checks the
 * type again and casts the holder, so both checks must agree for the same position.
 * "rainfall_place" rows hide inflow and outflow and show rainfall in mm, while other detail rows
 * show inflow, outflow and level. Tapping a detail row hands its Dam to the Listener, and header
 * rows get no click handler.
 */
package pap.irrigation.guild.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Dam

class DamsAdapter(
    var activity: Activity,
    var items: ArrayList<Dam>,
    var listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once from the activity and reused for every row that is inflated.
     */
    val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 1 marks section header rows
        if (viewType == 1) {
            val view = inflater.inflate(R.layout.header_title, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.dam_item, parent, false)
            return ItemViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the exact string "header" gives 1, so a null type and "rainfall_place" both get 0
        // and share the dam_item layout.
        return if (items[position].type == "header") {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dam = items[position]
        // The casts below hold only because this check matches getItemViewType for the same
        // position.
        if (dam.type == "header") {
            (holder as HeaderViewHolder).name.text = dam.name
        } else if (dam.type == "rainfall_place") {
            (holder as ItemViewHolder).apply {
                name.text = dam.name
                // Holders are recycled, so visibility is set in both branches and a reused holder
                // never keeps the previous row's hidden fields.
                inflow.visibility = View.GONE
                outflow.visibility = View.GONE
                // When currentlevel is null, the safe call puts the text "null" into the label.
                date.text = "தேதி : ${dam.currentlevel?.updated_at}"
                level.text = "மழையளவு : ${dam.currentlevel?.rainfall_level}" + "mm"
            }
        } else {
            (holder as ItemViewHolder).apply {
                name.text = dam.name
                inflow.visibility = View.VISIBLE
                outflow.visibility = View.VISIBLE
                inflow.text = "நீர் வரத்து : ${dam.currentlevel?.inflow} க.அடி"
                outflow.text = "நீர் வெளியேற்றம் : ${dam.currentlevel?.outflow} க.அடி"
                // Shows the current level over capacity, so level_ft 100 and capacity_feet 136
                // give "100/136".
                level.text = "நீர் மட்டம் : ${dam.currentlevel?.level_ft}/${dam.capacity_feet} அடி"
                date.text = "தேதி : ${dam.currentlevel?.updated_at}"
            }
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var name: TextView = view.findViewById(R.id.name)
        var inflow: TextView = view.findViewById(R.id.inflow)
        var outflow: TextView = view.findViewById(R.id.outflow)
        var level: TextView = view.findViewById(R.id.level)
        var date: TextView = view.findViewById(R.id.date)

        init {

            view.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the row is being removed or laid out;
                // a click then is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The Dam is read from items when the click happens, so it reflects the list at
                // that moment.
                listener.onClick(items[adapterPosition])
            }

        }
    }


    interface Listener {
        fun onClick(dam: Dam)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.title)
    }

}
