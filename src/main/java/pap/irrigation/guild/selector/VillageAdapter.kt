/*
 * Renders each Village as a drain_item row showing its name, reusing the recycled row view when
 * the list supplies one; it follows the same pattern as SubDrainAdapter.
 */
package pap.irrigation.guild.selector

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Village

class VillageAdapter(
        context: Activity, resource: Int,
        items: ArrayList<Village>
) : ArrayAdapter<Village>(context, resource, items), View.OnClickListener {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            // Inflating with a null parent means layout params from the row's root are not
            // applied.
            convertView = li?.inflate(R.layout.drain_item, null)
        }
        val item: Village? = getItem(position)
        val name = convertView?.findViewById<TextView>(R.id.name)
        name?.text=item?.getName()


        return convertView!!
    }

    override fun onClick(v: View) {

    }



    var li: LayoutInflater?

    init {
        // Created once from the activity passed in and reused for every row that has to be
        // inflated.
        li = LayoutInflater.from(context)

    }
}
