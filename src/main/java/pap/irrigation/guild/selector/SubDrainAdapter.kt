/*
 * Renders each Drain as a drain_item row showing its name, reusing the recycled row view when the
 * list supplies one.
 */
package pap.irrigation.guild.selector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Drain

class SubDrainAdapter(
        context: Context, resource: Int,
        items: ArrayList<Drain>
) : ArrayAdapter<Drain>(context, resource, items), View.OnClickListener {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            // Inflating with a null parent means layout params from the row's root are not
            // applied.
            convertView = li?.inflate(R.layout.drain_item, null)
        }
        val item: Drain? = getItem(position)
        val name = convertView?.findViewById<TextView>(R.id.name)
        name?.text=item?.name


        return convertView!!
    }

    override fun onClick(v: View) {

    }



    var li: LayoutInflater?

    init {
        // Created once from the adapter's context and reused for every row that has to be
        // inflated.
        li = LayoutInflater.from(context)

    }
}
