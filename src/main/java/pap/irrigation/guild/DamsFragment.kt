/*
 * Shows a list of dams in a RecyclerView, first from a JSON list cached in shared preferences and
 * then from a server call whose result replaces the list and rewrites the cache. onCreate reads
 * the tab argument and builds the request object and headers. onViewCreated attaches the adapter
 * to the shared items list and starts loading at once only when the tab's id matches currentTab.
 * loadFragment runs its work once per instance, guarded by isFragmentLoaded, which callers can
 * reset through setFragmentLoaded. Tapping a row stacks a detail fragment whose onFinish is passed
 * on to listener.
 */
package pap.irrigation.guild

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_dams.*

import pap.irrigation.guild.adapters.DamsAdapter
import pap.irrigation.guild.dams.DamsDetailFragment
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Tab
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DamsFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    var pageTab: Tab? = null
    private var isFragmentLoaded = false

    /**
     * Filled by refreshHeaders and sent as-is with every call, so refreshHeaders has to run again
     * after the stored token changes.
     */
    var headers: HashMap<String, String> = HashMap()
    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)
    private var subscription: Subscription? = null
    var defaultObject: DefaultObject? = null
    /**
     * The adapter holds this list, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    val items = ArrayList<Dam>()
    var adapter: DamsAdapter? = null
    var mySharedPreferences: MySharedPreferences? = null
    var currentTab: Int? = null
    var listener: Listener? = null

    interface Listener {
        fun onFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            pageTab = arguments!!.getParcelable("tab")
        }

        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(this.activity)

        refreshHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dams, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        fragment_dams_recyclerView.apply {
            setLayoutManager(layoutManager)
            addItemDecoration(DividerItemDecoration(activity, layoutManager.orientation))
            // Inside apply, adapter means the RecyclerView's own property; the also block then
            // copies it into the fragment's adapter field.
            adapter = DamsAdapter(activity!!, items, object : DamsAdapter.Listener {
                override fun onClick(dam: Dam) {
                    damDetail(dam)
                }
            })
        }.also { adapter = it.adapter as DamsAdapter }

        // Only the tab whose id equals currentTab loads here; any other instance loads only when
        // loadFragment is called on it later.
        if (pageTab?.id == currentTab)
            loadFragment()

        // Retry goes straight to the server without re-reading the cache.
        retry_button.setOnClickListener {
            Visibility.gone(retry_layout)
            servercall()
        }
    }
    fun isFragmentLoaded(): Boolean {
        return isFragmentLoaded
    }

    fun setFragmentLoaded(fragmentLoaded: Boolean) {
        isFragmentLoaded = fragmentLoaded
    }

    fun refreshHeaders() {
        headers["Authorization"] = "Bearer " + mySharedPreferences?.getString("api_token", "")
        headers["Accept"] = "application/json"
    }

    fun loadFragment() {
        if (!isFragmentLoaded) {
            // Show the cached list first, then refresh it from the server
            var jsonString = mySharedPreferences?.getString("dam_items", null)
            if (jsonString != null) {
                var gson = Gson()
                // The anonymous TypeToken subclass keeps the generic type List<Dam> for Gson,
                // which erasure would otherwise lose.
                var itemType = object : TypeToken<List<Dam>>() {

                }.type

                var cachedDams = gson.fromJson<ArrayList<Dam>>(jsonString, itemType)
                items.clear()
                items.addAll(cachedDams)
                adapter?.notifyDataSetChanged()
                // The full-screen spinner is hidden once cached rows show, while the horizontal
                // bar stays visible during the refresh.
                Visibility.gone(fragment_dams_progress)
            }
            servercall()
            // The flag is set once the call starts, not when it succeeds, so a failed call is
            // retried only through the retry button.
            isFragmentLoaded = true
        }
    }

    fun damDetail(dam: Dam) {
        var ft: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()

        // add rather than replace keeps this list underneath, and addToBackStack lets Back remove
        // the detail view.
        ft?.add(R.id.container, DamsDetailFragment.newInstance(dam, object : DamsDetailFragment.Listener {
            override fun onFinish() {
                super.onFinish()

                listener?.onFinish()
            }
        }))
        ft?.addToBackStack(null)
        ft?.commit()
    }

    fun servercall() {
        Visibility.visible(horizontal_progressBar)

        // Network work runs on a new thread and callbacks run on the main thread because they
        // touch views; the subscription is kept so onDestroyView can cancel it.
        subscription = createService.dams(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(fragment_dams_progress)
                        Visibility.gone(horizontal_progressBar)
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(fragment_dams_progress)
                        Visibility.gone(horizontal_progressBar)
                        // An error also clears rows restored from the cache, leaving only the
                        // retry layout.
                        items.clear()
                        adapter?.notifyDataSetChanged()
                        Visibility.visible(retry_layout)
                    }

                    // For example, 3 dams and 2 rainfall places give 6 rows: the 3 dams, one
                    // header row, then the 2 places tagged rainfall_place. The header row is added
                    // whenever rainfall_places is non-null, even when that list is empty.
                    override fun onNext(response: DefaultResponse) {
                        val result = response.result
                        val dams: ArrayList<Dam>? = result?.dams
                        items.clear()
                        if (dams != null)
                            items.addAll(dams)

                        var rainfalls: ArrayList<Dam>? = result?.rainfall_places

                        if (rainfalls != null) {
                            var header = Dam()
                            header.type = "header"
                            header.name = "மழையளவு"

                            items.add(header)

                            for (dam in rainfalls) {
                                dam.type = "rainfall_place"
                                items.add(dam)
                            }

                        }


                        // The cache stores the header row and type tags too, so loadFragment
                        // restores the same row layout.
                        mySharedPreferences?.add("dam_items", Gson().toJson(items), "string")
                        adapter?.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Unsubscribing before the views go away stops later callbacks from touching destroyed views.
     */
    override fun onDestroyView() {
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        /**
         * tabPos and the listener are set on the instance, not in the arguments bundle; only the
         * tab is in the bundle.
         */
        fun newInstance(tabPos: Int, tab: Tab, _listener: Listener): Fragment {
            val fragment = DamsFragment()
            val args = Bundle()
            args.putParcelable("tab", tab)
            fragment.arguments = args
            fragment.currentTab = tabPos
            fragment.listener = _listener
            return fragment
        }
    }



}
