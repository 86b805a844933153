/*
 * Shows the administrators of one drain in a list, loaded from the server, and opens add or edit
 * screens on top of it. onCreate reads the drain from the arguments and builds the auth headers.
 * onViewCreated wires the list and toolbar and starts the first load. Each load shows a progress
 * bar, runs the request off the main thread and refills the shared items list. A failed load
 * offers a retry snackbar. Closing an add or edit screen triggers a reload. onDestroyView
 * dismisses the snackbar and cancels the pending request.
 */
package pap.irrigation.guild.managePapAdministrators

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.HashMap

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PapAdministratorsFragment : Fragment() {

    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Request body for every load; servercall sets drain_id on it and force-unwraps it, so it must
     * run after onCreate has created it.
     */
    var defaultObject: DefaultObject? = null

    /**
     * Filled once in onCreate by loadHeaders and reused for every request.
     */
    var headers = HashMap<String, String>()

    /**
     * The adapter holds this same list, so servercall changes its contents in place instead of
     * replacing it.
     */
    var items = ArrayList<AssociationMember>()
    var adapter: PapAdministratorsAdapter? = null

    /**
     * Called from onDetach if set; newInstance does not set it.
     */
    var listener: Listener? = null

    var snack: Snackbar? = null
    var mySharedPreferences: MySharedPreferences? = null

    /**
     * Read from the "type" argument; newInstance only stores "drain", so this stays null for
     * fragments built that way.
     */
    var callType: String? = null
    var drain: Drain? = null

    /**
     * Kept so that onDestroyView can cancel the request before its callbacks call requireView on a
     * destroyed view.
     */
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            callType = arguments!!.getString("type")
            drain = arguments!!.getParcelable("drain")
        }
        defaultObject = DefaultObject(activity)

        mySharedPreferences = MySharedPreferences.getInstance(activity)

        // Runs after mySharedPreferences is assigned, because loadHeaders reads the token from it.
        loadHeaders()

        setHasOptionsMenu(true)
    }

    fun loadHeaders() {
        // A missing token falls back to an empty string, which gives the header value "Bearer ".
        val token = mySharedPreferences?.getString("api_token", "")

        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pap_administrators, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = PapAdministratorsAdapter(activity!!, R.layout.fragment_drain, items)

        // The position indexes straight into items, which matches the adapter because both use the
        // same list.
        requireView().findViewById<ListView>(R.id.listView).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                        editPapAdministrator(items[position])
                    }

                }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter

        requireView().findViewById<Toolbar>(R.id.toolbar).title = drain?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "PAP நிர்வாகிகள்"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        servercall()
    }

    fun servercall() {
        pap.irrigation.guild.tools.Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progressBar))

        // The drain id is copied on every call, so each reload queries the current drain.
        defaultObject?.drain_id = drain?.id

        // The request runs on a new thread and its callbacks run on the main thread, where they
        // can touch views. Each call overwrites the stored subscription.
        subscription = createService.getPapAdministrators(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                        pap.irrigation.guild.tools.Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progressBar))
                        retry()
                    }

                    override fun onNext(response: DefaultResponse) {
                        // A response without association_members leaves the current list and
                        // adapter as they were.
                        if (response?.result?.association_members != null) {
                            items.clear()
                            items.addAll(response.result!!.association_members!!)
                            adapter?.notifyDataSetChanged()
                        }
                    }

                })
    }

    /**
     * The snackbar is indefinite, so it stays until the retry action is tapped or onDestroyView
     * dismisses it. Tapping dismisses it and starts a new load, which can fail again and show
     * another snackbar.
     */
    fun retry() {
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout),
                "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE).setAction("மீண்டும் முயற்சிக்கவும்",
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        snack?.dismiss()

                        servercall()
                    }

                })

        snack?.show()
    }

    /**
     * Adds the edit screen over R.id.container rather than replacing this one. Its onFinish
     * callback reloads the list so edits show up.
     */
    fun editPapAdministrator(_member: AssociationMember) {
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.add(
                R.id.container,
                EditPapAdministratorFragment.newInstance(
                        drain,
                        _member,
                        object : EditPapAdministratorFragment.Listener {
                            override fun onFinish() {
                                super.onFinish()
                                servercall()
                            }
                        }))

        // Putting the transaction on the back stack lets back navigation remove the edit screen.
        ft?.addToBackStack(null)
        ft?.commit()
    }

    /**
     * Works the same way as editPapAdministrator, but without a member, and reloads the list when
     * the add screen finishes.
     */
    fun addPapAdministrator() {
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.add(
                R.id.container,
                AddPapAdministratorFragment.newInstance(
                        drain,
                        object : AddPapAdministratorFragment.Listener{
                            override fun onFinish() {
                                super.onFinish()
                                servercall()
                            }
                        }))

        ft?.addToBackStack(null)
        ft?.commit()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_irrigation_info, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            // Pops the top back-stack entry, which is this fragment if it was added with
            // addToBackStack.
            android.R.id.home -> {
                activity?.supportFragmentManager?.popBackStack()
                return true
            }
            // After opening the add screen, this case falls through to the superclass result
            // below.
            R.id.add_irrigation_info -> {
                addPapAdministrator()
            }
        }

        // The result of the superclass is returned for the other items.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Cleans up before the view goes away, because both the snackbar and the request callbacks use
     * requireView.
     */
    override fun onDestroyView() {
        snack?.dismiss()
        subscription?.unsubscribe()

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        listener?.onFinish()
    }

    /**
     * onFinish has an empty default body, so implementers only have to provide onclick.
     */
    interface Listener {
        fun onFinish() {

        }

        fun onclick(item: Drain)
    }

    companion object {

        /**
         * Stores the drain under the "drain" key that onCreate reads back with getParcelable.
         */
        fun newInstance(
                _drain: Drain
        ): Fragment {
            val frag = PapAdministratorsFragment()

            val bundle = Bundle()
            bundle.putParcelable("drain", _drain)
            frag.arguments = bundle

            return frag
        }

    }
}
