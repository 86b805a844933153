/*
 * Shows a list of IrrigationInfo records in a RecyclerView, and each item's itemType picks one of
 * two row layouts. getItemViewType reports that type. onCreateViewHolder inflates the add-row
 * layout for ITEM_TYPE_ADD_IRRIGATION_INFO and the detail layout for any other value.
 * onBindViewHolder fills only detail rows. Taps go out through Listener: the add row calls onAdd,
 * and a detail row passes its item to onItemClick.
 */
package pap.irrigation.guild.users

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.IrrigationInfo
import pap.irrigation.guild.tools.ConstantStrings

class IrrigationInfoAdapter(var activity: Activity, var items: ArrayList<IrrigationInfo>,var listener: IrrigationInfoAdapter.Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

   /**
    * Built once from the activity and reused for every row this adapter creates.
    */
   val inflator = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ConstantStrings.ITEM_TYPE_ADD_IRRIGATION_INFO) {
            val view=inflator.inflate(R.layout.tour_add_irrigation_info, parent, false)
            return AddViewHolder(view)
        }

        val view=inflator.inflate(R.layout.irrigation_info_list_item, parent, false)
        return DefaultViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items.get(position).itemType
    }





    inner class DefaultViewHolder ( itemView: View) : RecyclerView.ViewHolder(itemView){

        val drain: TextView = itemView.findViewById(R.id.drain)
        val sub_drain: TextView = itemView.findViewById(R.id.sub_drain)
        val sluice: TextView = itemView.findViewById(R.id.sluice)
        val village: TextView = itemView.findViewById(R.id.village)
        val acres: TextView = itemView.findViewById(R.id.acres)
        val zone: TextView = itemView.findViewById(R.id.zone)
        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time rather than captured at bind, so the item
                // tracks later inserts and removes; it is -1 (NO_POSITION) while the holder is being
                // removed or the list awaits its next layout, and such a tap is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onItemClick(items.get(adapterPosition))
            }
        }

    }
    inner class AddViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView){
        val button: TextView = itemView.findViewById(R.id.add)
        init {
            button.setOnClickListener{
                listener.onAdd()
            }

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info=items.get(position);

        // The cast holds because each holder was created for the same itemType via
        // getItemViewType, and add rows carry no data to bind. The drain field shows the parent
        // drain's name when there is one, and sub_drain then shows the drain's own name. For
        // example, drain S under parent P shows P and S, while drain D with no parent shows D and
        // an empty sub_drain. Acres get a fixed unit suffix.
        if (info.itemType != ConstantStrings.ITEM_TYPE_ADD_IRRIGATION_INFO){
            (holder as DefaultViewHolder).drain.setText((info.drain_info?.parent_drain ?: info.drain_info)?.name)

            (holder).sub_drain.setText(if (info.drain_info?.parent_drain != null) info.drain_info?.name else null)
            (holder).acres.setText(info.acres.toString()+" ஏக்கர்")
            (holder).sluice.setText(info.sluice_info?.name)
            (holder).village.setText(info.village_info?.name)
            (holder).zone.setText(info.sluice_info?.zone)
        }
    }

    interface Listener{
        /**
         * Both callbacks default to empty bodies, so an implementer overrides only the events it
         * needs.
         */
        fun onAdd(){}
        fun onItemClick(_item:IrrigationInfo){}
    }

}
