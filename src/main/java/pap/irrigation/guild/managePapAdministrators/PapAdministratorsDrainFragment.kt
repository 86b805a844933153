/*
 * Fetches the drain list from the server using the stored API token, shows it in a searchable
 * list, and opens PapAdministratorsFragment for a tapped drain. onCreate builds the request
 * headers once, and onViewCreated wires the search box and list clicks before starting servercall.
 * Results fill items, which holds the full set, and displayList, which is what the adapter shows.
 * search rebuilds displayList from items, and a failed request shows a snackbar whose action calls
 * servercall again. onDestroyView dismisses that snackbar and drops the pending subscription.
 */
package pap.irrigation.guild.managePapAdministrators

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.selector.DrainAdapter
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Lists the drains and opens the administrators screen for the selected one.
 */
class PapAdministratorsDrainFragment : androidx.fragment.app.Fragment() {

    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)

    var defaultObject: DefaultObject? = null

    /**
     * Filled by loadHeaders in onCreate and sent unchanged with every drains request.
     */
    var headers: HashMap<String,String> = HashMap()

    /**
     * Holds the complete server result so each search can refilter from scratch.
     */
    var items: ArrayList<Drain> = ArrayList()

    /**
     * The adapter holds this same list, so it is only changed in place and each change is followed
     * by notifyDataSetChanged.
     */
    val displayList: ArrayList<Drain> = ArrayList()

    var adapter: DrainAdapter? = null

    var listener: Listener? = null

    var snack: Snackbar? = null

    var mySharedPreferences: MySharedPreferences? = null

    var callType: String? = null

    /**
     * Kept so onDestroyView can cancel a request still in flight; its callbacks call requireView,
     * which needs a live view.
     */
    private var subscription: Subscription? = null


    /**
     * onFinish has an empty default, so implementers only have to supply onclick; onDetach calls
     * onFinish.
     */
    interface Listener {

        fun onclick(_item: Drain)

        fun onFinish() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            callType = it.getString("type")
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        loadHeaders()
    }

    fun loadHeaders(){

        // If the preferences object is null, the template below renders the token as the text
        // "null".
        val apiToken: String? = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $apiToken"
        headers["Accept"] = "application/json"
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drain, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the query field expanded rather than collapsed to an icon.
        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }


            override fun onQueryTextChange(newText: String): Boolean {
                // Lowercasing here and on the drain name in search makes the prefix match
                // case-insensitive: "no" matches "North canal" but not "Upper north".
                search(newText.toLowerCase())
                return true
            }
        })

        adapter = DrainAdapter(activity!!, R.layout.fragment_drain, displayList)
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object: AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes displayList, not items, because the adapter is built on
                // displayList and the two differ while a filter is active.
                val _item = displayList[position]
                Log.d("testdi", Gson().toJson(_item))
                papAdministrators(_item)
            }
        }
        requireView().findViewById<ListView>(R.id.listView).setAdapter(adapter)
        servercall()
    }

    fun search(_search: String) {

        displayList.clear()
        for (i in items.indices) {
            // The !! throws if any drain arrives with a null name.
            if (items[i].name!!.toLowerCase().startsWith(_search)) {
                displayList.add(items[i])
            }
        }
        adapter?.notifyDataSetChanged()

    }

    fun servercall() {

        // Hidden again in onCompleted or onError, whichever ends the request.
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))
        // defaultObject is created in onCreate, so this needs onCreate to have run first; the !!
        // below depends on it too.
        defaultObject?.type = "pap_administrators"

        // The request runs on a new thread, while callbacks come back on the main thread because
        // they change views.
        subscription = createService.drains(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        // On any error the progress bar is hidden and the user is offered a manual
                        // retry.
                        retry()
                    }

                    override fun onNext(t: DefaultResponse) {

                        // Results replace both lists, so a view made again lists each drain once,
                        // and displayList takes them unfiltered, so any text already in the search
                        // box is not reapplied until the query changes again.
                        t.result?.drains?.let {
                            items.clear()
                            displayList.clear()
                            items.addAll(it)
                            displayList.addAll(it)
                            adapter?.notifyDataSetChanged()
                        }

                    }
                })


    }

    fun retry() {

        // LENGTH_INDEFINITE keeps the message up until its action is tapped or onDestroyView
        // dismisses it; it is stored in snack so both can reach it.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout),
                "\u0ba4\u0b9f\u0b99\u0bcd\u0b95\u0bb2\u0bcd \u0b8f\u0bb1\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0bc1\u0bb5\u0bbf\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1!", Snackbar.LENGTH_INDEFINITE)
                .setAction("\u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        snack?.dismiss()
                        servercall()
                    }

                })
        snack?.show()

    }

    fun papAdministrators(_item: Drain) {

        val transaction = activity?.supportFragmentManager?.beginTransaction()
        // add, not replace, leaves this fragment's view under the new one, and the back stack
        // entry lets Back return to the list.
        transaction?.add(R.id.container, PapAdministratorsFragment.newInstance(_item))
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    override fun onDestroyView() {
        // The snackbar and subscription are cleared before super so no late callback reaches for a
        // view that is gone.
        snack?.dismiss()
        subscription?.unsubscribe()
        super.onDestroyView()

    }

    override fun onDetach() {
        super.onDetach()
        listener?.onFinish()
    }


    companion object {
        /**
         * type goes into the arguments and survives recreation, but the listener is only a field,
         * so a fragment the system recreates has no listener.
         */
        fun newInstance(_type: String?, _listener: Listener) : androidx.fragment.app.Fragment {
            val fragment =  PapAdministratorsDrainFragment()
            val args = Bundle()
            args.putString("type", _type)
            fragment.arguments = args
            fragment.listener = _listener
            return fragment
        }

    }
}
