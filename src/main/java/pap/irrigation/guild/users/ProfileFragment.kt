/*
 * Shows and edits a user's name and village. It loads the saved profile from a remote service when
 * the screen starts and sends edits back as a JSON body. onCreate builds the request headers and
 * the request object before the view exists. onActivityCreated then wires the toolbar and submit
 * button and starts the fetch. Both calls run on a new thread and report to the main thread
 * through RxJava observers that share one subscription field, and a failure of either raises a
 * snackbar whose action repeats the failed call.
 */
package pap.irrigation.guild.users

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.util.HashMap

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Profile
import pap.irrigation.guild.tools.Checkers
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfileFragment : Fragment() {

    var mySharedPreferences: MySharedPreferences? = null
    var toast: Toast? = null
    var defaultObject: DefaultObject? = null
    var snack: Snackbar? = null
    /**
     * Holds only the latest call, because each fetch or save overwrites it, so onDestroyView can
     * cancel only the most recent request.
     */
    private var subscription: Subscription? = null
    /**
     * Filled once in onCreate by loadHeaders, so a token stored later is not used until the
     * fragment is created again.
     */
    var headers = HashMap<String, String>()
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Set in onCreateOptionsMenu and null until then, so the safe calls on it do nothing if a
     * response arrives before the menu exists.
     */
    var options_menu: Menu? = null
    var listener: Listener? = null

    /**
     * onSaved has an empty default body, so implementers need not override it, and it is called
     * only after a successful save.
     */
    interface Listener {
        fun onSaved() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before loadHeaders runs, because that method reads the token from these
        // preferences.
        mySharedPreferences = MySharedPreferences.getInstance(activity as Context)
        defaultObject = DefaultObject(activity as Context)
        loadHeaders()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "சுய விபரம்"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object:
            View.OnClickListener{
            override fun onClick(view: View) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener(object:
            View.OnClickListener{
            override fun onClick(view: View) {
                saveProfile()
            }

        })
        // Started last, after the toolbar and button are wired, because the response handlers look
        // up views and menu items.
        getProfile()
    }

    fun loadHeaders() {
        headers["Authorization"] = "Bearer " + mySharedPreferences?.getString("api_token", "")
        headers["Accept"] = "application/json"
    }

    fun getProfile() {
        // The !! throws if defaultObject is null, so this must only run after onCreate has set it.
        subscription = createService.getProfile(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    // Passing 0 makes the snackbar action repeat getProfile.
                    retry(0)
                }

                override fun onNext(response: DefaultResponse) {
                    // Either result or profile may be null, and a null profile is treated as a
                    // user with no saved profile yet.
                    val profile: Profile? =response.result?.profile
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    requireView().findViewById<LinearLayout>(R.id.main_layout).visibility = View.VISIBLE
                    options_menu?.findItem(R.id.edit_profile)?.isVisible = true
                    requireView().findViewById<EditText>(R.id.name).setText(profile?.name)
                    requireView().findViewById<EditText>(R.id.village).setText(profile?.village)
                    // With no profile, the edit action is triggered in code so the form opens
                    // ready for input, but only if options_menu is already set.
                    if (profile==null) {
                        options_menu?.performIdentifierAction(R.id.edit_profile, 0)
                    } else {
                        // Called only when a profile came back, and again in saveProfile after a
                        // successful save.
                        Checkers.hasProfileDone(mySharedPreferences)
                    }
                }
            })
    }

    fun saveProfile() {

        // Inputs and the button are locked while the request runs, so the values cannot change and
        // the form cannot be submitted twice.
        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
        requireView().findViewById<EditText>(R.id.name).isEnabled = false
        requireView().findViewById<EditText>(R.id.village).isEnabled = false
        val name: String = requireView().findViewById<EditText>(R.id.name).text.toString()
        val village: String = requireView().findViewById<EditText>(R.id.village).text.toString()
        val jsonObject = JSONObject()
        jsonObject.put("name", name)
        jsonObject.put("village", village)
        // The body is stored on the shared request object, which getProfile also passes to the
        // service.
        defaultObject?.body = jsonObject.toString()
        subscription = createService.saveProfile(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    // Passing 1 makes the action call saveProfile again, which re-reads whatever
                    // is in the fields at that moment.
                    retry(1)
                    // The fields and the submit button are enabled again after a failed save, so
                    // the user can correct the values and resend them.
                    requireView().findViewById<TextView>(R.id.submit_button).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                    requireView().findViewById<EditText>(R.id.name).isEnabled = true
                    requireView().findViewById<EditText>(R.id.village).isEnabled = true
                    requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                }

                override fun onNext(response: DefaultResponse) {
                    requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                    // The fields stay disabled from the start of the save, and showing the edit
                    // item is the only way to unlock them again.
                    requireView().findViewById<TextView>(R.id.submit_button).visibility = View.GONE
                    options_menu?.findItem(R.id.edit_profile)?.isVisible = true
                    toast = Toast.makeText(
                        activity as Context,
                        "சேமிக்கப்பட்டது!",
                        Toast.LENGTH_SHORT
                    )
                    toast?.show()
                    Checkers.hasProfileDone(mySharedPreferences)
                    // The host is told only on success, and nothing is called if no listener was
                    // set.
                    listener?.onSaved()
                }
            })

    }

    /**
     * A type of 0 repeats the fetch and 1 repeats the save, while any other value makes the action
     * only dismiss the snackbar. LENGTH_INDEFINITE keeps the snackbar visible until the action is
     * used or it is dismissed.
     */
    fun retry(type: Int) {
        snack = Snackbar
            .make(
                requireView().findViewById<RelativeLayout>(R.id.profile_parent),
                "தடங்கல் ஏற்பட்டுவிட்டது!",
                Snackbar.LENGTH_INDEFINITE
            )
            .setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Dismissed before the retry so that a new failure can show its own snackbar.
                    snack?.dismiss()
                    when (type) {
                        0 -> {
                            getProfile()
                        }
                        1 -> {
                            saveProfile()
                        }
                    }

                }
            })

        snack?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu reference is kept so that the network callbacks can show or hide the edit item
        // later.
        options_menu = menu
        inflater.inflate(R.menu.menu_profile, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.edit_profile -> {
                requireView().findViewById<EditText>(R.id.name).isEnabled = true
                requireView().findViewById<EditText>(R.id.village).isEnabled = true
                item.isVisible = false
                requireView().findViewById<EditText>(R.id.name).requestFocus()
                // The !! throws if the fragment is no longer attached to an activity.
                Utility.showKeyboard(activity!!, requireView().findViewById<EditText>(R.id.name))
                options_menu?.findItem(R.id.edit_profile)?.isVisible = false
                // Showing and enabling submit here is what lets saveProfile be triggered after an
                // edit.
                requireView().findViewById<TextView>(R.id.submit_button).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
            }
            android.R.id.home -> {
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        return super.onOptionsItemSelected(item)

    }

    override fun onDestroyView() {
        // The snackbar and subscription are cleared before the view goes away. Otherwise a late
        // callback or retry would call requireView on a destroyed view, which throws
        // IllegalStateException.
        snack?.dismiss()
        subscription?.unsubscribe()
        Utility.hideKeyBoard(activity!!)
        super.onDestroyView()
    }

    companion object {
        /**
         * The listener is set as a plain field rather than through arguments. If the system
         * recreates the fragment with its no-argument constructor, listener is null and onSaved is
         * skipped.
         */
        fun newInstance(_listener: Listener): Fragment = ProfileFragment().apply { listener = _listener }
    }
}
