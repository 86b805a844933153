/*
 * Shows the news list for one tab: on first load it fills the list from a Gson-serialized cache in
 * shared preferences, then fetches fresh posts with bearer-token headers and rebuilds the list.
 * Before the posts it adds warning rows when the profile or irrigation info is missing. The server
 * response also sets the static roles, user and drain ids on MainActivity and tells the listener
 * whether the user is logged in. isFragmentLoaded stops repeated loads until a profile or
 * irrigation screen reports a save. Child screens are added over R.id.container on the back stack,
 * and the request subscription is cancelled in onDestroyView.
 */
package pap.irrigation.guild.news

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pap.irrigation.guild.MainActivity
import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.MainItem
import pap.irrigation.guild.pojo.Tab
import pap.irrigation.guild.tools.Checkers
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility
import pap.irrigation.guild.users.IrrigationInfoFragment
import pap.irrigation.guild.users.ProfileFragment

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NewsFragment : Fragment() {
    private var subscription: Subscription? = null
    var headers: HashMap<String, String> = HashMap()
    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Created in onCreate; servercall dereferences it with !!, so no request may start before
     * onCreate has run.
     */
    var defaultObject: DefaultObject? = null
    val items: ArrayList<MainItem> = ArrayList()
    var adapter: NewsAdapter? = null
    var mySharedPreferences: MySharedPreferences? = null
    var listener: Listener? = null
    /**
     * Set only by newInstance; onViewCreated compares it with the tab id to decide whether this
     * page loads immediately.
     */
    var currentTab: Int? = null
    var pageTab: Tab? = null
    /**
     * Guards loadFragment: it is set as soon as a request starts, not when the request succeeds.
     */
    var isFragmentLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        defaultObject = DefaultObject(activity)

        arguments?.let {
            pageTab = it.getParcelable("tab")
        }

        mySharedPreferences = MySharedPreferences.getInstance(activity)

        // Must follow the preferences assignment above, because the token is read from them. The
        // headers keep the token read at this moment until loadHeaders runs again.
        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.news_recyclerView).apply {
            layoutManager = LinearLayoutManager(activity).apply {
                // Inside this block addItemDecoration resolves to the outer RecyclerView, while
                // orientation is the layout manager's (vertical by default), so the dividers fall
                // between rows.
                addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        orientation
                    )
                )
            }

            // Here adapter is the RecyclerView's property; the apply below also stores the same
            // instance in the fragment's field, which the list updates go through.
            adapter = NewsAdapter(
                activity!!,
                lifecycle,
                items,
                object : NewsAdapter.Listener {
                    // A tap opens the screen that matches the warning row's type; any other type
                    // is ignored.
                    override fun onWarningClick(itemType: Int) {
                        when (itemType) {
                            ConstantStrings.ITEM_TYPE_PROFILE_WARNING -> profileFragment()
                            ConstantStrings.ITEM_TYPE_IRRIGATION_INFO_WARNING -> irrigationInfoFragment()
                        }
                    }

                    override fun onWarningDismiss(itemType: Int) {
                        when (itemType) {
                            // Dismissing a warning records it through the Checkers method for
                            // that row type; NewsAdapter removes the row itself right after.
                            ConstantStrings.ITEM_TYPE_PROFILE_WARNING -> Checkers.hasProfileDone(
                                mySharedPreferences
                            )
                            ConstantStrings.ITEM_TYPE_IRRIGATION_INFO_WARNING -> Checkers.hasIrrigationInfoDone(
                                mySharedPreferences
                            )
                        }
                    }

                    override fun onEdit(_item: MainItem) {
                        editNews(_item)
                    }
                }).apply {
                this@NewsFragment.adapter = this
            }
        }

        // The page loads only when its tab id equals the position passed to newInstance.
        if (pageTab?.id == currentTab)
            loadFragment()

        // Retry skips the cache and the isFragmentLoaded guard and calls the server directly.
        requireView().findViewById<MaterialButton>(R.id.retry_button).setOnClickListener {
            Visibility.gone(requireView().findViewById<FrameLayout>(R.id.retry_layout))
            servercall()
        }
    }

    fun profileFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(R.id.container, ProfileFragment.newInstance(
                object : ProfileFragment.Listener {
                    // Resetting the flag lets loadFragment run again, so the warning rows are
                    // rebuilt from the saved state.
                    override fun onSaved() { isFragmentLoaded = false; loadFragment() }
                }
            ))
            addToBackStack(null)
            commit()
        }
    }

    fun irrigationInfoFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(R.id.container, IrrigationInfoFragment.newInstance(
                object : IrrigationInfoFragment.Listener {
                    override fun onFinish() {
                        super.onFinish()
                        isFragmentLoaded = false
                        loadFragment()
                    }
                }
            ))
            addToBackStack(null)
            commit()
        }
    }

    fun loadFragment() {
        if (!isFragmentLoaded) {
            // Show cached news first while the fresh list is loading
            mySharedPreferences?.getString("news_items", null)?.let {
                val listType = object : TypeToken<List<MainItem>>() {}.type
                // The TypeToken keeps the generic element type, so Gson can build MainItem objects
                // instead of plain maps.
                val savedNews = Gson().fromJson<ArrayList<MainItem>>(it, listType)
                // The cache replaces the list, and onNext clears the list again before adding the
                // server result, so the cache is shown only until the first response arrives.
                this.items.clear()
                this.items.addAll(savedNews)
                adapter?.notifyDataSetChanged()

                // Only the full-screen spinner is hidden, because cached rows are already visible;
                // servercall still shows the horizontal bar while the network request runs.
                Visibility.gone(requireView().findViewById<ProgressBar>(R.id.fragment_progress))
            }

            servercall()

            // Because the flag is set even when the request later fails, a failed load is repeated
            // only by the retry button or a save callback.
            isFragmentLoaded = true
        }
    }

    fun loadHeaders() {
        val apiToken = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $apiToken"
        headers["Accept"] = "application/json"
    }

    /**
     * Each call replaces the stored subscription. The horizontal bar shows that a refresh is
     * running, even over cached rows.
     */
    fun servercall() {
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.horizontal_progressBar))

        subscription = createService.getNews(
            headers,
            defaultObject!!
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                // An error clears the list, cached rows included, and shows the retry layout in
                // place of both progress bars.
                override fun onError(e: Throwable) {
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.fragment_progress))
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.horizontal_progressBar))
                    Visibility.visible(requireView().findViewById<FrameLayout>(R.id.retry_layout))
                    items.clear()
                    adapter?.notifyDataSetChanged()

                }

                override fun onNext(response: DefaultResponse) {
                    val result = response.result
                    val newsItems = result?.posts

                    // The list is emptied before anything is added, so the cached rows are
                    // replaced rather than extended.
                    items.clear()
                    adapter?.notifyDataSetChanged()

                    // A 401 status clears the stored token and the roles and reports logged-out.
                    // Posts in the same response are still shown below.
                    if (result?.status == 401) {
                        mySharedPreferences?.add("api_token", null, "string")
                        listener?.isNotLogged()

                        MainActivity.roles = ArrayList()
                    } else
                        result?.let {
                            MainActivity.roles = it.roles

                            MainActivity.user = it.user

                            // Collects each role's drain id without repeats; for example, roles
                            // with drain ids 3, 3 and 5 give [3, 5].
                            MainActivity.drain_ids = it.roles.map { role -> role.drain_id }.distinct()

                            listener?.isLogged()

                            // Warning rows are added after the clear and before the posts, so they
                            // appear at the top of the list.
                            if (!Checkers.hasProfile(mySharedPreferences)) {
                                val item = MainItem()
                                item.itemType = ConstantStrings.ITEM_TYPE_PROFILE_WARNING
                                items.add(item)
                            }

                            if (!Checkers.hasIrrigationInfo(mySharedPreferences)) {
                                val item = MainItem()
                                item.itemType = ConstantStrings.ITEM_TYPE_IRRIGATION_INFO_WARNING
                                items.add(item)
                            }
                        }

                    // Only the posts are cached, not the warning rows. When posts is null, the
                    // cache and list keep no new posts.
                    newsItems?.let {
                        mySharedPreferences?.add("news_items", Gson().toJson(it), "string")
                        items.addAll(it)
                        adapter?.notifyDataSetChanged()
                    }
                }

                // Hides both bars after a successful response. onError hides them separately.
                override fun onCompleted() {
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.fragment_progress))
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.horizontal_progressBar))
                }

            })
    }

    /**
     * Before Android P it reads the int versionCode; from P on it reads longVersionCode and
     * truncates it to Int. It needs an attached activity.
     */
    fun getAppVersion(): Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionCode
    else
        activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).longVersionCode.toInt()

    interface Listener {
        fun isLogged()
        fun isNotLogged()
    }

    companion object {
        /**
         * The tab goes into the arguments bundle and is read back in onCreate; the position and
         * the listener are set as plain fields.
         */
        fun newInstance(tabPos: Int, tab: Tab, listener: Listener): Fragment =
            NewsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("tab", tab)
                }
                this.currentTab = tabPos
                this.listener = listener
            }
    }

    fun editNews(item: MainItem) {
        activity?.supportFragmentManager?.beginTransaction()?.run {
            add(R.id.container, EditNewsFragment.newInstance(
                item,
                object : EditNewsFragment.Listener {
                    override fun onAdded() {
                        super.onAdded()
                        // After an edit is added, the list is fetched again, without the cache or
                        // the isFragmentLoaded guard.
                        servercall()
                    }
                })
            )
            addToBackStack(null)
            commit()
        }
    }

    override fun onDestroyView() {
        // Unsubscribes before the view is destroyed, so no callback calls requireView on a view
        // that no longer exists.
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
