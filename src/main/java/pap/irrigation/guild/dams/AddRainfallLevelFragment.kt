/*
 * Shows a form for recording a rainfall reading against one dam and posts it to the server. The
 * dam arrives as a parcelable argument, and the request headers are built once in onCreate from
 * the stored API token. Submitting builds a JSON body with the shown date, the dam id and the
 * entered level, then sends it on a new thread and handles the result on the main thread. A reply
 * re-enables the form, notifies the listener and either toasts a server error or pops back. A
 * failure shows an indefinite snackbar whose action calls save again.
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

class AddRainfallLevelFragment : Fragment() {
    /**
     * Only newInstance sets this; it is not kept in the arguments bundle, so an instance created
     * any other way has no listener.
     */
    private var listener: Listener? = null
    private var dam: Dam? = null
    var mySharedPreferences: MySharedPreferences? = null
    var headers = HashMap<String, String>()
    private var subscription: Subscription? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    var defaultObject: DefaultObject? = null
    var snack: Snackbar? = null
    var toast: Toast? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dam = it.getParcelable("dam")
        }
        mySharedPreferences =
            MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        loadHeaders()
    }

    /**
     * If no token is stored, the empty default gives an Authorization value of "Bearer " with
     * nothing after it.
     */
    fun loadHeaders() {
        val token: String? = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_add_rainfall_level,
            container, false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dam == null) {
            activity?.supportFragmentManager?.popBackStack()
        }
        // Toolbar title comes from the dam name; the subtitle and the back action are fixed here.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = dam?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "இன்றைய மழையளவு நிலவரம் சேர்க்க"
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(View.OnClickListener { activity?.supportFragmentManager?.popBackStack() })
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener { save() }
        requireView().findViewById<TextView>(R.id.date).setOnClickListener { showDatePicker() }
        requireView().findViewById<EditText>(R.id.rainfall_level).requestFocus()
        setDate()
    }


    private fun save() {
        Utility.hideKeyBoard(activity!!)
        val damId = dam?.id
        val rainfallLevel = requireView().findViewById<EditText>(R.id.rainfall_level).text.trim()
        // Both the dam id and the trimmed level must be non-blank; otherwise a fixed toast asks
        // for the form to be filled and nothing is sent.
        if (!damId.isNullOrBlank() && !rainfallLevel.isNullOrBlank()) {
            val jsonObject = JSONObject()
            // The date is sent exactly as shown in the date field, so its format is whatever
            // setDate or the picker last wrote.
            jsonObject.put("date", requireView().findViewById<TextView>(R.id.date).text)
            jsonObject.put("rainfall_place_id", damId)
            jsonObject.put("rainfall_level", rainfallLevel)
            // The body is written into the shared defaultObject each time, so a retry sends the
            // fields as they are at that moment.
            defaultObject?.body = jsonObject.toString()
            // Submit stays disabled while the request is in flight so repeated taps cannot post
            // the same reading twice. A response (onNext) or a failure (onError) turns it back on.
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
            subscription = createService.addRainfallLevel(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {

                    }

                    // A transport or HTTP failure restores the form and offers a retry instead of
                    // a toast.
                    override fun onError(e: Throwable) {
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        retry()
                    }

                    override fun onNext(response: DefaultResponse) {
                        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility =
                            View.GONE
                        // The listener fires on every reply, including ones that carry a
                        // server-side error.
                        listener?.onFinish()
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        // A non-null error field means the server rejected the reading; the form
                        // stays open so it can be corrected.
                        if (response.error != null) {
                            toast = Toast.makeText(
                                activity,
                                response.message,
                                Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        } else {

                            toast = Toast.makeText(
                                activity,
                                response.message,
                                Toast.LENGTH_SHORT
                            )
                            toast?.show()
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }

                })
        } else {
            toast = Toast.makeText(
                activity,
                "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்",
                Toast.LENGTH_SHORT
            )
            toast?.show()
        }
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1; the fifth day of the third month shows as
     * 5/3/ followed by the year, with no zero padding.
     */
    fun setDate() {
        val c1 = Calendar.getInstance()
        val day = c1[Calendar.DAY_OF_MONTH]
        val month = c1[Calendar.MONTH]
        val year = c1[Calendar.YEAR]
        requireView().findViewById<TextView>(R.id.date).text =
            day.toString() + "/" + (month + 1) + "/" + year
    }

    /**
     * The picker always opens on today, not on the date currently in the field.
     */
    fun showDatePicker() {
        val c = Calendar.getInstance()
        val day = c[Calendar.DAY_OF_MONTH]
        val month = c[Calendar.MONTH]
        val year = c[Calendar.YEAR]
        val datePickerDialog = DatePickerDialog(
            activity!!,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                requireView().findViewById<TextView>(R.id.date).text =
                    dayOfMonth.toString() + "/" + (month + 1) + "/" + year
            },
            year,
            month,
            day
        )
        datePickerDialog.show()
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Unsubscribing stops late callbacks from calling requireView on a view that no longer exists,
     * and the indefinite snackbar is dismissed because it would otherwise stay open.
     */
    override fun onDestroyView() {
        subscription?.unsubscribe()
        snack?.dismiss()
        super.onDestroyView()
    }

    interface Listener {
        /**
         * The default empty body lets implementers skip onFinish.
         */
        fun onFinish() {}
    }

    /**
     * The retry action dismisses the snackbar and runs save from the start, so the fields are
     * validated and read again.
     */
    fun retry() {
        snack =
            Snackbar.make(
                requireView().findViewById<LinearLayout>(R.id.parent),
                "தடங்கல் ஏற்பட்டுவிட்டது!",
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(
                    "மீண்டும் முயற்சிக்கவும்"
                ) { snack?.dismiss(); save() }
        snack?.show()
    }

    companion object {
        /**
         * The dam travels in the arguments bundle so it survives recreation, while the listener is
         * only held in memory.
         */
        fun newInstance(dam: Dam, _listener: Listener): AddRainfallLevelFragment {
            val mFragment =
                AddRainfallLevelFragment()
            val mBundle = Bundle()
            mBundle.putParcelable("dam", dam)
            mFragment.arguments = mBundle
            mFragment.listener = _listener
            return mFragment
        }
    }
}
