/*
 * Shows a list of Dam records in a RecyclerView, where entries whose type is "header" become
 * section titles and all other entries become tappable rows. getItemViewType maps each entry to
 * view type 1 or 0, and onCreateViewHolder inflates the matching layout. onBindViewHolder then
 * casts the holder back by checking the same type string again, so both checks must stay in step
 * or the cast fails. A tap on an ordinary row looks up the entry at its current adapter position
 * in items and passes it to the Listener, while header rows have no click handler.
 */
package pap.irrigation.guild.dams

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.tools.ConstantStrings

class DamsListAdapter(
    var activity: Activity,
    var items: ArrayList<Dam>,
    layout: LinearLayoutManager,
    var listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Evaluated once when the adapter is constructed, so a later change in permissions is not seen
     * by this adapter.
     */
    val hasEditPermission = ConstantStrings.hasGlobalPermission("manage_dams_levels")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(activity)

        if (viewType == 1) {
            val view = inflater.inflate(R.layout.header_title, parent, false)
            return HeaderViewHolder(view)
        }

        val view = inflater.inflate(R.layout.drain_item, parent, false)
        return ItemViewHolder(view)

    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, an entry with type "header" gives 1 and is drawn as a title, while any
        // other type value gives 0.
        return if (items[position].type == "header") 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dam = items[position]
        if (dam.type == "header") {
            (holder as HeaderViewHolder).name.text = dam.name
        } else {
            bind(
                dam,
                holder as ItemViewHolder
            )
        }

    }


    fun bind(dam: Dam, holder: ItemViewHolder) {
        holder.name.text = dam.name
    }


    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        var name: TextView = view.findViewById(R.id.name)

        init {

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is NO_POSITION (-1) once the row has been removed but before
                    // the layout catches up, so a tap at that moment is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // items is read at tap time, so the Dam handed to the listener is whatever
                    // currently sits at that position, not a copy taken at bind time.
                    val item = items[adapterPosition]
                    listener.onClick(item)
                }
            })


        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var name: TextView = view.findViewById(R.id.title)
    }


    interface Listener {
        fun onClick(_item: Dam)
    }

}
