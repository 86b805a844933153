/*
 * Runs a phone-number registration form: the user asks for an OTP with CreateService.otp, then
 * sends the mobile number and OTP with CreateService.register. Both calls reuse one DefaultObject
 * request body, one headers map and one subscription field, so a new call cancels whichever call
 * was still running. When the OTP request succeeds, the OTP field appears and the SMS Retriever, a
 * broadcast receiver and a countdown start. An OTP that arrives by SMS fills the field and calls
 * register on its own. A successful register saves the api_token and pops the back stack, and
 * onDestroyView stops the call, timer and receiver and then notifies the Listener.
 */
package pap.irrigation.guild

import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.adapters.DamsAdapter
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Village
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.selector.VillagesFragment
import pap.irrigation.guild.services.SMSBroadcastReceiver
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class RegisterFragment : Fragment() {

    /**
     * Request body shared by requestOTP and register, built in onCreate. Each call copies the
     * current field text into it just before sending, so it always carries the latest input.
     */
    var defaultObject: DefaultObject? = null
    /**
     * Holds only the most recent call, whether OTP or register, because both assign this same
     * field.
     */
    private var subscription: Subscription? = null
    var mySharedPreferences: MySharedPreferences? = null
    var toast: Toast? = null
    var snack: Snackbar? = null
    /**
     * Codes passed to retry to choose which call the snackbar action runs again: 1 reruns
     * requestOTP and 2 reruns register.
     */
    var RETRY_TYPE_OTP = 1
    var RETRY_TYPE_REGISTER = 2
    var isFragmentLoaded: Boolean = false
    /**
     * Sent unchanged with both calls; no code in this class adds entries to it.
     */
    var headers = HashMap<String, String>()
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    private var smsReceiver: SMSBroadcastReceiver? = null
    private var countdownTimer: CountDownTimer? = null
    /**
     * Filled by the drainSelector callback; villageSelector reads its id, so a drain should be
     * picked before a village.
     */
    var drain: Drain? = null
    var village: Village? = null
    var adapter: DamsAdapter? = null
    val items: ArrayList<Dam> = ArrayList()
    /**
     * Set by newInstance and notified once in onDestroyView, then cleared.
     */
    var listener: Listener? = null


    /**
     * Both objects must exist before requestOTP or register runs, because those methods
     * force-unwrap defaultObject.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "பதிவு படிவம்"
        // The keyboard is hidden before the OTP request so the progress bar and later toast are
        // not covered.
        requireView().findViewById<ImageView>(R.id.request_otp).setOnClickListener {
            Utility.hideKeyBoard(activity!!)
            requestOTP()
        }
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener {
            register()
        }

    }

    /**
     * Swaps the OTP icon for a spinner, then sends the mobile number exactly as typed. The outcome
     * comes back on the main thread, and the reply's own message is shown in a toast.
     */
    fun requestOTP() {
        if (toast != null) {
            toast!!.cancel()
        }
        Visibility.gone(requireView().findViewById<ImageView>(R.id.request_otp))
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.otp_progress))
        defaultObject?.mobile = requireView().findViewById<EditText>(R.id.mobile_number).text.toString()
        // An earlier request still in flight is dropped, so onDestroyView can stop the one kept here.
        subscription?.unsubscribe()
        subscription = createService.otp(headers, defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    // RxJava calls either onCompleted or onError, not both, so each one has to
                    // restore the icon and hide the spinner.
                    override fun onCompleted() {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.otp_progress))
                        Visibility.visible(requireView().findViewById<ImageView>(R.id.request_otp))
                    }

                    override fun onError(e: Throwable) {
                        Visibility.gone(requireView().findViewById<ProgressBar>(R.id.otp_progress))
                        Visibility.visible(requireView().findViewById<ImageView>(R.id.request_otp))
                        retry(RETRY_TYPE_OTP)
                    }

                    // Only status 200 shows the OTP field and starts SMS listening; any other
                    // status just shows the message. If result is null, the toast text is null.
                    override fun onNext(response: DefaultResponse) {
                        val result = response.result
                        if (result != null) {
                            if (result.status == 200) {
                                Visibility.visible(requireView().findViewById<EditText>(R.id.otp))
                                startSmsListener()
                            }
                        }
                        if (toast != null) {
                            toast!!.cancel()
                        }
                        toast = Toast.makeText(activity, result?.message, Toast.LENGTH_LONG)
                        toast?.show()

                    }
                })

    }

    /**
     * Does nothing when the fragment has no activity. An empty OTP field sends the user back to
     * requestOTP, so the first tap on Submit asks for an OTP instead of registering.
     */
    fun register() {
        if(activity!=null) {
            Utility.hideKeyBoard(activity!!)
            if (toast != null) {
                toast!!.cancel()
            }
            defaultObject?.mobile = requireView().findViewById<EditText>(R.id.mobile_number).text.toString()
            defaultObject?.otp = requireView().findViewById<EditText>(R.id.otp).text.toString()
            if (requireView().findViewById<EditText>(R.id.otp).text.length == 0) {
                requestOTP()
                return
            }
            // The OTP is already known to be non-empty here, so in practice this catches an empty
            // mobile number. For example, mobile "" with OTP "1234" shows the warning toast and
            // sends nothing.
            if (defaultObject?.mobile.isNullOrEmpty() || defaultObject?.otp.isNullOrEmpty()) {
                if (toast != null) {
                    toast!!.cancel()
                }
                toast = Toast.makeText(activity!!, "படிவம் சரியாக நிரப்பப்படவில்லை!", Toast.LENGTH_LONG)
                toast!!.show()
                return
            }
            Visibility.visible(requireView().findViewById<ProgressBar>(R.id.submit_progress))
            // Submit stays disabled while the register call runs, so repeated taps cannot send it
            // twice; it is enabled again when the call answers or fails.
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            // Because the field is shared, this also cancels an OTP request that is still in
            // flight.
            subscription?.unsubscribe()
            subscription = createService.register(headers, defaultObject!!)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<DefaultResponse> {
                        // Submit is enabled again only in onNext or onError; onCompleted just
                        // hides the spinner.
                        override fun onCompleted() {
                            Visibility.gone(requireView().findViewById<ProgressBar>(R.id.submit_progress))
                        }

                        override fun onError(e: Throwable) {
                            retry(RETRY_TYPE_REGISTER)
                            Visibility.gone(requireView().findViewById<ProgressBar>(R.id.submit_progress))
                            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        }

                        // The server message is always shown first. Only status 200 then saves the
                        // token under "api_token" as a "string" entry, updates the reg id and pops
                        // the back stack, which leaves this form.
                        override fun onNext(response: DefaultResponse) {
                            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                            val result = response.result
                            if (toast != null) {
                                toast!!.cancel()
                            }
                            toast = Toast.makeText(activity, result?.message, Toast.LENGTH_LONG)
                            toast?.show()
                            if (result != null) {
                                if (result.status == 200) {
                                    mySharedPreferences?.add("api_token", result.user?.api_token, "string")
                                    Utility.updateRegid(activity!!.applicationContext)
                                    activity?.supportFragmentManager?.popBackStack()
                                }
                            }

                        }
                    })

        }

    }


    /**
     * Adds DrainFragment on top of R.id.container and puts it on the back stack; the chosen item
     * is kept in drain for villageSelector.
     */
    fun drainSelector() {
        var transaction=activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.container,DrainFragment.newInstance("register",object :DrainFragment.Listener{
            override fun onclick(item: Drain) {
                drain=item
            }

        }))
        transaction?.addToBackStack(null)
        transaction?.commit()


    }
    /**
     * Passes drain?.id, which is null if no drain was chosen first.
     */
    fun villageSelector() {
        var transaction=activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.container, VillagesFragment.newInstance(drain?.id,object :VillagesFragment.Listener{
            override fun onclick(item: Village) {
                village=item
            }

        }))
        transaction?.addToBackStack(null)
        transaction?.commit()


    }

    /**
     * Starts the SMS Retriever task and ignores its result, since both listeners are empty. It
     * then listens for SMS_RETRIEVED_ACTION broadcasts and starts a visible countdown.
     */
    private fun startSmsListener() {
        var client = SmsRetriever.getClient(activity!!)

        var task = client.startSmsRetriever();
        task.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(result: Void) {
            }
        });


        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: java.lang.Exception) {
            }

        });

        var intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A second accepted OTP request replaces the receiver, so the earlier one is released first.
        smsReceiver?.let { activity?.unregisterReceiver(it) }
        smsReceiver = SMSBroadcastReceiver()
        activity?.registerReceiver(smsReceiver, intentFilter)
        smsReceiver!!.initOTPListener(object : SMSBroadcastReceiver.OTPReceiveListener {
            // Fills the OTP field and stops the countdown, then calls register. Because the field
            // now holds text, register skips the request-OTP branch and submits.
            override fun onOTPReceived(otp: String) {
                var otpField = requireView().findViewById<EditText>(R.id.otp)
                if (otpField != null) {
                    otpField.setText(otp)
                }
                Visibility.gone(requireView().findViewById<TextView>(R.id.countdown_timer))
                if (countdownTimer != null) {
                    countdownTimer!!.cancel()
                }
                register()
            }

            override fun onOTPTimeOut() {
                Visibility.gone(requireView().findViewById<TextView>(R.id.countdown_timer))
                if (countdownTimer != null) {
                    countdownTimer!!.cancel()
                }
            }
        })

        // A countdown left from an earlier request is cancelled so two timers never write to the
        // same text view.
        if (countdownTimer != null) {
            countdownTimer!!.cancel()
        }
        // Five-minute countdown shown while waiting for the OTP SMS
        countdownTimer = object : CountDownTimer(300000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, rounded down; for example, 299500 ms shows as 299.
                requireView().findViewById<TextView>(R.id.countdown_timer).text = (millisUntilFinished / 1000).toInt().toString()
            }

            override fun onFinish() {
                Visibility.gone(requireView().findViewById<TextView>(R.id.countdown_timer))
            }
        }
        countdownTimer!!.start()
        Visibility.visible(requireView().findViewById<TextView>(R.id.countdown_timer))
    }

    /**
     * Returns early if the layout is not found, because the snackbar needs it as its anchor. The
     * snackbar is kept in snack so its action and onDestroyView can dismiss it. A type other than
     * 1 or 2 makes the action do nothing.
     */
    fun retry(type :Int){
        if(requireView().findViewById<LinearLayout>(R.id.register_layout)==null)return
        snack=Snackbar.make(requireView().findViewById<LinearLayout>(R.id.register_layout), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_LONG)
                .setAction("மீண்டும் முயற்சிக்கவும்", object: View.OnClickListener {
                    override fun onClick(view: View) {
                        snack?.dismiss()
                        if(type==RETRY_TYPE_OTP) {
                            requestOTP()
                        }else if(type==RETRY_TYPE_REGISTER){
                            register()
                        }

                    }

                })
        snack?.show()
    }
    /**
     * Stops everything that could touch the view after it is gone: the snackbar, the running call,
     * the countdown and the receiver. The listener is notified before super.onDestroyView runs.
     */
    override fun onDestroyView() {
        snack?.dismiss()
        subscription?.unsubscribe()
        listener?.onFinish()
        listener = null
        if (countdownTimer != null) {
            countdownTimer!!.cancel()
        }
        if(smsReceiver !=null){
            activity?.unregisterReceiver(smsReceiver)
        }
        super.onDestroyView()
    }

    companion object {

        /**
         * Attaches the listener that onDestroyView will call back.
         */
        fun newInstance(_listener: Listener): Fragment {
            val fragment = RegisterFragment()
            fragment.listener=_listener
            return fragment
        }
    }
    /**
     * Called once, when this fragment's view is destroyed.
     */
    interface Listener {
        fun onFinish()
    }
}
