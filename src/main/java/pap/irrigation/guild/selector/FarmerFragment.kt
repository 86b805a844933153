/*
 * Lets the user search the farmers of one drain and hands the chosen farmer back through a
 * Listener. newInstance puts the drain in the arguments bundle and sets the listener. onCreate
 * reads the drain back and builds the request object and auth headers. A submitted query is sent
 * with the drain id to searchFarmers; replies arrive on the main thread and refill displayList,
 * which backs the adapter. Failures show a snackbar that reruns the last query, and clicking a row
 * reports the farmer and pops the back stack.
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
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FarmerFragment : Fragment() {

    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)
    var defaultObject: DefaultObject? = null
    /**
     * Filled once by loadHeaders and reused for every search.
     */
    var headers = HashMap<String, String>()
    /**
     * The adapter holds this same list instance, so clearing and refilling it and then calling
     * notifyDataSetChanged updates the ListView.
     */
    val displayList = arrayListOf<Farmer>()
    var adapter: FarmerAdapter? = null
    var listener: Listener? = null
    var snack: Snackbar? = null
    /**
     * Last submitted query, lowercased. It is null until the first submit, and retry sends it
     * again.
     */
    var q: String? = null
    /**
     * Read from the "drain" argument in onCreate; its id becomes drain_id in each request.
     */
    var drain: Drain? = null

    private var mySharedPreferences: MySharedPreferences? = null
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            drain = getParcelable("drain")
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        loadHeaders()
    }

    /**
     * The token is read only when onCreate calls this, so a token stored later is not seen until
     * the fragment is created again.
     */
    fun loadHeaders() {
        val token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                q = query.toLowerCase()
                search(q)
                Utility.hideKeyBoard(this@FarmerFragment.activity!!)
                return true
            }

            // Returning true without searching means typing alone sends no request; only
            // submitting does.
            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })

        adapter = FarmerAdapter(activity!!, R.layout.fragment_drain, displayList)

        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = displayList[position]
            listener?.onclick(item)
            activity?.let {
                // The listener gets the item before the pop, and the pop leads to onDestroyView,
                // which then calls onFinish.
                it.supportFragmentManager.popBackStack()
            }
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
    }

    /**
     * Each call writes q and drain_id into the one shared defaultObject and keeps only the newest
     * subscription.
     */
    fun search(q: String?) {
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))
        defaultObject?.q = q
        defaultObject?.drain_id = drain?.id
        // The request runs on a new thread, and results come back on the main thread so the
        // callbacks can touch views.
        subscription = createService
                .searchFarmers(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        // The progress bar is hidden first, then the snackbar offers to rerun the
                        // same query.
                        retry()
                    }

                    // A null farmer list leaves the previous results on screen. An error
                    // message is toasted even when farmers also arrive.
                    override fun onNext(response: DefaultResponse) {
                        val items = response.result?.farmers
                        response.error?.run {
                            Toast.makeText(activity, this, Toast.LENGTH_SHORT).show()
                        }
                        items?.run {
                                displayList.clear()
                                displayList.addAll(this)
                                adapter?.run { notifyDataSetChanged() }
                        }
                    }
                })
    }

    fun retry() {
        // An indefinite snackbar stays until its action is tapped or onDestroyView dismisses it.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    snack?.dismiss()
                    search(q)
                }
        snack?.show()
    }

    override fun onDestroyView() {
        snack?.dismiss()
        listener?.onFinish()
        // Unsubscribing stops further callbacks, which look up views with requireView.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    interface Listener {
        fun onclick(item: Farmer)
        /**
         * The empty default means implementers only need onclick.
         */
        fun onFinish() {}
    }

    companion object {

        fun newInstance(drain: Drain, listener: Listener): Fragment {
            val fragment = FarmerFragment()
            val bundle = Bundle()
            bundle.putParcelable("drain", drain)
            fragment.arguments = bundle
            // The listener is held only in this field and is not put in the arguments bundle.
            fragment.listener = listener
            return fragment
        }
    }
}
