/*
 * Fetches the user's irrigation records from the server and shows them in a list, with a toolbar,
 * an add action and per-record editing. onCreate builds the auth headers. onActivityCreated then
 * wires the toolbar, adapter and RecyclerView before starting the first fetch, because the fetch
 * touches the fragment's view. Each response is written into the shared items list, and
 * notifyDataSetChanged redraws it. The add and edit screens are stacked on the same container and
 * call getIrrigationInfo when they finish, so the list reloads after a change.
 */
package pap.irrigation.guild.users

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.HashMap

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.IrrigationInfo
import pap.irrigation.guild.tools.Checkers
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IrrigationInfoFragment : Fragment() {

    lateinit var viewAdapter: IrrigationInfoAdapter
    lateinit var viewLayoutManager: LinearLayoutManager

    private var subscription: Subscription? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Filled once in onCreate, so the token is read when the fragment is created and not again
     * before each request.
     */
    var headers = HashMap<String, String>()
    var options_menu: Menu? = null
    var mySharedPreferences: MySharedPreferences? = null
    var defaultObject: DefaultObject? = null
    /**
     * Handed to the adapter and changed in place: cleared and refilled on each successful
     * response. When the server returns no records, it holds exactly one entry whose itemType is
     * ITEM_TYPE_ADD_IRRIGATION_INFO.
     */
    var items = ArrayList<IrrigationInfo>()
    var toast: Toast? = null
    var snack: Snackbar? = null

    /**
     * Set through newInstance and told about teardown in onDestroyView.
     */
    var listener: Listener? = null

    interface Listener {
        /**
         * Has an empty default body, so an implementer need not override it.
         */
        fun onFinish() {}
    }

    companion object {
        /**
         * The listener is stored as a plain field rather than in the fragment's arguments.
         */
        fun newInstance(_listener: Listener): Fragment {
            val fragment = IrrigationInfoFragment()
            fragment.listener = _listener
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        // mySharedPreferences must be assigned before this call, because loadHeaders reads the
        // token from it.
        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.irrigation_info_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<Toolbar>(R.id.toolbar).title = "\u0baa\u0bbe\u0b9a\u0ba9 \u0bb5\u0bbf\u0baa\u0bb0\u0b99\u0bcd\u0b95\u0bb3\u0bcd"
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // The back arrow pops the top back-stack entry, the same as the home item in
            // onOptionsItemSelected.
            activity?.supportFragmentManager?.popBackStack()
        }
        (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById(R.id.toolbar))

        // A click on a record opens its edit screen; onAdd, raised by the adapter, opens the add
        // form.
        viewAdapter = IrrigationInfoAdapter(activity!!, items, object : IrrigationInfoAdapter.Listener {
            override fun onItemClick(_item: IrrigationInfo) {
                super.onItemClick(_item)
                viewEditIrrigationInfoFragment(_item)
            }

            override fun onAdd() {
                super.onAdd()
                addIrrigationInfoFragment()
            }
        })

        viewLayoutManager = LinearLayoutManager(activity)

        view!!.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = viewLayoutManager
            adapter = viewAdapter
        }

        // The first load runs only after the adapter is attached, so notifyDataSetChanged has a
        // list to refresh.
        getIrrigationInfo()

    }

    fun loadHeaders() {
        // With no stored token, the "" default gives a header of just "Bearer ".
        headers.put("Authorization", "Bearer ${mySharedPreferences?.getString("api_token", "")}")
        headers.put("Accept", "application/json")
    }

    fun getIrrigationInfo() {
        // The spinner stays visible until onNext hides it.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The request runs on a new thread and its results come back on the main thread, because
        // onNext and onError touch views.
        subscription = createService.getIrrigationInfo(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        // Type 0 marks this failure as a list fetch, so the snackbar action
                        // reloads the list.
                        retry(0)
                    }

                    override fun onNext(response: DefaultResponse) {
                        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        items.clear()
                        val irrigation_info = response.result?.irrigation_info
                        // A null result, a null list and an empty list all lead to the placeholder
                        // branch; a list of three records fills items with those three.
                        if (irrigation_info != null && irrigation_info.size > 0) {
                            // Called only when at least one record came back.
                            Checkers.hasIrrigationInfoDone(mySharedPreferences)
                            items.addAll(irrigation_info)
                            viewAdapter.notifyDataSetChanged()
                        } else {
                            // Nothing recorded yet: show a single "add" entry instead
                            items.add(IrrigationInfo().apply { itemType = ConstantStrings.ITEM_TYPE_ADD_IRRIGATION_INFO })
                            viewAdapter.notifyDataSetChanged()
                        }

                    }
                })
    }

    fun retry(type: Int) {
        // The snackbar is indefinite, so it stays until its action is pressed or onDestroyView
        // dismisses it. It is kept in snack so both of those paths can dismiss it.
        snack = Snackbar.make(view!!.findViewById(R.id.profile_parent), "\u0ba4\u0b9f\u0b99\u0bcd\u0b95\u0bb2\u0bcd \u0b8f\u0bb1\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0bc1\u0bb5\u0bbf\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1!", Snackbar.LENGTH_INDEFINITE)
                .setAction("\u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd") {
                    snack?.dismiss()
                    // Only type 0 starts a reload; for any other type, pressing the action just
                    // dismisses the snackbar.
                    if (type == 0) getIrrigationInfo()
                }

        snack?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        options_menu = menu
        inflater.inflate(R.menu.menu_irrigation_info, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_irrigation_info -> {
                // After opening the form, this case falls through to the superclass result.
                addIrrigationInfoFragment()
            }
            android.R.id.home -> {
                // Consumed here, so a form stacked on this list does not pop a second time.
                activity?.supportFragmentManager?.popBackStack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun addIrrigationInfoFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // add, rather than replace, keeps this list alive underneath, so the onAdded callback
            // can reload it.
            add(R.id.container, AddIrrigationInfoFragment.newInstance(object : AddIrrigationInfoFragment.Listener{
                override fun onAdded() {
                    super.onAdded()
                    getIrrigationInfo()
                }
            }))
            // Pressing back removes the form and shows the list again.
            addToBackStack(null)
            commit()
        }
    }

    fun viewEditIrrigationInfoFragment(item: IrrigationInfo) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // The selected record is passed to the edit screen, and onUpdated reloads the list.
            add(R.id.container, ViewEditIrrigationInfoFragment.newInstance(item, object : ViewEditIrrigationInfoFragment.Listener{
                override fun onUpdated() {
                    super.onUpdated()
                    getIrrigationInfo()
                }
            }))
            addToBackStack(null)
            commit()
        }
    }

    override fun onDestroyView() {
        snack?.dismiss()
        toast?.cancel()
        // Unsubscribing stops late callbacks that would call view!! after the view is gone.
        subscription?.unsubscribe()
        listener?.onFinish()
        // Needs the fragment to still be attached, since activity!! throws otherwise.
        Utility.hideKeyBoard(activity!!)
        super.onDestroyView()
    }

}
