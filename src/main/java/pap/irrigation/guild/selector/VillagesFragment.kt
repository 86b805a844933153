/*
 * Fetches the villages of the drain named in the arguments, keeps the full answer in items and the
 * filtered rows in displayList, and shows displayList through VillageAdapter. onCreate reads
 * drain_id and builds the auth headers. onViewCreated wires the toolbar, search box and list, then
 * starts servercall. Each response replaces items and reapplies the current query through search.
 * A failed request shows a snackbar whose action calls servercall again. onDestroyView dismisses
 * that snackbar and unsubscribes before the view goes, because the callbacks read views through
 * requireView.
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

import java.util.Locale

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Village
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Lists the villages of one drain fetched from the server, filters them by name prefix, and hands
 * the picked village to the listener before popping itself off the back stack.
 */
class VillagesFragment : Fragment() {

    /**
     * Set only by newInstance. A fragment rebuilt from its arguments alone has no listener, so a
     * tap there just pops the screen.
     */
    var listener: Listener? = null
    var snack: Snackbar? = null
    /**
     * Created with the fragment object, so it uses the base URL ServiceGenerator resolves at that
     * moment.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Holds the newest request; each servercall overwrites it so onDestroyView cancels the one
     * still running.
     */
    private var subscription: Subscription? = null
    var defaultObject: DefaultObject? = null
    var headers: HashMap<String, String> = HashMap()
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Every village of the last response that carried a list; search filters from here.
     */
    var items: ArrayList<Village> = ArrayList()
    /**
     * The adapter's backing list, refilled in place by search, so the adapter and this field
     * always share one list object.
     */
    val displayList: ArrayList<Village> = ArrayList()
    var adapter: VillageAdapter? = null
    /**
     * Stays null when the argument is missing, and is then copied into the request body as null.
     */
    var drain_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            drain_id = it.getString("drain_id")
        }
        // servercall dereferences this with !!, which holds because onCreate always runs before
        // onViewCreated starts the first request.
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        loadHeaders()
    }

    /**
     * Built once in onCreate, so every later call, retries included, sends the token read then.
     */
    fun loadHeaders() {
        val token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer " + token
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment_drain layout supplies every id this class looks up: toolbar, searchView,
        // listView, progressBar and fragment_drain_layout.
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
        // Shown expanded, so the query box can be typed in without first tapping the icon.
        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Lowercased with the same default locale search applies to names, so matching
                // ignores case: "KA" and "ka" both keep a village named "Kamal".
                search(newText.lowercase(Locale.getDefault()))
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Filtering already ran on every change, so submit adds nothing; returning true
                // marks the event as handled.
                return true
            }
        })
        // The adapter gets displayList itself, so search's in-place changes followed by
        // notifyDataSetChanged are what refresh the rows.
        adapter = VillageAdapter(requireActivity(), R.layout.fragment_drain, displayList)
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                // position indexes the filtered list: with villages [A, B1, B2] and query "b",
                // tapping row 0 picks B1.
                val item = displayList[position]
                // The listener runs before the pop, while this fragment is still attached.
                listener?.onclick(item)
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        // Runs from onViewCreated, so every new view, including one rebuilt on return from the
        // back stack, fetches again.
        servercall()
    }

    /**
     * Keeps the villages whose lowercased name starts with the query; an empty query keeps all.
     */
    fun search(text: String) {
        displayList.clear()
        for (item in items) {
            // A village with a null name never matches, not even the empty query.
            if (item.name?.lowercase(Locale.getDefault())?.startsWith(text) == true) {
                displayList.add(item)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    fun servercall() {
        // Shown on every call, retries included; onCompleted or onError hides it again.
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))
        // The one request object is reused, so drain_id is written into it before each call.
        defaultObject?.drain_id = drain_id
        // The request runs on a new thread and the callbacks come back on the main thread, because
        // they touch views.
        subscription = createService.villages(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        // There is no automatic retry; the user starts the next attempt from the
                        // snackbar.
                        retry()
                    }

                    override fun onNext(response: DefaultResponse) {
                        // A response without result or villages leaves the old list and filter as
                        // they are.
                        val list: List<Village>? = response.result?.villages
                        if (list != null) {
                            // A retry after a partial load starts from an empty list.
                            items.clear()
                            items.addAll(list)
                            // Re-filters with whatever is typed now, so a query entered during
                            // loading still applies when the list arrives.
                            search(requireView().findViewById<SearchView>(R.id.searchView).query.toString().lowercase(Locale.getDefault()))
                        }
                    }
                })
    }

    /**
     * The indefinite snackbar stays until its action is tapped or the view is destroyed; the
     * action repeats the request.
     */
    fun retry() {
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    // Dismissed before the new request starts, so at most one retry snackbar is
                    // showing when that request fails too.
                    snack?.dismiss()
                    servercall()
                }
        snack?.show()
    }

    /**
     * The callbacks call requireView, which throws once the view is gone, so the snackbar is
     * dismissed and the request unsubscribed first.
     */
    override fun onDestroyView() {
        snack?.dismiss()
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        /**
         * drain_id travels in the arguments and survives recreation; the listener is set on the
         * instance only.
         */
        fun newInstance(drain_id: String?, listener: Listener): Fragment =
                VillagesFragment().apply {
                    arguments = Bundle().apply {
                        putString("drain_id", drain_id)
                    }
                    this.listener = listener
                }
    }

    interface Listener {
        /**
         * Called on the main thread from the list's item click, with the village from the filtered
         * list.
         */
        fun onclick(item: Village)
    }
}
