/*
 * Shows the current levels for one dam or rainfall place and lets the user add or edit them.
 * onCreate reads the Dam from the arguments and builds the auth headers from the stored token.
 * onViewCreated sets up the list and calls servercall, which picks the rainfall or dam endpoint by
 * the Dam's type and refills the shared items list on the main thread. Add and edit screens are
 * stacked on top through the fragment manager, and their onFinish calls servercall so the list
 * reloads. Every pending request is unsubscribed in onDestroyView.
 */
package pap.irrigation.guild.dams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.CurrentLevel
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class DamsDetailFragment : Fragment() {

    /**
     * Holds every request started by servercall; clear() in onDestroyView unsubscribes them but
     * leaves the composite usable for later calls.
     */
    private val subscriptions = CompositeSubscription()
    var adapter: DamsDetailAdapter? = null
    var dam: Dam? = null
    var defaultObject: DefaultObject? = null
    var listener: Listener? = null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Filled once by loadHeaders in onCreate and sent unchanged with every request.
     */
    var headers = HashMap<String, String>()
    var api_token: String? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    var snack: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments dam stays null, so the add and edit methods do nothing and the request
        // carries a null id.
        if (arguments != null) {
            dam = arguments?.getParcelable("dam")
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // Must run after mySharedPreferences is assigned on the line above, because loadHeaders
        // reads the token from it.
        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_detail_dam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(linearLayoutManager)
        //To disable the notify item change animation
        val animator = view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator
        (animator as SimpleItemAnimator).supportsChangeAnimations = false
        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                DividerItemDecoration(activity,
                        linearLayoutManager.orientation))
        // The edit screen is chosen by the row's type, which onNext copies from dam, so every row
        // opens the same kind of editor as the Dam itself.
        val _listener = object : DamsDetailAdapter.Listener {
            override fun onEdit(_item: CurrentLevel) {
                if (_item.type == "rainfall_place") {
                    editRainfallLevelFragment(dam, _item)
                } else {
                    editDamLevelFragment(dam, _item)
                }

            }
        }
        // The adapter is given this same items instance, and onNext changes it in place before
        // notifying. Replacing items with a new list would leave the adapter showing the old one.
        adapter = DamsDetailAdapter(activity!!, items, linearLayoutManager, _listener)
        view.findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
        // The progress bar is found through view, which is already set when onViewCreated runs.
        servercall()

        view.findViewById<Toolbar>(R.id.toolbar).title = dam?.name
        // "rainfall_place" is the one type that gets the rainfall subtitle; any other value,
        // including null, gets the dam subtitle.
        if (dam?.type == "rainfall_place") {
            view.findViewById<Toolbar>(R.id.toolbar).subtitle = "மழையளவு நிலவரம்"
        } else {
            view.findViewById<Toolbar>(R.id.toolbar).subtitle = "அணை நிலவரம்"
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Removes the top back stack entry, the same as the home action in
                // onOptionsItemSelected.
                activity?.supportFragmentManager?.let { it.popBackStack() }
            }

        })

        (activity as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
    }

    fun loadHeaders() {
        api_token = mySharedPreferences?.getString("api_token", "")
        // put overwrites any earlier value. For example, a stored token abc gives the header value
        // "Bearer abc".
        headers.put("Authorization", "Bearer " + api_token)
        headers.put("Accept", "application/json")
    }

    val items = ArrayList<CurrentLevel>()
    fun servercall() {
        // Hidden again in onCompleted or onError, whichever ends the request.
        Visibility.visible(view?.findViewById<ProgressBar>(R.id.fragment_detail_dam_progress))
        // Copies the current dam id into the request body before each call. defaultObject is
        // created in onCreate, so the !! below holds once onCreate has run.
        defaultObject?.id = dam?.id
        val request = if (dam?.type == "rainfall_place") {
            createService.rainfallLevel(headers, defaultObject!!)
        } else {
            createService.damLevel(headers, defaultObject!!)
        }
        // Each call is kept beside any earlier one still running, and all are unsubscribed in
        // onDestroyView.
        subscriptions.add(request
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(view?.findViewById<ProgressBar>(R.id.fragment_detail_dam_progress))
                    }

                    // Rx never calls onCompleted after onError, so the progress bar has to be
                    // hidden here as well.
                    override fun onError(e: Throwable) {
                        retry()
                        Visibility.gone(view?.findViewById<ProgressBar>(R.id.fragment_detail_dam_progress))
                    }

                    override fun onNext(response: DefaultResponse) {
                        // If levels is null the list is still cleared and shows empty. For
                        // example, three returned levels replace whatever rows were there with
                        // those three.
                        val levels = response.result?.levels
                        items.clear()
                        levels?.forEach {
                            it.type = dam?.type
                            items.add(it)
                        }
                        adapter?.notifyDataSetChanged()
                    }
                }))
    }

    /**
     * Called because setHasOptionsMenu(true) was set in onCreateView.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Both handled actions still fall through to the superclass, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_dam_level -> {
                addDamLevelFragment()
            }
            android.R.id.home -> {
                activity?.supportFragmentManager?.let { it.popBackStack() }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The new screen is added on top of this one rather than replacing it, so this view stays
     * alive. The back stack entry lets back remove the new screen again. Its onFinish reloads the
     * list here.
     */
    fun addDamLevelFragment() {
        if (dam != null) {
            val transaction = (activity?.supportFragmentManager)?.beginTransaction()
            transaction?.add(R.id.container, if (dam?.type == "rainfall_place") AddRainfallLevelFragment.newInstance(dam!!, object : AddRainfallLevelFragment.Listener {
                override fun onFinish() { servercall() }
            }) else AddDamLevelFragment.newInstance(dam!!, object : AddDamLevelFragment.Listener {
                override fun onFinish() {
                    servercall()
                }
            }))
            transaction?.addToBackStack(null)

            transaction?.commit()
        }
    }

    /**
     * Works from the dam field, not the _dam argument, and only when that field is set.
     */
    fun editDamLevelFragment(_dam: Dam?, _item: CurrentLevel) {
        if (dam != null) {
            val transaction = (activity?.supportFragmentManager)?.beginTransaction()
            transaction?.add(R.id.container, EditDamLevelFragment.newInstance(dam!!, _item, object : EditDamLevelFragment.Listener {
                override fun onFinish() {
                    servercall()
                }
            }))
            transaction?.addToBackStack(null)

            transaction?.commit()
        }
    }

    /**
     * Same flow as editDamLevelFragment, but opens the rainfall editor for rows whose type is
     * "rainfall_place".
     */
    fun editRainfallLevelFragment(_dam: Dam?, _item: CurrentLevel) {
        if (dam != null) {
            val transaction = (activity?.supportFragmentManager)?.beginTransaction()
            transaction?.add(R.id.container, EditRainfallLevelFragment.newInstance(dam!!, _item, object : EditRainfallLevelFragment.Listener {
                override fun onFinish() {
                    servercall()
                }
            }))
            transaction?.addToBackStack(null)

            transaction?.commit()
        }
    }

    /**
     * The owner is notified here whenever this view is torn down, as when the screen is popped; a
     * child fragment is added on top and leaves this view standing.
     */
    override fun onDestroyView() {
        // Stops pending requests so their callbacks no longer try to update a view that is gone.
        subscriptions.clear()
        listener?.onFinish()
        super.onDestroyView()
    }

    interface Listener {
        /**
         * The empty default body means an implementer can leave onFinish out.
         */
        fun onFinish() {}
    }

    /**
     * Needs the view to exist, because the snackbar is anchored to fragment_dam_level through !!.
     * LENGTH_INDEFINITE keeps it on screen until dismissed. Tapping the action hides it and sends
     * the request again, and a further failure shows a new snackbar.
     */
    fun retry() {
        snack = Snackbar.make(view?.findViewById<LinearLayout>(R.id.fragment_dam_level)!!, "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE).setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
            override fun onClick(p0: View?) {
                snack?.dismiss()
                servercall()
            }
        })
        snack?.show()

    }

    companion object {
        /**
         * The Dam goes through the arguments Bundle and is read back in onCreate. The listener is
         * held only in a field and is not part of the arguments.
         */
        fun newInstance(dam: Dam, _listener: Listener): Fragment {
            val fragment = DamsDetailFragment()
            val args = Bundle()
            args.putParcelable("dam", dam)
            fragment.arguments = args
            fragment.listener = _listener
            return fragment
        }
    }
}
