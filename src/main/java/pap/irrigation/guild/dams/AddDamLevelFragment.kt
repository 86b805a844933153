/*
 * Shows a form for entering one day's reading for a dam (inflow, outflow, level in feet and date)
 * and posts it to the server. newInstance stores the dam in the arguments and attaches a listener.
 * onCreate reads the dam back and builds the auth headers. onActivityCreated wires up the toolbar,
 * the submit button and the date picker, then fills in today's date. save checks the fields, puts
 * a JSON body on defaultObject and sends it through createService; a reply notifies the listener,
 * and a failure offers a retry snackbar that runs save again.
 */
package pap.irrigation.guild.dams

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.util.Calendar

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddDamLevelFragment : Fragment() {
    /**
     * Built when the fragment is constructed, from the shared ServiceGenerator client.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    private var subscription: Subscription? = null
    var defaultObject: DefaultObject? = null
    /**
     * Filled once by loadHeaders in onCreate and reused by every save and retry.
     */
    var headers = hashMapOf<String,String>()
    var mySharedPreferences: MySharedPreferences? = null
    var snack:Snackbar?= null
    var toast: Toast?= null
    private var dam:Dam ?= null
    /**
     * Set only by newInstance, not through the Bundle, and cleared in onDetach; callers use safe
     * calls, so a null listener just skips the callback.
     */
    private var listener: Listener? = null

    companion object {
        /**
         * The dam goes in under the key "dam", the same key onCreate reads it back with.
         */
        fun newInstance(dam:Dam,_listener: Listener): AddDamLevelFragment{
            var fragment = AddDamLevelFragment()
            var bundle = Bundle()
            bundle.putParcelable("dam",dam)
            fragment.arguments = bundle
            fragment.listener = _listener
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dam = it.getParcelable("dam")
        }
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        // Load Headers
        loadHeaders()
    }

    /**
     * Reads "api_token" from shared preferences into a Bearer Authorization header; save depends
     * on this having run first.
     */
    fun loadHeaders() {
        val apiToken = mySharedPreferences?.getString("api_token","")
        headers["Authorization"] = "Bearer $apiToken"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragments
        return inflater.inflate(R.layout.fragment_add_dam_level, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The toolbar setup below still runs after this; dam?.name keeps the title assignment
        // tolerant of a null dam.
        if (dam == null){
            // Dam Not Found
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).title = dam?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "இன்றைய நிலவரம் சேர்க்க"
        // Back Button
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                save()
            }
        })
        requireView().findViewById<TextView>(R.id.date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showDatePicker()
            }
        })
        setDate()
    }

    private fun save() {
        Utility.hideKeyBoard(activity!!)
        val id = dam?.id
        val inflow = requireView().findViewById<EditText>(R.id.inflow).text.trim()
        val outflow = requireView().findViewById<EditText>(R.id.outflow).text.trim()
        val level_ft = requireView().findViewById<EditText>(R.id.level_ft).text.trim()
        // If any field is blank, or the dam id is null or blank, only a toast is shown and no
        // request is sent.
        if (id.isNullOrBlank() || inflow.isBlank() || outflow.isBlank()|| level_ft.isBlank()){
            toast = Toast.makeText(activity,"படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT)
            toast?.show()
        }else{
            val jsonObject = JSONObject()
            // Sends the date text as shown, in the day/month/year form written by setDate or by
            // the picker.
            jsonObject.put("date", requireView().findViewById<TextView>(R.id.date).text)
            jsonObject.put("dam_id", id)
            jsonObject.put("inflow",inflow)
            jsonObject.put("outflow",outflow)
            jsonObject.put("level_ft",level_ft)
            // The JSON is stored as a string on defaultObject, which is the request body passed to
            // addDamLevel.
            defaultObject?.body = jsonObject.toString()
            // Disable Button
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
            // The button stays disabled while the request runs, so repeated taps cannot send the
            // same reading twice. A response (onNext) or a failure (onError) turns it back on.
            subscription = createService.addDamLevel(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    // Nothing to do here, because onNext and onError already reset the progress
                    // bar and the button.
                    override fun onCompleted() {

                    }

                    // Hides the progress bar and turns the button back on before offering the
                    // retry snackbar.
                    override fun onError(e: Throwable) {
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        retry()
                    }

                    // The listener is told before the error check, so onFinish fires both on
                    // success and when the server reports an error.
                    override fun onNext(response: DefaultResponse) {
                        // Hide Progress
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                        // Callback
                        listener?.onFinish()
                        // Enable Button
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        // A non-null error keeps the form open and shows the server's message;
                        // otherwise the fragment closes.
                        if (response.error!=null){
                            toast = Toast.makeText(activity,response.message,Toast.LENGTH_SHORT)
                            toast?.show()
                        }else{
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                })
        }
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1, so month index 0 is shown as 1. Day and month
     * are not zero-padded.
     */
    fun setDate() {
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_MONTH)
        val monthOfYear = now.get(Calendar.MONTH)
        val year = now.get(Calendar.YEAR)
        requireView().findViewById<TextView>(R.id.date).text = "$day/${monthOfYear+1}/$year"
    }

    /**
     * The picker always opens on today's date, not on the date currently in the field. Choosing a
     * date rewrites the field in the same format as setDate.
     */
    fun showDatePicker() {
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_MONTH)
        val monthOfYear = now.get(Calendar.MONTH)
        val year = now.get(Calendar.YEAR)
        val dialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            requireView().findViewById<TextView>(R.id.date).text = "$dayOfMonth/${monthOfYear+1}/$year"
        }, year, monthOfYear, day)
        dialog.show()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        // Unsubscribing stops the callbacks from calling requireView after the view is gone, where
        // it would throw.
        if (subscription != null) {
            subscription!!.unsubscribe()
        }
        snack?.dismiss()
        super.onDestroyView()
    }

    interface Listener {
        /**
         * onFinish has an empty default body, so implementers only override it when they need it.
         */
        fun onFinish() {}
    }

    /**
     * The snackbar is indefinite, so it stays up until the action is tapped. The action calls save
     * again, which re-reads the current field values.
     */
    fun retry() {
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
            .setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    snack?.dismiss()
                    save()
                }
            })
        snack?.show()
    }
}
