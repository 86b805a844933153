/*
 * Shows a searchable list of drains fetched from the server, and hands the drain the user taps to
 * a Listener before closing itself. onCreate reads the call type and builds the auth headers;
 * after that, onViewCreated sets up the toolbar, search box and list and then starts the request,
 * which needs the defaultObject made in onCreate. The response fills both the full list and the
 * shown list, and typing filters the shown list by name prefix. A failed request shows a snackbar
 * whose action repeats the request, and onDestroyView stops both.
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
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DrainFragment : Fragment() {
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    var defaultObject: DefaultObject? = null
    /**
     * Filled once by loadHeaders; later requests reuse these values, so a token that changes
     * afterwards is not picked up.
     */
    var headers = HashMap<String, String>()
    /**
     * Full list from the server; search always filters from this list, never from displayList.
     */
    var items = arrayListOf<Drain>()
    /**
     * The adapter holds this same list object, so clearing or adding here followed by
     * notifyDataSetChanged is what updates the screen.
     */
    val displayList = arrayListOf<Drain>()
    var adapter: DrainAdapter? = null
    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system re-creates
     * has a null listener and its taps and onFinish calls do nothing.
     */
    var listener: Listener? = null
    var snack: Snackbar? = null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Copied into defaultObject.type before each request.
     */
    var callType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            // Same key that newInstance writes.
            callType = getString("type")
        }

        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // Has to run after mySharedPreferences is set on the line above.
        loadHeaders()
    }

    fun loadHeaders() {
        val api_token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer " + api_token
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drain, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })

        requireView().findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Names are lowercased with the same locale in search, so matching ignores case;
                // typing "Ab" becomes "ab" and matches "abc" but not "cab".
                search(s.lowercase(Locale.getDefault()))
                return true
            }
        })

        adapter = DrainAdapter(activity!!, R.layout.fragment_drain, displayList)
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
                // Position indexes the filtered list, so the drain passed on is the row the user
                // actually sees.
                val item = displayList[position]
                listener?.onclick(item)

                activity?.supportFragmentManager?.popBackStack()
            }
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        // Runs each time the view is created, so returning to this fragment fetches again.
        servercall()
    }

    /**
     * An empty keyword matches every name, because any string starts with "", so clearing the
     * search shows all drains again. Every drain needs a non-null name, or the !! throws.
     */
    fun search(keyword: String) {
        var i = 0
        displayList.clear()
        while (i < items.size) {
            if (items[i].name?.lowercase(Locale.getDefault())!!.startsWith(keyword)) {
                displayList.add(items[i])
            }
            i++
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Kept so onDestroyView can cancel a request that is still running.
     */
    private var subscription: Subscription? = null

    fun servercall() {
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))
        defaultObject?.type = callType
        // The request runs on a new thread and the results come back on the main thread, where the
        // views and lists can be changed.
        subscription = createService.drains(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    // Hides the progress bar first, then offers a retry.
                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        retry()
                    }

                    override fun onNext(response: DefaultResponse) {
                        // Drains replace both lists, so a view made again lists each drain once.
                        // Both lists get the same drains, so with no search text every drain is
                        // shown.
                        val drains = response.result?.drains
                        if (drains != null) {
                            items.clear()
                            displayList.clear()
                            items.addAll(drains)
                            displayList.addAll(drains)
                            adapter?.notifyDataSetChanged()
                        }
                    }
                })
    }

    fun retry() {
        // The indefinite snackbar stays until its action is pressed; the action dismisses it and
        // calls servercall again, which shows the progress bar again.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    snack?.dismiss()
                    servercall()
                }
        snack?.show()
    }

    override fun onDestroyView() {
        snack?.dismiss()
        // Cancelling here stops a late response or error from calling requireView, which throws
        // once the view is gone.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Tells the caller the picker has closed, whether or not a drain was chosen.
        listener?.onFinish()
    }

    companion object {
        fun newInstance(type: String?, listener: Listener): Fragment {
            val fragment = DrainFragment()
            val bundle = Bundle()
            bundle.putString("type", type)
            fragment.arguments = bundle
            fragment.listener = listener
            return fragment
        }
    }

    interface Listener {
        fun onclick(item: Drain)
        /**
         * Has an empty default body, so implementers need only onclick.
         */
        fun onFinish(){}
    }
}
