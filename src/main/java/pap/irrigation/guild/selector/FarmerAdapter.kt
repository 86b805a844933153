package pap.irrigation.guild.selector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Farmer

/**
 * An array adapter that knows how to render views when given Farmer objects
 */
class FarmerAdapter
/**
 * Constructor

 * @param context:      The current context.
 * *
 * @param resource:     The resource ID for a layout file containing a TextView to use when
 * *                      instantiating views.
 * *
 * @param items: The objects to represent in the ListView.
 */
// Constructor
(context: Context, resource: Int, items: ArrayList<Farmer>): ArrayAdapter<Farmer>(context, resource, items), View.OnClickListener {

    // Rows always come from R.layout.farmer_item, so the constructor's resource argument does not
    // pick the row layout.
    var li: LayoutInflater? = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Assign the view we are converting to a local variable
        var convertView = convertView

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated with no parent, so the layout params set on the row's XML root are not
            // applied.
            convertView = li?.inflate(R.layout.farmer_item, null)
        }

        // Lookup item for data population
        val mItem = getItem(position)

        //Populate the data into the template view using the data object
        val mValue: TextView? = convertView?.findViewById(R.id.tv_label)
        mValue?.text = mItem?.name

        val mInfo: TextView? = convertView?.findViewById(R.id.tv_info)
        // A missing village leaves the second line empty.
        mInfo?.text = mItem?.village

        // Return the completed view to render on screen
        if (convertView == null)
            // Only reached when no view could be inflated, since getView must return a non-null
            // view.
            throw NullPointerException()
        return convertView
    }

    override fun onClick(v: View) {
    }

}
