/*
 * Shows a list of dam or rainfall readings as expandable rows. The header of each row shows the
 * reading's summary figures, and its body lists one line per flow entry, grouped under sub
 * headers. The adapter reads from the shared items list. onBindViewHolder hands each row to bind,
 * which rebuilds the body from scratch. An edit tap passes the row's CurrentLevel to the Listener.
 */
package pap.irrigation.guild.dams

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dravilor.widget.ExpandableItem
import com.dravilor.widget.ExpandableRecyclerView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.CurrentLevel
import pap.irrigation.guild.pojo.CurrentLevelData
import pap.irrigation.guild.tools.ConstantStrings

class DamsDetailAdapter(var activity: Activity, var items: ArrayList<CurrentLevel>, layout: LinearLayoutManager, var listener: Listener) : ExpandableRecyclerView.Adapter<RecyclerView.ViewHolder>(layout) {
    /**
     * Set once in init, so a change in permission after construction is not seen until a new
     * adapter is made.
     */
    val hasEditPermission: Boolean

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.dam_expandable_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The superclass is called first so that ExpandableRecyclerView can do its own row
        // handling before the header and body are filled.
        super.onBindViewHolder(holder, position)
        var data = items.get(position)
        (holder as DamsDetailAdapter.ItemViewHolder).name.setText(data.updated_at)

        bind(data, holder)
    }

    /**
     * The type decides the layout: a "rainfall_place" row shows only the rainfall figure, and any
     * other type shows inflow, outflow and level plus a body built from currentleveldatas.
     */
    fun bind(level: CurrentLevel, holder: DamsDetailAdapter.ItemViewHolder) {
        // Holders are recycled, so the body of the previous item is cleared here; without this,
        // rows from earlier bindings would pile up.
        holder.contentLayout.removeAllViews()
        if (level.type.equals("rainfall_place")) {
            // The edit icon is only made visible when the user holds the permission.
            if (hasEditPermission) {
                holder.edit.setVisibility(View.VISIBLE)
            }
            if (level.rainfall_level != null) {
                holder.inflow.setText("மழையளவு : " + level.rainfall_level + "mm")
            } else {
                holder.inflow.setText("மழையளவு : ")
            }
            holder.outflow.setVisibility(View.GONE)
            holder.level.setVisibility(View.GONE)
        } else {
            holder.inflow.setText("நீர் வரத்து : " + level.inflow + " க.அடி")
            holder.outflow.setText("நீர் வெளியேற்றம் : " + level.outflow + " க.அடி")
            holder.level.setText("நீர் மட்டம் : " + level.level_ft + "/" + level.dam_info?.capacity_feet + " அடி")
            // Each sub header is added only once, before the first row of its type
            var hasInflow = false
            var hasOutflow = false
            if (hasEditPermission) {
                holder.edit.setVisibility(View.VISIBLE)
            }

            // A sub header is added the first time its type appears, not each time the type
            // changes. For example, types inflow, outflow, inflow give: inflow header, row,
            // outflow header, row, row. The last inflow row ends up under the outflow header.
            // Entries of any other type get a row with no header.
            for (i in level.currentleveldatas.indices) {
                var data: CurrentLevelData = level.currentleveldatas.get(i)

                if (data.type.equals("inflow")) {
                    if (!hasInflow) {
                        var text: TextView = activity.layoutInflater
                            .inflate(R.layout.dam_level_sub_header_textview, null) as TextView
                        text.setText("நீர் வரத்து")
                        holder.contentLayout.addView(text)
                    }
                    hasInflow = true
                }

                if (data.type.equals("outflow")) {
                    if (!hasOutflow) {
                        var text: TextView = activity.layoutInflater
                            .inflate(R.layout.dam_level_sub_header_textview, null) as TextView
                        text.setText("நீர் வெளியேற்றம்")
                        holder.contentLayout.addView(text)
                    }
                    hasOutflow = true
                }
                var text: TextView = activity.layoutInflater
                    .inflate(R.layout.dam_level_sub_textview, null) as TextView

                // Builds a line such as "A : 120", then appends "/500" when the path capacity is
                // 500, before the unit suffix is added.
                var heading = data.path_info?.name + " : " + data.flow_rate

                if (data.path_info?.capacity != null) {
                    heading += ("/" + data.path_info?.capacity)
                }

                text.setText(heading + " க.அடி")
                holder.contentLayout.addView(text)
            }
        }
    }

    inner class ItemViewHolder : RecyclerView.ViewHolder {
        val item: ExpandableItem
        var name: TextView
        var inflow: TextView
        var outflow: TextView
        var level: TextView
        var edit: ImageView

        val contentLayout: LinearLayout

        constructor(view: View) : super(view) {
            item = view.findViewById(R.id.row)
            name = item.getHeaderLayout().findViewById(R.id.name)
            inflow = item.getHeaderLayout().findViewById(R.id.inflow)
            outflow = item.getHeaderLayout().findViewById(R.id.outflow)
            level = item.getHeaderLayout().findViewById(R.id.level)
            edit = item.getHeaderLayout().findViewById(R.id.edit)
            contentLayout = view.findViewById(R.id.dam_body_layout)

            // A tap on the row only asks the adapter to rebind that position, which runs
            // onBindViewHolder for it again.
            view.setOnClickListener({
                notifyItemChanged(getAdapterPosition())
            })

            edit.setOnClickListener({
                // The item is looked up by the position at click time, so it follows the row even
                // after items move; a tap while the row has no position (a refresh) is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return@setOnClickListener
                // The listener receives the CurrentLevel object from the shared items list.
                listener.onEdit(items.get(getAdapterPosition()))
            })
        }
    }


    interface Listener {
        public fun onEdit(_item: CurrentLevel)
    }


    init {
        // Read through ConstantStrings under the key "manage_dams_levels". Every row uses the same
        // result.
        hasEditPermission = ConstantStrings.hasGlobalPermission("manage_dams_levels")
    }
}
