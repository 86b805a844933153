/*
 * Shows one irrigation record passed in through the fragment arguments, lets the user switch the
 * form into edit mode, and then updates or deletes that record over the network. onCreate reads
 * the record and builds the auth headers. onActivityCreated fills the form and copies the record's
 * drain, sub-drain, sluice and village into fields. The selector fragments and clear buttons
 * overwrite those fields, and save() reads them back into the JSON body. Both requests run on a
 * new thread and report on the main thread. On success they notify the listener and pop the back
 * stack; on failure they show a Snackbar whose action repeats the call.
 */
package pap.irrigation.guild.users

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import pap.irrigation.guild.pojo.IrrigationInfo
import pap.irrigation.guild.pojo.Sluice
import pap.irrigation.guild.pojo.Village
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.SluiceFragment
import pap.irrigation.guild.selector.SubDrainFragment
import pap.irrigation.guild.selector.VillagesFragment
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Bundle key under which newInstance stores the record and onCreate reads it back.
 */
private const val ARG_ITEM = "item"

/**
 * A simple [Fragment] subclass.
 * Use the [ViewEditIrrigationInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ViewEditIrrigationInfoFragment : Fragment() {
    /**
     * Set only by newInstance and not kept in the arguments, so a fragment re-created by the
     * system has no listener, and the safe calls to onUpdated then do nothing.
     */
    private var listener: Listener? = null
    /**
     * Shared request holder whose body is rebuilt by save() or delete() just before each request.
     */
    var defaultObject: DefaultObject? = null
    /**
     * The record being shown; it stays null when no arguments were given, and every read of it
     * goes through safe calls.
     */
    var item: IrrigationInfo? = null
    /**
     * When the record's drain has a parent, this holds the parent and sub_drain holds the record's
     * own drain; otherwise this holds the record's drain and sub_drain stays null.
     */
    var drain: Drain? = null
    var sub_drain: Drain? = null
    /**
     * These start from the record in onActivityCreated, are replaced by the selector callbacks,
     * and are set to null by the clear buttons; save() sends whatever they hold at that moment.
     */
    var sluiceItem: Sluice? = null
    var villageItem: Village? = null
    /**
     * Every save and delete request is kept here, so a save still running when a delete pops the
     * screen is cancelled with it in onDestroyView.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java); private val subscriptions = CompositeSubscription()
    /**
     * Kept in fields so onDestroyView can cancel or dismiss whichever message is still on screen.
     */
    var toast: Toast? = null; var snack: Snackbar? = null
    /**
     * Captured in onCreateOptionsMenu; until then it is null, and the safe calls that toggle the
     * edit and delete items silently do nothing.
     */
    var options_menu: Menu? = null
    /**
     * Non-null only while the delete confirmation prompt is pending, which is how
     * onOptionsItemSelected tells a first tap from a second.
     */
    var prompt: MaterialTapTargetPrompt.Builder? =null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Sent with every request; filled once in onCreate, so a token stored later is not picked up
     * by this fragment.
     */
    var headers: HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            item = it.getParcelable(ARG_ITEM)
        }

        // Must run before loadHeaders: with a null mySharedPreferences the safe call yields null,
        // and string concatenation would send "Bearer null".
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        loadHeaders()
        // Provisional value; onActivityCreated reassigns it to the parent drain when the record's
        // drain has one.
        drain = item?.drain_info
        setHasOptionsMenu(true)
    }

    fun loadHeaders(){
        // With no stored token the default empty string gives a header of just "Bearer ".
        headers["Authorization"] = "Bearer " + mySharedPreferences?.getString("api_token", "")
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {//Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_edit_irrigation_info, container, false)
    }

    /**
     * Runs after onCreateView, so requireView() already returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Example: a record whose drain B has parent A gets the title "A - B". The drain field
        // shows A, and the sub-drain row is made visible and shows B.
        if(item?.drain_info?.parent_drain != null){
            requireView().findViewById<Toolbar>(R.id.toolbar).title = (StringBuilder().append(item?.drain_info?.parent_drain?.name).append(" - ").append(item?.drain_info?.name)).toString()
            requireView().findViewById<TextView>(R.id.drain_id).text = item?.drain_info?.parent_drain?.name
            Visibility.visible(requireView().findViewById<TextView>(R.id.sub_drain_id_label))
            Visibility.visible(requireView().findViewById<RelativeLayout>(R.id.sub_drain_layout))
            requireView().findViewById<TextView>(R.id.sub_drain_id).text = item?.drain_info?.name
            sub_drain = item?.drain_info
            drain = item?.drain_info?.parent_drain
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = item?.drain_info?.name
            item?.drain_info?.name
            drain = item?.drain_info
        }

        // Falls back to an empty string when the record has no sluice, so the subtitle never shows
        // "null".
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "மடை எண் : ${item?.sluice_info?.name ?: ""}"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener { save() }
        requireView().findViewById<TextView>(R.id.drain_id).setOnClickListener { drainSelector() }
        requireView().findViewById<TextView>(R.id.sub_drain_id).setOnClickListener { subDrainSelector() }
        requireView().findViewById<TextView>(R.id.village).text = item?.village_info?.name
        requireView().findViewById<TextView>(R.id.sluice).text = item?.sluice_info?.name
        requireView().findViewById<EditText>(R.id.acres).setText(item?.acres)
        sluiceItem = item?.sluice_info; villageItem = item?.village_info
        requireView().findViewById<TextView>(R.id.sluice).setOnClickListener { sluiceSelector() }
        requireView().findViewById<TextView>(R.id.village).setOnClickListener { villageSelector() }
        // Clearing the drain also clears the sub-drain and hides its row, because a sub-drain only
        // has meaning under its drain; sluice and village are left as they are.
        requireView().findViewById<ImageView>(R.id.clear_drain).setOnClickListener {
            drain = null
            requireView().findViewById<TextView>(R.id.drain_id).text = null
            sub_drain = null
            requireView().findViewById<TextView>(R.id.sub_drain_id).text = null
            Visibility.gone(requireView().findViewById<TextView>(R.id.sub_drain_id_label))
            Visibility.gone(requireView().findViewById<RelativeLayout>(R.id.sub_drain_layout)); Visibility.gone(requireView().findViewById<ImageView>(R.id.clear_drain))
        }
        requireView().findViewById<ImageView>(R.id.clear_sub_drain).setOnClickListener {
            sub_drain = null
            requireView().findViewById<TextView>(R.id.sub_drain_id).text = null
            Visibility.gone(requireView().findViewById<ImageView>(R.id.clear_sub_drain))
        }
        requireView().findViewById<ImageView>(R.id.clear_sluice).setOnClickListener {
            sluiceItem = null
            requireView().findViewById<TextView>(R.id.sluice).text = null
            Visibility.gone(requireView().findViewById<ImageView>(R.id.clear_sluice))
        }
        requireView().findViewById<ImageView>(R.id.clear_village).setOnClickListener {
            villageItem = null
            requireView().findViewById<TextView>(R.id.village).text = null
            Visibility.gone(requireView().findViewById<ImageView>(R.id.clear_village))
        }
    }

    /**
     * Sends only the record id. The delete menu item is hidden while the request runs so it cannot
     * be tapped again mid-request.
     */
    private fun delete(){
        val json = JSONObject()
        json.put("id", item?.id)
        defaultObject?.body = json.toString()
        options_menu?.findItem(R.id.delete)?.isVisible = false
        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.VISIBLE
        subscriptions.add(createService.deleteIrrigationInfo(headers, defaultObject!!).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    // Type 1 makes the Snackbar action call delete() again, which rebuilds the
                    // body from item.
                    retry(1)
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                }
                override fun onNext(response: DefaultResponse) {
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                    options_menu?.findItem(R.id.delete)?.isVisible = true
                    // A response carrying an error is shown as a toast and the screen stays open;
                    // an error-free response tells the listener and closes the screen.
                    if(response.error != null){
                        options_menu?.findItem(R.id.delete)?.isVisible = true
                        toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT); toast?.show()
                    } else {
                        listener?.onUpdated(); activity?.supportFragmentManager?.popBackStack()
                    }
            }
        }))
    }

    /**
     * Requires a drain or sub-drain id, non-blank acres and a village. The sluice is optional;
     * with org.json, putting a null value drops that name from the body.
     */
    private fun save(){
        Utility.hideKeyBoard(activity as Activity)
        // The sub-drain wins when one is set. For example, drain id "4" with sub-drain "9" sends
        // drain_id "9".
        val drain_id = if(sub_drain != null)  sub_drain?.id else drain?.id
        // Trimmed so that input of only spaces counts as blank and fails validation.
        val acres = requireView().findViewById<EditText>(R.id.acres).text.trim()
        if(!drain_id.isNullOrEmpty() && !acres.isBlank() && villageItem != null){
            val json = JSONObject()
            json.put("id", item?.id)
            json.put("drain_id", drain_id)
            json.put("sluice", sluiceItem?.id)
            json.put("acres", acres)
            json.put("village", villageItem?.id)
            defaultObject?.body = json.toString()
            // The submit button is disabled while the request is in flight; onNext re-enables it.
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
            subscriptions.add(createService.updateIrrigationInfo(headers, defaultObject!!).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        retry(0)
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                    }

                    override fun onNext(response: DefaultResponse) {
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        if(response.error != null){
                            // On error this toast shows the response's message field, unlike
                            // delete, which shows the error field.
                            toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT); toast?.show()
                        } else {
                            listener?.onUpdated(); activity?.supportFragmentManager?.popBackStack()
                        }
                    }
            }))
        } else {
            toast =  Toast.makeText(activity, "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT); toast?.show()
        }
    }

    /**
     * Type 0 repeats save() and type 1 repeats delete(); any other value makes the action only
     * dismiss. LENGTH_INDEFINITE keeps the bar up until its action is tapped or onDestroyView
     * dismisses it.
     */
    fun retry(type: Int){
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE).setAction("மீண்டும் முயற்சிக்கவும்") {
            snack?.dismiss()
            when (type) {
                0 -> { save() }
                1 -> { delete() }
            }
        }
        snack?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu reference is stored before inflation, which is fine because items are looked up
        // later by id.
        options_menu = menu; inflater.inflate(R.menu.menu_view_edit_irrigation_info, menu)
        // The menu resource also contains an add item, which has no use on this screen and is
        // hidden.
        menu.findItem(R.id.add_irrigation_info).isVisible = false;
    }

    /**
     * Edit unlocks all inputs and shows the clear buttons and the save row. It also swaps the edit
     * item for delete, so delete is reachable only after entering edit mode. Every branch still
     * returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.edit -> {
                requireView().findViewById<TextView>(R.id.drain_id).isEnabled = true
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_drain))
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_sluice))
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_sub_drain))
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_village))
                requireView().findViewById<TextView>(R.id.sub_drain_id).isEnabled = true
                requireView().findViewById<TextView>(R.id.sluice).isEnabled = true
                requireView().findViewById<EditText>(R.id.acres).isEnabled = true
                requireView().findViewById<TextView>(R.id.village).isEnabled = true
                options_menu?.findItem(R.id.edit)?.isVisible = false
                options_menu?.findItem(R.id.delete)?.isVisible = true
                requireView().findViewById<RelativeLayout>(R.id.save_layout).visibility = View.VISIBLE
            }
            R.id.delete -> {
                // First tap shows a confirmation prompt, second tap deletes
                if(prompt == null){
                    val focal = MyPromptFocal(); focal.colour = Color.RED
                    prompt = MaterialTapTargetPrompt.Builder(activity as Activity).setTarget(R.id.delete)
                        .setPromptFocal(focal)
                        .setPrimaryText("இந்த பாசன விபரங்களை நீக்கவும்?")
                        .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                        .setPromptStateChangeListener { _, state: Int -> if(state == MaterialTapTargetPrompt.STATE_DISMISSED) prompt = null; }
                    prompt?.show()
                }  else {
                    // After the second tap, prompt is reset to null so any later delete again
                    // starts with the confirmation.
                    delete();
                    prompt?.setAutoFinish(true)
                    prompt = null
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each selector is added on top of this fragment in R.id.container and put on the back stack,
     * so going back removes only the picker and leaves this form's field values intact.
     */
    fun drainSelector(){
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.add(R.id.container, DrainFragment.newInstance("edit_irrigation_info", object : DrainFragment.Listener {
            override fun onclick(item: Drain) {
                drain = item
                requireView().findViewById<TextView>(R.id.drain_id).text = item.name
                // Picking a new drain makes any earlier sub-drain, sluice and village invalid, so
                // they are cleared. The sub-drain row is shown only when the new drain has sub-drains.
                sub_drain = null
                requireView().findViewById<TextView>(R.id.sub_drain_id).text = null
                sluiceItem = null; requireView().findViewById<TextView>(R.id.sluice).text = null
                villageItem = null; requireView().findViewById<TextView>(R.id.village).text = null
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_drain))
                // The sub-drain row appears only when the chosen drain lists at least one
                // sub-drain; with none, the row is hidden and sub_drain stays null.
                if(item.sub_drains.size > 0){
                    Visibility.visible(requireView().findViewById<TextView>(R.id.sub_drain_id_label))
                    Visibility.visible(requireView().findViewById<RelativeLayout>(R.id.sub_drain_layout))
                } else {
                    Visibility.gone(requireView().findViewById<RelativeLayout>(R.id.sub_drain_layout))
                    Visibility.gone(requireView().findViewById<TextView>(R.id.sub_drain_id_label))
                    sub_drain = null
                }
            }
        }))
        fragmentTransaction?.addToBackStack(null); fragmentTransaction?.commit()
    }

    fun subDrainSelector(){
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        // Passes the top-level drain, which can be null after the drain was cleared.
        fragmentTransaction?.add(R.id.container, SubDrainFragment.newInstance(drain, object : SubDrainFragment.Listener {
            override fun onclick(item: Drain) {
                sub_drain = item
                requireView().findViewById<TextView>(R.id.sub_drain_id).text = item.name
                Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_sub_drain))
            }
        }))
        fragmentTransaction?.addToBackStack(null); fragmentTransaction?.commit()
    }

    /**
     * Sluices are listed for the sub-drain when one is set, otherwise for the drain. With neither
     * chosen, tapping the sluice field does nothing.
     */
    fun sluiceSelector(){
        val drain_id = if(sub_drain != null) sub_drain?.id else drain?.id
        if(drain_id != null) {
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.add(
                R.id.container,
                SluiceFragment.newInstance("add_irrigation_info", drain_id,  object : SluiceFragment.Listener {
                    override fun onclick(item: Sluice) {
                        sluiceItem = item
                        requireView().findViewById<TextView>(R.id.sluice).text = item.name
                        Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_sluice))
                    }
                })
            )
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.commit()
        }
    }

    fun villageSelector(){
        // Villages are looked up by the top-level drain id only, even when a sub-drain is
        // selected; with no drain, tapping the village field does nothing.
        val drain_id = drain?.id
        if(drain_id != null) {
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.add(
                R.id.container,
                VillagesFragment.newInstance(drain_id, object : VillagesFragment.Listener {
                    override fun onclick(item: Village) {
                        villageItem = item
                        requireView().findViewById<TextView>(R.id.village).text = item.name
                        Visibility.visible(requireView().findViewById<ImageView>(R.id.clear_village))
                    }
                })
            )
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.commit()
        }
    }

    override fun onDestroyView() {
        // Every request is cancelled so a late response cannot reach the destroyed view, where
        // requireView() would throw. The Snackbar and toast are dismissed so they do not outlive
        // the screen.
        snack?.dismiss(); toast?.cancel(); subscriptions.clear(); Utility.hideKeyBoard(activity as Activity)
        super.onDestroyView()
    }

    /**
     * onUpdated has an empty default body, so an implementer that ignores updates need not
     * override it.
     */
    interface Listener { fun onUpdated() {} }
    /**
     * The record goes into the arguments Bundle and so survives re-creation, while the listener is
     * only assigned to a field.
     */
    companion object {
        @JvmStatic
        fun newInstance(_irrigationInfo: IrrigationInfo, _listener : Listener) =
            ViewEditIrrigationInfoFragment().apply {
                listener = _listener
                arguments = Bundle().apply {
                    putParcelable(ARG_ITEM, _irrigationInfo)
                }
            }
    }
}
