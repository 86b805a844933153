/*
 * Shows association members in a RecyclerView, one row per member with the farmer's name, village
 * and a posting label from ConstantStrings, and passes row taps to the caller's listener.
 */
package pap.irrigation.guild.manageAssociation

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.tools.ConstantStrings

/**
 * The adapter indexes the given list directly, so changes to it appear only after the caller
 * notifies the adapter.
 */
class ManageAssociationAdapter(var activity: Activity, var items: ArrayList<AssociationMember>, var listener:Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflator: LayoutInflater = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflator.inflate(R.layout.association_member_list_item, parent, false)
        return DefaultViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The cast holds because onCreateViewHolder only creates DefaultViewHolder.
        var itemHolder = holder as DefaultViewHolder
        // A member without farmer_info gets a blank name and village.
        itemHolder.name.setText(item.farmer_info?.name)
        itemHolder.posting.setText(ConstantStrings.getPosting(item.posting))
        itemHolder.village.setText(item.farmer_info?.village)
    }


    interface Listener {
        /**
         * The empty default body lets a listener ignore taps without overriding anything.
         */
        fun onItemClick(_item: AssociationMember) {}
    }


    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.title)
        val village = itemView.findViewById<TextView>(R.id.village)
        val posting = itemView.findViewById<TextView>(R.id.posting)
        init {
            // adapterPosition is read at click time rather than bind time, so the clicked item
            // stays correct after insertions or removals; a tap while it is NO_POSITION (a layout
            // pending) is ignored.
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onItemClick(items[adapterPosition])
            }

        }
    }
}
