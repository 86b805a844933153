/*
 * Shows a searchable list of sluices fetched from the server for one drain, passes the tapped
 * sluice to a listener and then pops itself off the back stack. newInstance puts the type and
 * drain id into the arguments and sets the listener. onCreate reads the arguments and builds the
 * request object and headers. onViewCreated wires the toolbar, search box and list, then calls
 * servercall. Results fill items, the full set, and displayList, the filtered set the adapter
 * shows; a failure offers a retry through an indefinite snackbar, and onDestroyView dismisses it
 * and unsubscribes.
 */
package pap.irrigation.guild.selector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Sluice
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SluiceFragment : Fragment() {

    var callType: String? = null
    var listener: Listener? = null
    var snack: Snackbar? = null
    var createService  = ServiceGenerator.getClient().create(CreateService::class.java)
    private var subscription: Subscription? = null
    var defaultObject: DefaultObject? = null
    var headers: HashMap<String, String> = HashMap()
    var mySharedPreferences: MySharedPreferences? = null
    var items: ArrayList<Sluice> = ArrayList()
    val displayList:ArrayList<Sluice> = ArrayList()
    /**
     * Stays "0" only when no arguments are set; onCreate otherwise overwrites it with whatever the
     * bundle holds, which may be null.
     */
    var drain_id: String? = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            callType = it.getString("type")
            drain_id=it.getString("drain_id")
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences= MySharedPreferences.getInstance(activity)
        loadHeaders()
    }

    /**
     * Runs once from onCreate, so a token saved after that is not sent until the fragment is
     * created again.
     */
    fun loadHeaders(){
        val token=mySharedPreferences?.getString("api_token","")
        headers["Authorization"]="Bearer "+token
        headers["Accept"]="application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drain, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.supportFragmentManager?.popBackStack()
            }

        })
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
        // The adapter wraps displayList itself, so search and onNext change what is shown by
        // mutating that list and calling notifyDataSetChanged.
        adapter = SluiceAdapter(activity!!, R.layout.fragment_drain, displayList)
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                // The position indexes displayList, not items, because that is the list the
                // adapter draws from.
                val item=displayList[position]
                listener?.onclick(item)
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        servercall()

    }

    /**
     * Keeps the items whose lowercased name starts with text, which the caller has already
     * lowercased, so the match ignores case: "Ka" becomes "ka", which keeps "Kalvai" and drops
     * "Sikka". An empty query matches every item and restores the full list. A sluice with a null
     * name throws here.
     */
    fun search(text:String){
        displayList.clear()
        for (i in items.indices){
            var name= items[i].getName()!!.toLowerCase()
            if(name.startsWith(text)) {
                displayList.add(items[i])
            }
        }
        adapter?.notifyDataSetChanged()
    }

    var adapter: SluiceAdapter?=null

    /**
     * The request runs on a new thread and delivers on the main thread, so the callbacks below may
     * touch views. The progress bar is hidden on completion or on error.
     */
    fun servercall() {
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))
        // toString turns a null drain_id into the text "null" rather than failing.
        defaultObject?.drain_id = drain_id.toString()
        // defaultObject is set in onCreate, so this must not run before onCreate. Each call
        // replaces the stored subscription, and only the latest one is unsubscribed in
        // onDestroyView.
        subscription = createService.getSluices(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse>{
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        retry()
                    }

                    override fun onNext(response: DefaultResponse) {
                        val list:List<Sluice>? = response.result?.sluices
                        if (list!=null) {
                            // Results replace items, which search reads, and displayList, which is
                            // what the list shows, so a view made again lists each sluice once.
                            items.clear()
                            displayList.clear()
                            items.addAll(list)
                            displayList?.addAll(list)
                            adapter?.notifyDataSetChanged()
                        }
                    }

                })
    }

    fun retry() {
        // LENGTH_INDEFINITE keeps the message up until its action is tapped or onDestroyView
        // dismisses it. snack is assigned before the action can run, so the action can dismiss it.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    snack?.dismiss()
                    servercall()
                }
        snack?.show()
    }

    override fun onDestroyView() {
        snack?.dismiss()
        // Unsubscribing stops callbacks that call requireView, which throws once the view is gone.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(type:String?, _drain_id:String?, listener: Listener): Fragment =
                SluiceFragment().apply {
                    arguments = Bundle().apply {
                        putString("type", type)
                        putString("drain_id", _drain_id)
                    }
                    // The listener lives only in this field, not in the arguments, so an instance
                    // rebuilt from its arguments alone has none, and a tap then only pops the back
                    // stack.
                    this.listener= listener
                }
    }

    interface Listener{
        /**
         * Has an empty default, so implementers need only supply onclick; onDetach calls it.
         */
        fun onFinish(){}
        fun onclick(item:Sluice)
    }

    override fun onDetach() {
        super.onDetach()
        listener?.onFinish()
    }
}
