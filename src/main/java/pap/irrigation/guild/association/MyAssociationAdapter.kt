/*
 * Shows a flat list of association members in a RecyclerView, where each item's type field picks
 * the row: type 1 renders as a header holding the drain name, and every other type renders as a
 * member row with farmer name, posting and village. getItemViewType returns that same type, so
 * onCreateViewHolder builds the matching holder class and the casts in onBindViewHolder hold. Taps
 * on member rows reach the Listener with the tapped item, and header rows get no click handler.
 */
package pap.irrigation.guild.association

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.tools.ConstantStrings

class
/**
 * The items list is stored as passed in, with no copy, so the owner's later changes show up after
 * it calls a notify method.
 */
MyAssociationAdapter(var activity: Activity, var items: ArrayList<AssociationMember>, var listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val inflator : LayoutInflater = LayoutInflater.from(activity)

    interface Listener
    {
        // The default body is empty, so a Listener object that overrides nothing ignores taps.
        fun onItemClick(_item: AssociationMember) {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // 1 is the header type, matching what getItemViewType returns for header items.
        if(viewType == 1){
            return HeaderViewHolder(inflator.inflate(R.layout.header_title, parent, false))
        }

        return DefaultViewHolder(inflator.inflate(R.layout.association_member_list_item, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        if(item.type == 1)
        {
            val headerViewHolder = holder as HeaderViewHolder
            // A null drain_info gives the header null text.
            headerViewHolder.title.text = item.drain_info?.name
        }
        else {
            val viewHolder = holder as DefaultViewHolder
            viewHolder.name.text = item.farmer_info?.name
            // The stored posting value is turned into display text by ConstantStrings.getPosting.
            viewHolder.posting.text = ConstantStrings.getPosting(item.posting)
            viewHolder.village.text = item.farmer_info?.village
        }


    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }


    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title : TextView = itemView.findViewById(R.id.title)
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name : TextView = itemView.findViewById(R.id.name)
        val posting : TextView = itemView.findViewById(R.id.posting)
        val village : TextView = itemView.findViewById(R.id.village)

        init
        {
            itemView.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(view: View) {
                    // The position is read at click time; during a pending layout it can be
                    // NO_POSITION (-1), and such a tap is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // The item is looked up in the current list at tap time, not captured at bind
                    // time, so rows rebound after a refresh report the right member.
                    val item = items[adapterPosition]
                    listener.onItemClick(item)
                }
            })
        }
    }

}
