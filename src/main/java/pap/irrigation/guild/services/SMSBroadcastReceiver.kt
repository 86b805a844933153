package pap.irrigation.guild.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever broadcast: on success it takes the OTP, the first run of six digits
 * in the message, and hands it to the listener; on a timeout it tells the listener so. Registered
 * at run time by the login and register screens while they wait for the code.
 */
class SMSBroadcastReceiver : BroadcastReceiver() {

    /**
     * Null until initOTPListener is called; a broadcast before that is read but reaches no one.
     */
    private var otpListener: OTPReceiveListener? = null

    fun initOTPListener(listener: OTPReceiveListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
            return
        }
        val extras = intent.extras ?: return
        // A missing extra, or one that is not a Status, ends handling without telling the
        // listener.
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        // Status codes other than success and timeout are ignored.
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                // A message without a six digit code is ignored and the listener keeps waiting.
                val otp = OTP_PATTERN.find(message)?.value ?: return
                // "OTP 482913 valid" gives "482913"; in "1234567 or 654321" the seven-digit run is
                // skipped and "654321" is taken.
                otpListener?.onOTPReceived(otp)
            }
            CommonStatusCodes.TIMEOUT -> {
                otpListener?.onOTPTimeOut()
            }
        }
    }

    interface OTPReceiveListener {
        fun onOTPReceived(otp: String)
        fun onOTPTimeOut()
    }

    companion object {
        /**
         * Six digits not joined to other digits, so a longer number is not cut into a code.
         */
        private val OTP_PATTERN = Regex("(?<!\\d)\\d{6}(?!\\d)")
    }
}
