/*
 * Shows a form for adding an irrigation record and posts it to the server. The user picks a drain,
 * then optionally a sub drain and a sluice, and then a village. Each pick comes from a selector
 * fragment added over R.id.container, which sends the choice back through a listener that fills a
 * field and its label. saveIrrigationInfo checks the form and writes a JSON body into the shared
 * DefaultObject. It posts that body with the headers built in onCreate; success notifies the
 * caller's Listener and pops back, and failure offers a retry Snackbar. onDestroyView cancels
 * pending toasts, snackbars and the request.
 */
package pap.irrigation.guild.users

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.add_irrigation_info_fragment.view.*

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Sluice
import pap.irrigation.guild.pojo.Village
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.SluiceFragment
import pap.irrigation.guild.selector.SubDrainFragment
import pap.irrigation.guild.selector.VillagesFragment
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The current selections live in nullable fields, where null means not chosen; the clear buttons
 * and drainSelector reset them to null.
 */
class AddIrrigationInfoFragment : Fragment() {
    /**
     * Filled once by loadHeaders in onCreate and sent unchanged with every addIrrigationInfo call.
     */
    var headers = HashMap<String, String>()
    var drain: Drain? = null
    /**
     * When set, its id takes the place of drain's id both in the saved record and in the sluice
     * lookup.
     */
    var sub_drain: Drain? = null
    var sluiceItem: Sluice? = null
    var villageItem: Village? = null

    var mySharedPreferences: MySharedPreferences? = null
    var defaultObject: DefaultObject? = null
    var snack: Snackbar? = null
    /**
     * Built when the fragment object is constructed, so it exists before any lifecycle callback
     * runs.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Each save overwrites it; onDestroyView unsubscribes the latest one so its callbacks cannot
     * touch a destroyed view.
     */
    private  var subscription: Subscription ?= null
    var toast: Toast ? = null
    /**
     * newInstance sets this. onNext calls it only after an error-free save response.
     */
    var listener:Listener ? = null

    /**
     * onAdded has an empty default body, so implementers need not override it.
     */
    interface Listener{
        fun onAdded(){}
    }

    /**
     * mySharedPreferences must be assigned before loadHeaders runs, because loadHeaders reads the
     * token from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        loadHeaders()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is not invoked, and the activity's add item would
        // stay visible.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.add_irrigation_info_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are wired here rather than in onCreateView because requireView only returns
        // the view once inflation has finished.
        requireView().toolbar.setTitle("புதிய பாசன விபரம்")
        requireView().toolbar.setNavigationIcon(R.drawable.ic_back_white)
        requireView().toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        (activity as AppCompatActivity).setSupportActionBar(requireView().toolbar)
        requireView().submit_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                saveIrrigationInfo()
            }
        })
        requireView().drain_id.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                drainSelector()
            }

        })
        requireView().sub_drain_id.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                subDrainSelector()
            }

        })
        requireView().sluice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                sluiceSelector()
            }

        })
        requireView().village.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                villageSelector()
            }

        })

        // A sub drain belongs to its drain, so clearing the drain also clears the sub drain and
        // hides the whole sub drain row.
        requireView().clear_drain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                drain = null
                requireView().drain_id.text = null
                sub_drain = null
                requireView().sub_drain_id.text = null
                Visibility.gone(requireView().clear_drain)
                Visibility.gone(requireView().sub_drain_layout)
            }
        })

        requireView().clear_sub_drain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                sub_drain = null
                Visibility.gone(requireView().clear_sub_drain)
                requireView().sub_drain_id.text = null
            }
        })

        requireView().clear_sluice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                sluiceItem = null
                requireView().sluice.text = null
                Visibility.gone(requireView().clear_sluice)
            }
        })

        requireView().clear_village.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                villageItem = null
                requireView().village.text = null
                Visibility.gone(requireView().clear_village)
            }
        })
    }

    /**
     * headers is never rebuilt after this call, so a token stored later is not seen by this
     * fragment instance.
     */
    fun loadHeaders() {
        val api_token: String? = mySharedPreferences?.getString("api_token", "")
        headers.put("Authorization", "Bearer " + api_token)
        headers.put("Accept", "application/json")
    }

    /**
     * The sub drain wins over the drain. For example, drain id 7 with sub drain id 12 sends
     * drain_id 12, while drain 7 alone sends 7.
     */
    fun saveIrrigationInfo() {
        Utility.hideKeyBoard(activity!!)
        var drain_id : String ? = null
        if(sub_drain != null){
            drain_id = sub_drain?.id
        }else{
            drain_id = drain?.id
        }
        val acres : String ? = requireView().acres.text.toString().trim()
        // Three fields are required: a drain or sub drain, a non-blank acreage, and a village. The
        // sluice is optional.
        if(drain_id == null || drain_id.length == 0 || acres!!.isBlank() || villageItem == null){
            toast = Toast.makeText(activity,"படிவத்தை முழுமையாக பூர்த்தி செய்யவும்",Toast.LENGTH_SHORT)
            toast?.show()
            return
        }
        var jsonObject : JSONObject ? = JSONObject()
        jsonObject?.put("drain_id",drain_id)
        // In org.json, put with a null value removes the key, so no sluice field is sent when none
        // was picked.
        jsonObject?.put("sluice",sluiceItem?.id)
        jsonObject?.put("acres",acres)
        jsonObject?.put("village",villageItem?.id)
        // The body is stored on the shared DefaultObject, and that object is what is posted.
        defaultObject?.body = jsonObject.toString()
        // Disabling submit stops a second tap from starting a duplicate request while one is
        // pending; onNext turns it back on.
        requireView().submit_button.isEnabled = false
        requireView().save_progress.visibility = View.VISIBLE
        // The network work runs on a new thread and results are delivered on the main thread, so
        // the callbacks can update views directly.
        subscription = createService.addIrrigationInfo(headers,defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {

                    }

                    override fun onNext(response: DefaultResponse) {
                        requireView().save_progress.visibility = View.GONE
                        requireView().submit_button.isEnabled = true
                        // A response with a non-null error keeps the form open with the message
                        // shown; only an error-free response tells the listener of the save and
                        // closes the screen.
                        if(response.error != null){
                            toast = Toast.makeText(activity,response.error,Toast.LENGTH_SHORT)
                            toast?.show()
                        }else{
                            listener?.onAdded()
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }

                    // Any transport or parse failure leads to the retry Snackbar with action type
                    // 0, which reruns the save.
                    override fun onError(e: Throwable) {
                        retry(0)
                    }

                })
    }

