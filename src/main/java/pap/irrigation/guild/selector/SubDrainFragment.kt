/*
 * Shows a searchable list of the sub drains of one Drain passed in the arguments, with no network
 * call. The chosen sub drain goes to a listener, and the fragment then pops itself off the back
 * stack. onCreate copies sub_drains into items, the full set, and displayList, the filtered set
 * the adapter shows. search rebuilds displayList from items.
 */
package pap.irrigation.guild.selector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import pap.irrigation.guild.R
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.tools.Visibility

class SubDrainFragment : Fragment() {

    var listener: Listener? = null
    var items: ArrayList<Drain> = ArrayList()
    val displayList:ArrayList<Drain> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the bundle holds no drain, both lists stay empty and the screen shows nothing.
            val _drain = it.getParcelable<Drain>("drain")
            if (_drain != null) {
                items.addAll(_drain.sub_drains)
                displayList?.addAll(_drain.sub_drains)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drain, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared layout includes a progress bar, but nothing loads here, so it is hidden
        // straight away.
        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                search(newText.toLowerCase())
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

        })
        // The adapter wraps displayList itself, so search changes what is shown by mutating that
        // list.
        adapter = SubDrainAdapter(activity!!, R.layout.fragment_drain, displayList)
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                // The position indexes displayList, because that is the list the adapter draws
                // from.
                val item=displayList[position]
                listener?.onclick(item)
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
    }


    /**
     * This is a case-insensitive prefix match on the name: "ka" keeps "Kalvai" and drops "Sikka",
     * and an empty query keeps every item. A sub drain with a null name throws here.
     */
    fun search(text:String){
        displayList.clear()
        for (i in items.indices){
            var name= items[i].name!!.toLowerCase()
            if(name.startsWith(text)) {
                displayList.add(items[i])
            }
        }
        adapter?.notifyDataSetChanged()
    }

    var adapter: SubDrainAdapter?=null



    companion object {
        fun newInstance(_drain:Drain?, listener: Listener): Fragment =
                SubDrainFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("drain", _drain)
                    }
                    // The listener is held only in this field, not in the arguments, so an
                    // instance rebuilt from its arguments has none.
                    this.listener= listener
                }
    }

    interface Listener{
        fun onFinish(){}
        fun onclick(item:Drain)
    }

    override fun onDetach() {
        super.onDetach()
        listener?.onFinish()
    }
}
