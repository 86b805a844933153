/*
 * Shows a server-fetched list of dams followed by rainfall places, and opens a level-entry form
 * for whichever row is tapped. onCreate builds the request body and bearer-token headers.
 * onViewCreated sets up the RecyclerView over the shared items list and calls servercall, which
 * refills that list in place; each form's onFinish callback triggers servercall again to reload
 * it. A menu action, inflated only with a permission, sends a notification after a two-tap
 * confirmation. Failed calls offer a retry snackbar, and all running calls sit in one
 * CompositeSubscription that is cleared when the view is destroyed.
 */
package pap.irrigation.guild.dams

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.HashMap

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class DamsListFragment : Fragment() {

    /**
     * Holds only the most recent toast, which onDestroyView cancels.
     */
    var toast: Toast? = null
    var api_token: String? = null
    /**
     * Filled once by loadHeaders in onCreate and passed unchanged to every request.
     */
    var headers = HashMap<String,String>()
    var mySharedPreferences: MySharedPreferences? = null
    var defaultObject: DefaultObject? = null
    var snack: Snackbar? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Collects each call's subscription so onDestroyView can drop them all at once.
     */
    private val subscriptions = CompositeSubscription()
    var adapter: DamsListAdapter? = null
    /**
     * The adapter gets this same list object, so servercall mutates it in place and must then call
     * notifyDataSetChanged for rows to refresh.
     */
    val items = ArrayList<Dam>()

    private var listener: Listener? = null
    /**
     * Saved in onCreateOptionsMenu so sendNotification can hide and restore the send item.
     */
    var options_menu: android.view.Menu? = null

    /**
     * Non-null only while the confirmation prompt is open; onOptionsItemSelected uses this to tell
     * a first tap from a confirming second tap.
     */
    private var prompt: MaterialTapTargetPrompt.Builder? = null

    companion object {
        /**
         * The listener is set straight on a field of the new instance rather than passed through
         * an arguments bundle.
         */
        fun newInstance(_listener: Listener): Fragment {
            val fragment = DamsListFragment()
            fragment.listener = _listener
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before servercall or sendNotification run, since both dereference it with !!.
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // The token is read once here, so the headers carry whatever token was stored when the
        // fragment was created.
        loadHeaders()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        this.setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_dams_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the permission the back stack is popped, but the rest of this method, including
        // the list load, still runs in this call.
        if(!ConstantStrings.hasGlobalPermission("manage_dams_levels")){
            (activity)?.supportFragmentManager?.popBackStack()
        }
        val context = activity
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv)
        recyclerView.layoutManager = layoutManager
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
        adapter = DamsListAdapter(activity!!, items, layoutManager, object : DamsListAdapter.Listener{
            override fun onClick(_item: Dam) {
                // servercall tags rainfall rows with this type; any other type, including the
                // header row's, is routed to the dam level form.
                if(_item.type == "rainfall_place"){
                    addRainfallLevelFragment(_item)
                }else{
                    addDamLevelFragment(_item)
                }
            }
        })
        recyclerView.adapter = adapter

        servercall()

        // The title and back icon are set, then the toolbar becomes the activity's action bar, so
        // the back icon reaches onOptionsItemSelected as android.R.id.home.
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title = " அணைகள் பட்டியல்"
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar))

    }

    fun loadHeaders(){
        api_token = mySharedPreferences?.getString("api_token", "")
        // put replaces an existing value for the same key, so calling loadHeaders again would not
        // duplicate headers.
        headers.put("Authorization", "Bearer " + api_token)
        headers.put("Accept", "application/json")
    }

    /**
     * The request runs on a new thread and its callbacks on the main thread; the spinner shows at
     * start and is hidden on completion or on error.
     */
    fun servercall(){
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.progress))
        subscriptions.add(createService.damsList(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progress))
                    }

                    override fun onError(e: Throwable) {
                        // Type 1 makes the snackbar's retry action rerun servercall.
                        retry(1)
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.progress))
                    }

                    override fun onNext(response: DefaultResponse) {
                        // A server-reported error only shows a toast and leaves the current list
                        // as it was.
                        if(response.error != null) {
                            toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
                            toast?.show()
                        } else {
                            val dams = response.result?.dams
                            val rainfall_places = response.result?.rainfall_places
                            // Example: 3 dams and 2 rainfall places give 6 rows, dams at 0 to 2,
                            // the header at 3 and places at 4 and 5; a null rainfall list adds no
                            // header, while an empty one adds a header with nothing after it.
                            items.clear()
                            dams?.let { items.addAll(it) }
                            if(rainfall_places != null){
                                val _item = Dam()
                                _item.type = "header"
                                _item.name = "மழையளவு"
                                items.add(_item)
                                for (place in rainfall_places){
                                    // Overwriting the type is what makes a tap on this row open
                                    // the rainfall form.
                                    place.type = "rainfall_place"
                                    items.add(place)
                                }
                            }
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }))
    }

    /**
     * The send item is hidden while the request runs so it cannot be tapped again; only
     * onCompleted shows it again, so after an error it stays hidden while the retry snackbar is
     * shown.
     */
    fun sendNotification(){
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.toolbar_progress))
        options_menu?.findItem(R.id.action_send_notification)?.isVisible = false
        subscriptions.add(createService.sendDamsNotification(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<DefaultResponse> {
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.toolbar_progress))
                        options_menu?.findItem(R.id.action_send_notification)?.isVisible = true
                    }

                    override fun onError(e: Throwable) {
                        retry(2)
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.toolbar_progress))
                    }

                    override fun onNext(response: DefaultResponse) {
                        // Error and message are checked separately, so both may be toasted; toast
                        // then refers to the second one, which is the one cancelled on destroy.
                        if (response.error != null) {
                            toast = Toast.makeText(
                                activity,
                                response.error,
                                Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        }
                        if (response.message != null) {
                            toast = Toast.makeText(
                                activity,
                                response.message,
                                Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        }
                    }
                }))
    }

    /**
     * The form is added over this fragment in R.id.container, not swapped in, and put on the back
     * stack so back returns here; its onFinish reloads the list.
     */
    fun addDamLevelFragment(dam: Dam) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.add(R.id.container,
            AddDamLevelFragment.newInstance(dam, object: AddDamLevelFragment.Listener{
                override fun onFinish() {
                    servercall()
                }
            })
        )
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Same flow as addDamLevelFragment, for the rainfall form.
     */
    fun addRainfallLevelFragment(dam: Dam) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.add(R.id.container,
            AddRainfallLevelFragment.newInstance(dam, object: AddRainfallLevelFragment.Listener{
                override fun onFinish() {
                    servercall()
                }
            })
        )
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // options_menu is saved even without the permission; findItem then returns null and the
        // safe calls in sendNotification change nothing.
        if(ConstantStrings.hasGlobalPermission("send_dams_notification")){
            inflater.inflate(R.menu.send_notification, menu)
        }
        options_menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The back icon pops the top back stack entry.
            android.R.id.home -> {
                (activity)?.supportFragmentManager?.popBackStack()
            }
            R.id.action_send_notification -> {
                // First tap shows a confirmation prompt, a second tap while it is open sends
                if(prompt == null){
                    val promptFocal = MyPromptFocal()
                    promptFocal.setColour(Color.RED)
                    // The dismissal listener below resets prompt, so a tap after the prompt was
                    // dismissed starts the confirmation over.
                    prompt = MaterialTapTargetPrompt.Builder(activity!!)
                        .setTarget(R.id.action_send_notification)
                        .setPromptFocal(promptFocal)
                        .setPrimaryText("அனைவருக்கும் நோட்டிபிகேஷன் அனுப்பவும்?")
                        .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                        .setPromptStateChangeListener { _, state ->
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                this.prompt = null
                            }
                        }
                    prompt?.show()
                }else{
                    // The second tap closes the open prompt and clears the reference before
                    // sending.
                    prompt?.setAutoFinish(true)
                    prompt = null
                    sendNotification()
                }
            }
        }
        // Whatever branch ran, the returned value comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Every call still running (a list load, a reload, a send) is unsubscribed, which stops
        // callbacks that call requireView() after the view is gone.
        subscriptions.clear()
        // Tells the caller that created this fragment that its view is going away.
        listener?.onFinish()
        toast?.cancel()
        super.onDestroyView()
    }

    /**
     * The snackbar stays until its action is tapped; type 1 reruns the list load, type 2 reruns
     * the send, and any other value only dismisses it.
     */
    fun retry(type: Int) {
        snack = Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்", View.OnClickListener {
                    snack?.dismiss()
                    when(type){
                        1 -> {
                            servercall()
                        }
                        2 -> {
                            sendNotification()
                        }
                    }
                })
        snack?.show()
    }

    fun getListener(): Listener? {
        return listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * onFinish has an empty default body, so implementers override it only when they need it.
     */
    interface Listener {
        fun onFinish() {}
    }
}
