/*
 * Lets the user give a farmer administrator roles on a drain. After the view is built,
 * farmerSelector puts a farmer picker on top of this screen; the picker's callback stores the
 * farmer and renames the toolbar. Submitting reads the role switches, stores them as a JSON string
 * in defaultObject together with the drain and user ids, and posts it with the bearer headers that
 * onCreate loaded. On success the screen notifies listener and pops itself; a failed request
 * brings up a retry snackbar; onDestroyView ends the request and the snackbar.
 */
package pap.irrigation.guild.managePapAdministrators

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.selector.FarmerFragment
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class AddPapAdministratorFragment : Fragment() {

    var toast: Toast? = null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Built once when the fragment is constructed, so every add call on this instance goes through
     * the same service.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Kept so that onDestroyView can unsubscribe from a request still in flight.
     */
    private var subscription: Subscription? = null
    /**
     * Filled once in onCreate by loadHeaders and sent unchanged with each add request.
     */
    var headers: HashMap<String, String> = HashMap()
    /**
     * Request body reused across attempts; add overwrites its drain_id, user_id and roles on every
     * call, so a retry sends the current switch states.
     */
    var defaultObject: DefaultObject? = null
    var items: ArrayList<AssociationMember> = ArrayList()
    var adapter: PapAdministratorsAdapter? = null
    /**
     * Read from the "drain" argument; when it is null, farmerSelector opens nothing.
     */
    var drain: Drain? = null
    var options_menu: Menu? = null
    var prompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Assigned only in the picker's onclick callback; add reads its user_id.
     */
    var farmer: Farmer? = null
    /**
     * Set directly by newInstance rather than through arguments.
     */
    var listener: Listener? = null
    var snack: Snackbar? = null

    /**
     * Both methods have empty default bodies, so an implementer overrides only what it needs; this
     * fragment only ever calls onFinish.
     */
    interface Listener {
        fun onclick(item: Drain) {
        }

        fun onFinish() {
        }
    }

    /**
     * Runs before the view exists, so drain, defaultObject and headers are ready by the time
     * farmerSelector or add uses them; setHasOptionsMenu makes the menu callbacks below fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            drain = it.getParcelable("drain")
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        loadHeaders()
        setHasOptionsMenu(true)
    }

    fun loadHeaders() {
        // The stored api_token becomes the bearer credential, and Accept asks the server for JSON.
        val api_token = mySharedPreferences?.getString("api_token", "").toString()
        headers["Authorization"] = "Bearer $api_token"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_edit_pap_administrator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = PapAdministratorsAdapter(activity!!, R.layout.fragment_drain, items)
        // farmer is normally still unset here; the picker's onclick sets the title once a farmer
        // is chosen.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = farmer?.profile_info?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = drain?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        // Called last, so the picker opens over a screen whose toolbar and listeners are already
        // set.
        farmerSelector()
        requireView().findViewById<View>(R.id.submit_button).setOnClickListener {
            add()
        }
    }

    /**
     * Hides the keyboard, fills the request from the current drain, farmer and switches, then
     * blocks the button until a response or error comes back.
     */
    private fun add() {
        Utility.hideKeyBoard(activity!!)
        defaultObject?.drain_id = drain?.id
        // Either id is null if no drain or farmer is set at this point.
        defaultObject?.user_id = farmer?.user_id
        // Collect the roles whose switches are turned on
        var roleList: ArrayList<String> = ArrayList()
        // Roles are collected in the order permissionList returns them, and any name without a
        // branch here is skipped; with only view_users and post_news on, roles becomes a JSON
        // array holding those two names in that order, and with none on it is an empty JSON array.
        ConstantStrings.permissionList().forEach {
            when (it) {
                "association_administrators" -> {
                    if ((requireView().findViewById<View>(R.id.association_administrators) as Switch).isChecked) {
                        roleList.add("association_administrators")
                    }
                }
                "send_news_notification" -> {
                    if ((requireView().findViewById<View>(R.id.send_news_notification) as Switch).isChecked) {
                        roleList.add("send_news_notification")
                    }
                }
                "send_news_all_notification" -> {
                    if ((requireView().findViewById<View>(R.id.send_news_all_notification) as Switch).isChecked) {
                        roleList.add("send_news_all_notification")
                    }
                }
                "send_dams_notification" -> {
                    if ((requireView().findViewById<View>(R.id.send_dams_notification) as Switch).isChecked) {
                        roleList.add("send_dams_notification")
                    }
                }
                "manage_dams_levels" -> {
                    if ((requireView().findViewById<View>(R.id.manage_dams_levels) as Switch).isChecked) {
                        roleList.add("manage_dams_levels")
                    }
                }
                "view_users" -> {
                    if ((requireView().findViewById<View>(R.id.view_users) as Switch).isChecked) {
                        roleList.add("view_users")
                    }
                }
                "post_news" -> {
                    if ((requireView().findViewById<View>(R.id.post_news) as Switch).isChecked) {
                        roleList.add("post_news")
                    }
                }
                "post_news_all" -> {
                    if ((requireView().findViewById<View>(R.id.post_news_all) as Switch).isChecked) {
                        roleList.add("post_news_all")
                    }
                }
            }

        }

        // The roles go to the server as one JSON-encoded string field rather than as separate
        // values.
        defaultObject?.roles = Gson().toJson(roleList)
        // The progress view is shown and the button disabled so a second tap cannot send a
        // duplicate request.
        Visibility.visible(requireView().findViewById(R.id.save_progress))
        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
        // The call runs on a new thread, but results are delivered on the main thread because
        // every callback touches views.
        subscription = createService.addPapAdministrator(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {
                }

                // Offers the retry snackbar (type 1 repeats add) and restores the button so the
                // user can also resubmit by hand.
                override fun onError(e: Throwable) {
                    retry(1)
                    Visibility.gone(requireView().findViewById(R.id.save_progress))
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                }

                // A non-null error takes precedence: it is shown and the screen stays open for
                // changes. Otherwise any message is shown, then listener is told and this screen
                // is popped.
                override fun onNext(defaultResponse: DefaultResponse) {
                    Visibility.gone(requireView().findViewById(R.id.save_progress))
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                    if (defaultResponse.error != null) {
                        toast = Toast.makeText(activity, defaultResponse.error, Toast.LENGTH_SHORT)
                        toast?.show()
                    } else {
                        if (defaultResponse.message != null) {
                            toast = Toast.makeText(
                                activity,
                                defaultResponse.message,
                                Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        }
                        listener?.onFinish()
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }


            })
    }

    // Shows an indefinite snackbar; type 1 retries the add request
    fun retry(type: Int) {
        // Anchored on fragment_drain_layout and indefinite, so it stays until its action is
        // tapped; for any type other than 1 the action only dismisses it.
        snack = Snackbar
            .make(
                requireView().findViewById(R.id.fragment_drain_layout),
                "தடங்கல் ஏற்பட்டுவிட்டது!",
                Snackbar.LENGTH_INDEFINITE
            )
            .setAction("மீண்டும் முயற்சிக்கவும்") {
                if (type == 1) {
                    add()
                }
                snack?.dismiss()
            }
        snack?.show()
    }

    companion object {

        /**
         * The drain goes into the arguments bundle read by onCreate, while the listener is
         * assigned straight to the field.
         */
        fun newInstance(
            _drain: Drain?,
            _listener: Listener
        ): Fragment =
            AddPapAdministratorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("drain", _drain)
                }
                listener = _listener
            }
    }


    // Opens the farmer picker; leaves this screen if it closes without a selection
    fun farmerSelector() {
        // With no drain, no picker opens and the screen stays without a farmer.
        if (drain != null) {
            var fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            // The picker is added over this fragment in R.id.container instead of replacing it,
            // and because it is on the back stack, popping returns to this screen with its state
            // intact.
            fragmentTransaction?.add(R.id.container, FarmerFragment.newInstance(drain!!, object : FarmerFragment.Listener {
                // Stores the choice and shows the farmer's name with a fixed subtitle in the
                // toolbar.
                override fun onclick(item: Farmer) {
                    farmer = item
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = farmer?.name
                    requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "புதிய நிர்வாகி"
                }

                override fun onFinish() {
                    super.onFinish()
                    if (farmer == null) {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            }))
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.commit()
        }
    }


    /**
     * This fragment adds no menu items of its own; it hides add_irrigation_info in the menu it
     * receives and keeps a reference in options_menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.add_irrigation_info).isVisible = false
        options_menu = menu
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's back icon pops the back stack, and the method still returns the
            // superclass result.
            android.R.id.home -> {
                activity?.supportFragmentManager?.popBackStack()
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Both are cleared before the view goes away, so no snackbar action or network callback
        // reaches requireView afterwards.
        snack?.dismiss()
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
