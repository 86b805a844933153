/*
 * Lets a user add a member to one drain's association by choosing a posting from a spinner and a
 * farmer from a separate selector fragment, then posting both to the server. The drain arrives in
 * the arguments bundle and the listener through newInstance. onCreate reads the drain and builds
 * the auth headers, and onActivityCreated then wires up the toolbar, spinner and buttons. save
 * sends the request through CreateService with RxJava and offers a retry snackbar on failure; on
 * success it notifies the listener and pops the fragment. onDestroyView tears down the snackbar,
 * toast and subscription so that no callback touches a destroyed view.
 */
package pap.irrigation.guild.manageAssociation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.selector.FarmerFragment
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddAssociationMemberFragment : Fragment() {
    var mySharedPreferences: MySharedPreferences? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    var defaultObject: DefaultObject? = null
    /**
     * Filled once by loadHeaders and reused for every save and retry.
     */
    var headers = HashMap<String, String>()
    var toast: Toast? = null
    var drain: Drain? = null
    var snack: Snackbar? = null
    /**
     * Holds the spinner index of the chosen posting. It stays 0 until the user picks one, and save
     * treats 0 as not chosen.
     */
    var posting: Int = 0
    /**
     * Set only by the FarmerFragment callback, so it stays null if the selector is never used.
     */
    var farmer: Farmer? = null
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        if (arguments != null) {
            // Without arguments, drain stays null, which blocks both save and farmerSelector.
            drain = requireArguments().getParcelable<Drain>("drain")
        }
        // Must run after mySharedPreferences is set, because loadHeaders reads the token from it.
        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_add_association_member, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = drain?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "புதிய சபை உறுப்பினர்"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        val postings = ConstantStrings.getPostings()
        val adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, postings)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The index is sent unchanged as the posting value, so the order returned by
                // getPostings fixes the values the server receives.
                posting = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        requireView().findViewById<View>(R.id.submit_button).setOnClickListener {
            save()
        }
        requireView().findViewById<View>(R.id.irrigation_farmer).setOnClickListener {
            farmerSelector()
        }
    }

    fun loadHeaders() {
        // The token is read only once, so a token stored later is not used until the fragment is
        // created again.
        var api_token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $api_token"
        headers["Accept"] = "application/json"
    }

    /**
     * Kept so that onDestroyView can cancel a request that is still in flight.
     */
    private var subscription: Subscription? = null
    fun save() {
        Utility.hideKeyBoard(activity!!)
        var drain_id = this.drain?.id
        // Sending needs both a non-empty drain id and a posting past index 0. For example, a drain
        // id with posting still 0 shows the incomplete-form toast instead of sending.
        if(drain_id?.isNotEmpty() == true && posting > 0){
            var bodyObject = JSONObject()
            bodyObject.put("drain_id", drain_id)
            bodyObject.put("posting", posting)
            bodyObject.put("user_id", farmer?.user_id)
            // The JSON text goes into the body field of the shared DefaultObject and replaces any
            // earlier body.
            defaultObject?.body = bodyObject.toString()
            // Disabling the button and showing progress prevents repeat submissions while the
            // request runs; onNext restores both.
            requireView().findViewById<View>(R.id.submit_button).isEnabled = false
            requireView().findViewById<View>(R.id.save_progress).visibility = View.VISIBLE
            // The call runs on a new thread and delivers its result on the main thread, where the
            // view changes in onNext are allowed.
            subscription = createService.addAssociationMember(headers, defaultObject!!)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<DefaultResponse> {
                        override fun onCompleted() {
                        }

                        override fun onError(e: Throwable) {
                            // Every failure leads to a retry offer rather than an error message.
                            retry(0)
                        }

                        override fun onNext(response: DefaultResponse) {
                            requireView().findViewById<View>(R.id.save_progress).visibility = View.GONE
                            requireView().findViewById<View>(R.id.submit_button).isEnabled = true
                            // A non-null error keeps the form open for correction. Otherwise the
                            // listener is told once and the fragment pops itself off the back stack.
                            if(response.error != null){
                                toast = Toast.makeText(this@AddAssociationMemberFragment.activity, response.error, Toast.LENGTH_SHORT)
                                toast?.show()
                            }else{
                                listener?.onAdded()
                                activity?.supportFragmentManager?.popBackStack()
                            }
                        }
                    })

        }else {
            toast = Toast.makeText(activity, "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT)
            toast?.show()
        }
    }


    fun retry(type:Int) {
        // type picks what the action repeats, and only 0 (save) is handled. The snackbar stays
        // until the user taps it or onDestroyView dismisses it.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.profile_parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE).setAction("மீண்டும் முயற்சிக்கவும்") {
            snack?.dismiss()
            if (type == 0) {
                save()
            }
        }
        snack?.show()
    }


    fun farmerSelector() {
        if(drain != null) {
            activity?.let {
                it.supportFragmentManager?.beginTransaction()?.apply {
                    // The selector is added on top of this fragment in R.id.container and placed
                    // on the back stack, so going back returns to this form, which stays
                    // underneath.
                    add(R.id.container, FarmerFragment.newInstance(drain!!, object: FarmerFragment.Listener{
                        override fun onclick(item: Farmer) {
                            farmer = item
                            requireView().findViewById<TextView>(R.id.irrigation_farmer).setText(item.name)
                        }
                    }))
                }?.addToBackStack(null)?.commit()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // No menu is inflated here; this only hides an item that is already in the menu.
        val menuItem = menu.findItem(R.id.add_irrigation_info)
        menuItem.setVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //respond to menu item selection
        val id = item.itemId
        if (id == android.R.id.home) {
            activity?.supportFragmentManager?.popBackStack()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        snack?.dismiss()
        toast?.cancel()
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        /**
         * The drain goes through the bundle, but the listener is set directly on the new instance.
         */
        fun newInstance(_drain:Drain, _listener:Listener): AddAssociationMemberFragment{
            var fragment = AddAssociationMemberFragment()
            var bundle = Bundle()
            bundle.putParcelable("drain", _drain)
            fragment.arguments = bundle
            fragment.listener = _listener
            return fragment
        }
    }

    interface Listener{
        fun onAdded()
    }


}
