/*
 * Shows one association member of a drain for editing, lets the user pick a posting from a spinner
 * and a farmer from a selector, and sends the change as an update request. newInstance stores the
 * member and drain as arguments and sets the listener. onCreate reads them back, takes the
 * starting farmer from the member and builds the request headers. onActivityCreated wires the
 * toolbar, spinner and buttons. save checks the shared posting and farmer state, posts through
 * createService on a background thread, and either reports back through the listener, shows a
 * toast or hands off to retry; onDestroyView tears down whatever is still pending.
 */
package pap.irrigation.guild.manageAssociation

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import org.json.JSONObject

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

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ViewEditAssociationMemberFragment : Fragment() {
    /**
     * Set directly by newInstance rather than through arguments; save calls it only after a
     * successful update.
     */
    var listener: Listener? = null
    var member: AssociationMember? = null
    var drain: Drain? = null
    var snack: Snackbar ?= null
    var toast : Toast ?= null
    /**
     * Spinner position, which is also the posting value sent to the server; 0 fails save's posting
     * > 0 check, so the first spinner entry can never be saved.
     */
    var posting : Int = 0
    /**
     * Starts as the member's farmer_info and is replaced when the user picks someone in the
     * selector; only its user_id goes into the request body.
     */
    var farmer : Farmer?=null
    /**
     * Filled once by loadHeaders in onCreate and reused for every update request.
     */
    var headers = HashMap<String, String>()
    var mySharedPreferences: MySharedPreferences?= null
    var defaultObject : DefaultObject?= null
    private var subscription : Subscription?= null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)

    /**
     * onAdded has an empty default body, so an implementer may leave it out.
     */
    interface Listener {
        fun onAdded() {

        }
    }

    companion object {
        /**
         * The member and drain survive in the arguments bundle, while the listener is only a field
         * on this instance.
         */
        fun newInstance(_drain : Drain, _member: AssociationMember, _listener: Listener) =
                ViewEditAssociationMemberFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("member", _member)
                        putParcelable("drain", _drain)
                    }

                    listener = _listener
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)

        member = arguments?.getParcelable("member")
        drain = arguments?.getParcelable("drain")
        // Seeds the farmer so that saving without opening the selector still sends the member's
        // current farmer.
        farmer = member?.farmer_info

        Log.d("testdi", member?.id.toString())

        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_add_association_member, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<Toolbar>(R.id.toolbar).setTitle(member?.farmer_info?.name)
        // A null posting is shown as posting 0.
        view!!.findViewById<Toolbar>(R.id.toolbar).setSubtitle(ConstantStrings.getPosting(member?.posting?:0))

        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById(R.id.toolbar))

        // Spinner positions double as posting values; for example, a stored posting of 2 selects
        // position 2, and onItemSelected then sets posting to 2.
        val postings = ConstantStrings.getPostings()
        val dataadapter: ArrayAdapter<*> = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, postings) //selected item will look like a spinner set from XML
        dataadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        view!!.findViewById<Spinner>(R.id.spinner).adapter = dataadapter

        view!!.findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                posting = position
            }
        }

        // The spinner's selection listener overwrites posting with the selected position. Without
        // this restore, posting keeps the spinner's initial index rather than the member's stored
        // value.
        if (member!= null && member?.posting!! > 0) {
            view!!.findViewById<Spinner>(R.id.spinner).setSelection(member?.posting!!)
        }

        view!!.findViewById<TextView>(R.id.submit_button).let { it.setOnClickListener {
            save()
        } }


        // The farmer label opens the selector and shows the current farmer's name.
        view!!.findViewById<TextView>(R.id.irrigation_farmer).let { it.setOnClickListener {
            farmerSelector()
        } }
        view!!.findViewById<TextView>(R.id.irrigation_farmer).text = farmer?.name
    }

    /**
     * The bearer token is read from the preferences under "api_token" when the fragment is
     * created, not on each request.
     */
    fun loadHeaders() {
        val access_token = mySharedPreferences?.getString("api_token", "")

        headers["Authorization"] = "Bearer $access_token"
        headers["Accept"] = "application/json"
    }

    /**
     * The request needs a positive member id and a positive posting; otherwise only a fixed
     * message toast appears and nothing is sent.
     */
    fun save() {
        Utility.hideKeyBoard(activity!!)
        val member_id = member?.id
        Log.d("testdi", Gson().toJson(farmer))
        Log.d("testdi", member_id.toString())

        if (member_id!= null && member_id > 0 && posting > 0) {
            val jsonObj = JSONObject()
            jsonObj.put("member_id", member_id)
            jsonObj.put("posting", posting)
            // JSONObject.put with a null value drops the key, so a missing drain or farmer leaves
            // drain_id or user_id out of the body.
            jsonObj.put("drain_id", drain?.id)
            jsonObj.put("user_id", farmer?.user_id)
            defaultObject?.body = jsonObj.toString()

            // Disabling the button and showing the progress bar blocks a second submit while the
            // request is running; onNext undoes both.
            view!!.findViewById<TextView>(R.id.submit_button).isEnabled = false
            view!!.findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE

            // The request runs on a new thread, and results come back on the main thread because
            // the callbacks touch views.
            subscription = createService.updateAssociationMember(headers, defaultObject!!).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<DefaultResponse> {
                        // Type 0 tells retry to call save again from the snackbar action.
                        override fun onError(e: Throwable) {
                            retry(0)
                        }
                        // listener.onAdded() runs once, in the else branch, only when the response
                        // carries no error.
                        override fun onNext(t: DefaultResponse) {

                            // The UI is restored before branching, so the button works again after
                            // a server-side error toast.
                            view!!.findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                            view!!.findViewById<TextView>(R.id.submit_button).isEnabled = true
                            if (t.error != null) {
                                toast = Toast.makeText(activity, t.error, Toast.LENGTH_SHORT)
                                toast?.show()
                            } else {
                                listener?.onAdded()
                                activity?.supportFragmentManager?.popBackStack()
                            }
                        }

                        override fun onCompleted() {

                        }

                    })
        } else {
            toast = Toast.makeText(activity, "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    fun retry(type: Int) {
        // Indefinite, so it stays until the user taps the action or onDestroyView dismisses it.
        snack = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.profile_parent), "தடங்கல் ஏற்பட்டுவிட்டது!" , Snackbar.LENGTH_INDEFINITE)
        snack?.setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
            override fun onClick(v: View?) {
                snack?.dismiss()
                // Only type 0 resubmits; any other type just dismisses the snackbar.
                if (type == 0) {
                    save()
                }


            }
        })
        snack?.show()
    }

    fun farmerSelector() {
        // Does nothing while no drain is set, because FarmerFragment is built for one drain.
        if (drain != null) {
            val dialogFragment = FarmerFragment.newInstance(drain!!, object: FarmerFragment.Listener {
                override fun onclick(item: Farmer) {
                    farmer = item
                    view!!.findViewById<TextView>(R.id.irrigation_farmer).text = item.name
                }
            })
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                // Added over the container and put on the back stack, so back returns here; the
                // callback updates both farmer and its label.
                add(R.id.container, dialogFragment)
            }?.addToBackStack(null)?.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Hides an item from the host's menu; this callback runs because onCreateView calls
        // setHasOptionsMenu(true).
        val item = menu.findItem(R.id.add_irrigation_info)
        item.setVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                // Pops this fragment, like the toolbar's navigation button, then still passes the
                // item to super.
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        snack?.dismiss()
        toast?.cancel()
        // Unsubscribing stops onNext and onError from reaching view!! after the view has been
        // destroyed.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

}