    /**
     * type picks the action the Retry button repeats, and 0 is the only case handled. The
     * indefinite Snackbar stays until its action is tapped or onDestroyView dismisses it.
     */
    fun retry(type: Int){
        snack = Snackbar.make(requireView().profile_parent,"தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        snack?.dismiss()
                        when(type){
                            0 ->{
                                saveIrrigationInfo()
                            }
                        }
                    }

                })
        snack?.show()
    }

    /**
     * add keeps this form alive under the selector rather than replacing it, so its fields keep
     * their values. The back stack entry lets back return here. If there is no activity, the
     * transaction stays null and nothing happens.
     */
    fun drainSelector(){
        val fragmentManager = activity?.supportFragmentManager
        var fragmentTransaction : FragmentTransaction ? = null
        if(activity != null && fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction()
        }
        fragmentTransaction?.add(R.id.container,DrainFragment.newInstance("add_irrigation_info",object : DrainFragment.Listener {
            override fun onclick(item: Drain) {
                Visibility.visible(requireView().clear_drain)
                drain = item
                requireView().drain_id.text = item.name
                // Picking a new drain always drops any earlier sub drain, sluice and village,
                // because each only makes sense under the drain it was chosen from.
                sub_drain = null
                requireView().sub_drain_id.text = null
                sluiceItem = null
                requireView().sluice.text = null
                Visibility.gone(requireView().clear_sluice)
                villageItem = null
                requireView().village.text = null
                Visibility.gone(requireView().clear_village)
                // The sub drain row is shown only when the chosen drain has at least one sub
                // drain. Otherwise it is hidden and sub_drain stays null.
                if(item.sub_drains.size > 0){
                    Visibility.visible(requireView().sub_drain_layout)
                }else{
                    Visibility.gone(requireView().sub_drain_layout)
                    sub_drain = null
                }
            }
        }))
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Passes the current drain so the selector can list that drain's sub drains. The entry point
     * sits in the row that drainSelector shows.
     */
    fun subDrainSelector(){
        val fragmentManager = activity?.supportFragmentManager
        var fragmentTransaction : FragmentTransaction ? = null
        if(activity != null && fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction()
        }
        fragmentTransaction?.add(R.id.container,SubDrainFragment.newInstance(drain,object : SubDrainFragment.Listener {
            override fun onclick(item: Drain) {
                sub_drain = item
                Visibility.visible(requireView().clear_sub_drain)
                requireView().sub_drain_id.text = item.name
            }
        }))
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Uses the same sub drain over drain rule as saveIrrigationInfo, and returns silently when
     * neither is chosen.
     */
    fun sluiceSelector(){
        var id : String ? = null
        if(sub_drain != null){
            id = sub_drain?.id
        }else{
            id = drain?.id
        }
        if(id == null){
            return
        }
        val fragmentManager = activity?.supportFragmentManager
        var fragmentTransaction : FragmentTransaction ? = null
        if(activity != null && fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction()
        }
        fragmentTransaction?.add(R.id.container,SluiceFragment.newInstance("add_irrigation_info",id,object : SluiceFragment.Listener{
            override fun onclick(item: Sluice) {
                sluiceItem = item
                requireView().sluice.text = item.name
                Visibility.visible(requireView().clear_sluice)
            }
        }))
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Villages are looked up by the main drain's id even when a sub drain is chosen, and nothing
     * opens until a drain is picked.
     */
    fun villageSelector(){
        val drain_id = drain?.id
        if(drain_id == null){
            return
        }
        val fragmentManager = activity?.supportFragmentManager
        var fragmentTransaction : FragmentTransaction ? = null
        if(activity != null && fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction()
        }
        fragmentTransaction?.add(R.id.container,VillagesFragment.newInstance(drain_id,object: VillagesFragment.Listener{
            override fun onclick(item: Village) {
                villageItem = item
                requireView().village.text = item.name
                Visibility.visible(requireView().clear_village)
            }
        }))
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Hides the activity's add irrigation item while this form is showing, so the form cannot be
     * opened again on top of itself.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.findItem(R.id.add_irrigation_info).isVisible = false
    }

    /**
     * The home button pops this fragment, as the toolbar navigation icon does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home ->{
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dismissing the Snackbar and Toast and unsubscribing here keeps late callbacks from calling
     * requireView after the view is gone.
     */
    override fun onDestroyView() {
        Utility.hideKeyBoard(activity!!)
        snack?.dismiss()
        toast?.cancel()
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {

        /**
         * The listener is stored in a field rather than in arguments, so it is not kept if the
         * system recreates the fragment.
         */
        fun newInstance(_listener:Listener): Fragment {
            val addIrrigationInfoFragment = AddIrrigationInfoFragment()
            addIrrigationInfoFragment.listener = _listener
            return addIrrigationInfoFragment
        }
    }

}
