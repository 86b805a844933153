/*
 * Signs a user in through a two-step mobile and OTP exchange, and reports back through a Listener.
 * login reads the form into defaultObject, posts it through createService.login, and branches on
 * the reply status. Status 100 stores the token and role data and closes the fragment. Status 200
 * reveals the OTP field and starts the SMS Retriever with a five-minute countdown. A received code
 * re-enters login on its own, while network errors raise a retry snackbar; onDestroyView releases
 * the subscription, timer and receiver.
 */
package pap.irrigation.guild

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.adapters.DamsAdapter
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Village
import pap.irrigation.guild.services.SMSBroadcastReceiver
import pap.irrigation.guild.tools.Checkers
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginFragment : Fragment() {

    /**
     * Kept so that each login attempt, and onDestroyView, can dismiss a retry snackbar that is
     * still showing.
     */
    var snack: Snackbar? = null
    /**
     * Kept so that each new message cancels the one before it instead of queueing behind it.
     */
    var toast: Toast? = null
    var RETRY_TYPE_OTP:Int = 1
    var RETRY_TYPE_REGISTER:Int = 2
    var isFragmentLoaded = false
    /**
     * Sent with every login request; nothing in this class adds entries.
     */
    var headers = HashMap<String, String>()
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)

    /**
     * Holds only the latest login request, which onDestroyView cancels.
     */
    private var subscription: Subscription? = null
    var mySharedPreferences: MySharedPreferences? = null
    var defaultObject: DefaultObject? = null
    var adapter: DamsAdapter? = null
    val items = ArrayList<Dam>()
    var drain: Drain? = null
    var village: Village? = null
    var smsReceiver: SMSBroadcastReceiver? = null
    /**
     * At most one countdown runs, because startSmsListener cancels the previous timer before it
     * builds a new one.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Both objects need the activity, and login fills the form fields only when defaultObject is
     * non-null, so they must be set here before the first submit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultObject = DefaultObject(activity)
        mySharedPreferences= MySharedPreferences.getInstance(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val myToolbar: Toolbar = view.findViewById(R.id.login_toolbar)
        myToolbar.title = "உள் நுழை படிவம்"

        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener {
            login()
            Utility.hideKeyBoard(activity!!)
        }

    }

    @SuppressLint("CheckResult")
    fun login(){
        snack?.dismiss()
        toast?.cancel()
        if (defaultObject!=null) {
            defaultObject!!.mobile = requireView().findViewById<EditText>(R.id.mobile_number).text.toString()
        }
        if (defaultObject!=null) {
            defaultObject!!.otp = requireView().findViewById<EditText>(R.id.otp).text.toString()
        }

        // A null defaultObject also counts as empty here, so the form error toast shows and no
        // request is sent.
        if (defaultObject?.mobile.isNullOrEmpty()) {
            toast?.cancel()
            toast =
                Toast.makeText(activity,"படிவம் சரியாக நிரப்பப்படவில்லை!", Toast.LENGTH_LONG)
            toast?.show()
        } else {

            // Showing progress and disabling the button stops a second tap from sending a parallel
            // request. Both are undone in onError and on any reply other than 100.
            Visibility.visible(requireView().findViewById(R.id.submit_progress))

            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false

            subscription = createService.login(
                headers,
                defaultObject!!
            )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {

                    // The button comes back and a persistent snackbar offers to run login again
                    // with the current field values.
                    override fun onError(e: Throwable) {
                        retry(RETRY_TYPE_REGISTER)
                        Visibility.gone(requireView().findViewById(R.id.submit_progress))
                        Visibility.visible(requireView().findViewById(R.id.submit_button))
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                    }

                    override fun onCompleted() {

                    }

                    override fun onNext(response: DefaultResponse) {

                        var result = response.result
                        // Only status 100 is success; a null result or any other status falls to
                        // the else branch.
                        if (result != null && result.status == 100) {

                            mySharedPreferences?.add("api_token", result.api_token, "string")

                            if(result.hasIrrigationInfo) {
                                Checkers.hasIrrigationInfoDone(mySharedPreferences)
                            }

                            if(result.hasProfile) {
                                Checkers.hasProfileDone(mySharedPreferences)
                            }

                            // The role and user data go into fields on MainActivity for use
                            // outside this fragment.
                            MainActivity.roles = result.roles
                            MainActivity.user = result.user
                            val newItems = ArrayList<String?>()

                            for (role in result.roles) {
                                newItems.add(role.drain_id)
                            }

                            // Duplicates are removed but order is kept; roles with drain ids a, a,
                            // b give [a, b].
                            MainActivity.drain_ids = newItems.distinct()
                            activity!!.applicationContext.let { Utility.updateRegid(it) }

                            // The listener is told before the fragment pops itself, then dropped so
                            // that onDestroyView does not tell it a second time.
                            listener?.onFinish()
                            listener = null
                            activity?.onBackPressed()

                        } else {

                            Visibility.visible(requireView().findViewById(R.id.submit_button))
                            Visibility.gone(requireView().findViewById(R.id.submit_progress))
                            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true

                            toast?.cancel()
                            toast = Toast.makeText(activity, result?.message, Toast.LENGTH_LONG)
                            toast?.show()

                            // Status 200 still shows the server message first, then switches the
                            // form into OTP entry.
                            if (result!= null && result.status == 200) {
                                Visibility.visible(requireView().findViewById(R.id.otp))
                                startSmsListener()
                            }

                        }

                    }
                })
        }
    }

    /**
     * The snackbar appears only when the layout is found, and its action calls login again.
     */
    fun retry(type: Int){

        if (requireView().findViewById<LinearLayout>(R.id.fragment_login_layout) != null) {

            snack = Snackbar
                .make(requireView().findViewById(R.id.fragment_login_layout),
                    "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    login()
                }

            (snack as Snackbar).show()
        }
    }


    /**
     * Starts the Play services SMS Retriever, registers a receiver for its broadcast and starts a
     * visible five-minute countdown.
     */
    private fun startSmsListener() {

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        val client = SmsRetriever.getClient(activity!!)
        // Task<Void> represents the asynchronous operation of registering a SMS listener.
        val task = client.startSmsRetriever()
        // Listen for success/failure of the start Task. If in a background thread, this
        // can't be used.
        task.addOnSuccessListener {
        }

        task.addOnFailureListener {
            // Failed to start retriever, inspect Exception for more details
        }

        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // A second status-200 reply replaces the receiver, so the earlier one is released first.
        smsReceiver?.let { activity?.unregisterReceiver(it) }
        smsReceiver = SMSBroadcastReceiver()
        activity?.registerReceiver(smsReceiver, intentFilter)

        // A received code is written into the OTP field, the countdown stops, and login is called
        // with no further tap from the user.
        smsReceiver!!.initOTPListener(object : SMSBroadcastReceiver.OTPReceiveListener {
            override fun onOTPReceived(otp: String) {
                requireView().findViewById<EditText>(R.id.otp)
                    ?.setText(otp)
                Visibility.gone(requireView().findViewById(R.id.countdown_timer))
                countdownTimer?.cancel()
                login()

            }

            // On timeout the countdown is only hidden and stopped; the user can still type the
            // code by hand.
            override fun onOTPTimeOut() {
                Visibility.gone(requireView().findViewById(R.id.countdown_timer))
                countdownTimer?.cancel()

            }
        })

        countdownTimer?.cancel()

        // 1000 * 60 * 5 gives 300000 ms, which is five minutes, ticking once a second.
        countdownTimer = object : CountDownTimer((1000 * 60 * 5).toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // Integer division drops the fraction, so 299500 ms remaining shows as 299.
                val remainedSecs = (millisUntilFinished / 1000).toInt()

                if (requireView().findViewById<TextView>(R.id.countdown_timer) != null){
                    requireView().findViewById<TextView>(R.id.countdown_timer).text = remainedSecs.toString()
                }

            }

            override fun onFinish() {
                Visibility.gone(requireView().findViewById(R.id.countdown_timer))
            }
        }

        countdownTimer!!.start()
        Visibility.visible(requireView().findViewById(R.id.countdown_timer))

    }

    /**
     * Teardown releases everything the fragment started, and the listener still hears onFinish if
     * login never succeeded.
     */
    override fun onDestroyView() {
        snack?.dismiss()
        // A login still in flight is dropped, so its callbacks never reach the destroyed view.
        subscription?.unsubscribe()
        listener?.onFinish()
        listener = null
        countdownTimer?.cancel()
        // Unregistering happens only if startSmsListener ran, because that is the only place a
        // receiver is registered.
        if (smsReceiver != null){
            activity?.unregisterReceiver(smsReceiver)
        }
        super.onDestroyView()
    }

    companion object {
        @SuppressLint("UseRequireInsteadOfGet")
        fun newInstance(listener: Listener): Fragment {
            val fragment = LoginFragment()
            fragment.listener = listener
            return fragment
        }
    }

    /**
     * Cleared right after each onFinish call, so the listener is told at most once.
     */
    var listener: Listener? = null

    /**
     * Implemented by the caller to learn that the login screen has ended, whether or not sign-in
     * succeeded.
     */
    interface Listener {
        fun onFinish()
    }

}
