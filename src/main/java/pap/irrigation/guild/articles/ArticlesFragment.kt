/*
 * Shows one tab page of articles in a list, first from a JSON cache in shared preferences and then
 * from the server. newInstance puts the tab in the arguments and sets the tab position and
 * listener as plain fields. onCreate reads the tab back and builds the auth headers, and
 * onViewCreated builds the adapter over the items list. loadFragment runs the cache and server
 * load at most once per instance. servercall replaces items on success, clears them and shows a
 * retry panel on error, and saves each good result back to the cache. Editing opens
 * EditArticlesFragment on top of this one and reloads when that fragment reports an addition.
 */
package pap.irrigation.guild.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap
import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.MainItem
import pap.irrigation.guild.pojo.Tab
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ArticlesFragment : Fragment() {

    var adapter: ArticlesAdapter?=null
    var mySharedPreferences: MySharedPreferences?=null
    var defaultObject: DefaultObject?=null
    private var subscription: Subscription? = null
    var headers: HashMap<String, String> = HashMap()
    /**
     * The API client is created when the fragment is constructed, before onCreate.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)

    var listener: Listener?=null
    var pageTab: Tab?=null
    /**
     * Set only by newInstance and not stored in the arguments bundle, so a fragment the system
     * recreates has it null.
     */
    var currentTab: Int?=null
    var isFragmentLoaded: Boolean = false

    /**
     * This is the same list the adapter shows, so every change here needs an adapter notify.
     */
    val items: ArrayList<MainItem> = ArrayList()

    companion object {
        fun newInstance(tabPos: Int, tab: Tab, listener: Listener): Fragment =
            ArticlesFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("tab", tab)
                }
                currentTab = tabPos
                this.listener = listener
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageTab = it.getParcelable<Tab>("tab")
        }

        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)

        refreshHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dams, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mLayoutManager = LinearLayoutManager(activity)

        val recyclerView: RecyclerView = view.findViewById(R.id.fragment_dams_recyclerView)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(activity, mLayoutManager.orientation))

        adapter = ArticlesAdapter(activity!!, this.lifecycle, items, object: ArticlesAdapter.Listener {
            override fun onEdit(_item: MainItem) {
                editArticle(_item)
            }
        })
        recyclerView.adapter = adapter

        // Only the page whose tab id equals its position loads straight away. Other pages load
        // when loadFragment is called on them.
        if (pageTab?.id==currentTab) {
            loadFragment()
        }

        // A retry hides the error panel and fetches again. It does not use loadFragment, whose
        // once-only flag is already set.
        requireView().findViewById<MaterialButton>(R.id.retry_button).setOnClickListener {
            Visibility.gone(requireView().findViewById(R.id.retry_layout))
            servercall()
        }
    }

    fun loadFragment() {
        // The flag makes repeat calls, such as on every tab switch, do nothing after the first
        // load.
        if (!isFragmentLoaded) {
            // Show the cached list first, then refresh it from the server
            val cachedJson = mySharedPreferences?.getString("article_items", null)
            if (cachedJson != null) {
                // The list's full generic type must be built at runtime, because a plain class
                // literal loses the MainItem element type. For a List type, Gson builds an
                // ArrayList.
                val collectionType = object : TypeToken<List<MainItem>>() {}.type
                val cachedItems: ArrayList<MainItem> = Gson().fromJson(cachedJson, collectionType)
                items.clear()
                items.addAll(cachedItems)
                adapter?.notifyDataSetChanged()
                // Once cached rows are shown, the full-screen spinner goes away. Only the thin
                // progress bar stays up during the refresh.
                Visibility.gone(requireView().findViewById(R.id.fragment_dams_progress))
            }

            servercall()
            // The flag is set even if the request later fails, so recovery relies on the retry
            // button.
            isFragmentLoaded = true
        }
    }

    fun refreshHeaders() {
        val apiToken = mySharedPreferences?.getString("api_token", "")

        // put overwrites any earlier values. The token is read only when this runs, so a new token
        // needs another call.
        headers.put("Authorization", "Bearer " + apiToken)
        headers.put("Accept", "application/json")
    }

    fun servercall() {
        Visibility.visible(requireView().findViewById(R.id.horizontal_progressBar))
        // The request runs on a new thread and results come back on the main thread. The non-null
        // assertion needs onCreate to have run first.
        subscription = createService.main(headers, defaultObject!!).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {
                    Visibility.gone(requireView().findViewById(R.id.fragment_dams_progress))
                    Visibility.gone(requireView().findViewById(R.id.horizontal_progressBar))
                }

                override fun onError(e: Throwable) {
                    Visibility.gone(requireView().findViewById(R.id.fragment_dams_progress))
                    Visibility.gone(requireView().findViewById(R.id.horizontal_progressBar))
                    Visibility.visible(requireView().findViewById(R.id.retry_layout))
                    // An error also drops any cached rows already on screen, leaving only the
                    // retry panel.
                    items.clear()
                    adapter?.notifyDataSetChanged()
                }

                override fun onNext(response: DefaultResponse) {
                    val wrapper = response.result
                    // A response without posts keeps the current rows and does not touch the
                    // cache.
                    if (wrapper?.posts!=null) {
                        items.clear()
                        items.addAll(wrapper.posts!!)
                        // The fresh posts are saved as JSON under the same key that loadFragment
                        // reads.
                        mySharedPreferences?.add("article_items", Gson().toJson(wrapper.posts!!), "string")
                    }
                    adapter?.notifyDataSetChanged()
                }
            })
    }

    fun editArticle(item: MainItem) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // add keeps this fragment alive underneath the editor, and addToBackStack lets Back
            // return to it.
            add(R.id.container, EditArticlesFragment.newInstance(item, object: EditArticlesFragment.Listener {
                override fun onAdded() {
                    super.onAdded()
                    // After the editor reports an addition, the list reloads from the server.
                    servercall()
                }
            }))
            addToBackStack(null)
            commit()
        }
    }

    override fun onDestroyView() {
        // Cancelling the request stops its callbacks from calling requireView after the view is
        // gone.
        subscription?.unsubscribe()

        super.onDestroyView()
    }

    /**
     * Login status callbacks supplied through newInstance.
     */
    interface Listener {
        fun isLogged()
        fun isNotLogged()
    }
}
