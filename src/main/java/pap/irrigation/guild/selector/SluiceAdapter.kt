/*
 * Shows each Sluice's name in rows inflated from drain_item and reuses recycled rows. The resource
 * passed to the constructor only goes to ArrayAdapter; getView inflates its own layout.
 */
package pap.irrigation.guild.selector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Sluice

class SluiceAdapter(context: Context, resource: Int, items: ArrayList<Sluice>) : ArrayAdapter<Sluice>(context, resource, items), View.OnClickListener {

    var li: LayoutInflater? = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // A new row is inflated only when no recycled view is offered.
        if (null == convertView) {
            if (null != li) {
                convertView = li?.inflate(R.layout.drain_item, null)
            }
        }
        val item = getItem(position)
        val name: TextView? = convertView?.findViewById<TextView>(R.id.name)
        name?.run { text = item?.name }

        return convertView ?: throw NullPointerException()
    }

    override fun onClick(v: View) {

    }
}
