/*
 * Shows AssociationMember entries in a list, one drain_item row each, with the member's profile
 * name as the row text. A recycled row view is reused and new ones are inflated only when none is
 * passed in; onClick does nothing.
 */
package pap.irrigation.guild.managePapAdministrators

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.AssociationMember

class PapAdministratorsAdapter(
    context: Context,
    resource: Int,
    items: ArrayList<AssociationMember>
) :
    ArrayAdapter<AssociationMember>(context, resource, items), View.OnClickListener {

    /**
     * Created once in init from the constructor context and reused for every row.
     */
    var li: LayoutInflater? = null

    init {
        li = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = li?.inflate(R.layout.drain_item, null)
        }
        // A row whose member has no profile_info gets a null name.
        val item = getItem(position)
        (convertView?.findViewById(R.id.drain_item_name) as TextView?)?.text =
            item?.profile_info?.name
        return convertView!!
    }

    override fun onClick(v: View) {

    }
}
