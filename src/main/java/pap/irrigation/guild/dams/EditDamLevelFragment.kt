/*
 * Edits one stored dam level reading. The Dam and CurrentLevel passed through newInstance prefill
 * a form, and save sends the edited values as JSON through updateDamLevel. The toolbar delete item
 * sends the record id through deleteDamLevel after a confirming second tap. Both calls run on a
 * new thread, report back on the main thread, and share the auth headers and DefaultObject built
 * in onCreate. They are held in one CompositeSubscription that onDestroyView clears. A failure
 * offers a snackbar retry that repeats the same call, and success pops the back stack.
 */
package pap.irrigation.guild.dams

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.CurrentLevel
import pap.irrigation.guild.pojo.Dam
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class EditDamLevelFragment : Fragment() {
    /**
     * Holds every save and delete call still running, so all of them can be unsubscribed together
     * when the view is destroyed.
     */
    private val subscriptions = CompositeSubscription()
    var snack: Snackbar? = null
    var toast: Toast? = null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Filled once by loadHeaders in onCreate and passed to both the update and the delete call.
     */
    var headers: HashMap<String, String> = HashMap()
    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Set only through newInstance and cleared in onDetach. A fragment the system recreates on its
     * own has no listener, so its onFinish calls do nothing.
     */
    private var listener: Listener? = null
    /**
     * Shared request object: save writes its body and delete writes its id. It is created in
     * onCreate and forced non-null at each call.
     */
    var defaultObject: DefaultObject? = null
    private var dam: Dam? = null
    private var currentLevel: CurrentLevel? = null
    /**
     * Non-null only while the delete confirmation prompt is pending; its presence is what turns
     * the next delete tap into a real delete.
     */
    private var prompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Kept from onCreateOptionsMenu so that delete can hide and show the delete item later.
     */
    private var options_menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance; a missing bundle leaves both dam and currentLevel null.
        val args = arguments
        if (args != null) {
            dam = args.getParcelable("dam")
            currentLevel = args.getParcelable("currentLevel")
        }
        mySharedPreferences = MySharedPreferences.getInstance(activity!!)
        defaultObject = DefaultObject(activity)
        setHasOptionsMenu(true)
        // Must run after mySharedPreferences is set above, since the token is read from it.
        loadHeaders()
    }

    fun loadHeaders() {
        // Both keys are overwritten on each call, so calling this again after the token changes
        // refreshes the map in place.
        val token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer " + token
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_dam_level, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dam == null)
            activity?.supportFragmentManager?.popBackStack()
        // The title comes from the passed dam and the subtitle from the reading's updated_at.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = dam?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = currentLevel?.updated_at
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.supportFragmentManager?.popBackStack()
            }
        })
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                save()
            }
        })
        requireView().findViewById<TextView>(R.id.date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDatePicker()
            }
        })
        // The form is prefilled with the existing reading, so save sends any untouched fields back
        // as they were.
        requireView().findViewById<TextView>(R.id.date).setText(currentLevel?.date)
        requireView().findViewById<EditText>(R.id.inflow).setText(currentLevel?.inflow)
        requireView().findViewById<EditText>(R.id.outflow).setText(currentLevel?.outflow)
        requireView().findViewById<EditText>(R.id.level_ft).setText(currentLevel?.level_ft)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
    }

    /**
     * Validates the form, builds the update body and sends it. The submit button stays disabled
     * while the call runs, so a second tap cannot start a duplicate request.
     */
    private fun save() {
        Utility.hideKeyBoard(activity!!)
        val dam_id = dam?.id
        val inflow = requireView().findViewById<EditText>(R.id.inflow).text.trim()
        val outflow = requireView().findViewById<EditText>(R.id.outflow).text.trim()
        val level_ft = requireView().findViewById<EditText>(R.id.level_ft).text.trim()

        // dam_id is checked for null or blank along with the three number fields; the date is not
        // checked. For example, inflow 120, outflow 80 and an empty level_ft stop here with a
        // toast and no request.
        if (dam_id.isNullOrBlank() || inflow.isBlank() || outflow.isBlank() || level_ft.isBlank()) {
            toast = Toast.makeText(activity, "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT)
            toast?.show()
            return
        }
        var jsonObj = JSONObject()
        // The date is sent as the view shows it: either the stored value or the day/month/year
        // text written by the picker.
        jsonObj.put("date", requireView().findViewById<TextView>(R.id.date).text)
        // The reading's id is sent alongside dam_id, so the body names both the record and its
        // dam.
        jsonObj.put("id", currentLevel?.id)
        jsonObj.put("dam_id", dam_id)
        jsonObj.put("inflow", inflow)
        jsonObj.put("outflow", outflow)
        jsonObj.put("level_ft", level_ft)
        // The body is stored as a string on the shared DefaultObject rather than passed to the
        // call separately.
        defaultObject?.body = jsonObj.toString()
        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
        // subscribeOn moves the network work off the main thread, and observeOn brings the
        // callbacks back to it, which they need because they touch views.
        subscriptions.add(createService.updateDamLevel(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<DefaultResponse> {
            override fun onError(e: Throwable) {
                // On failure the progress bar is hidden and the submit button enabled again; the
                // snackbar's retry action also calls save() again.
                requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                retry(1)
            }
            override fun onCompleted() {}
            override fun onNext(response: DefaultResponse) {
                requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                // The listener is notified as soon as any response arrives, whether or not it
                // carries an error.
                listener?.onFinish()
                requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                // A non-null error keeps the form open and shows the response message; only a
                // response without an error closes the screen.
                if (response.error != null) {
                    toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                    toast?.show()
                } else {
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }))
    }

    /**
     * Deletes the current reading by its id. The delete item is hidden while the call runs so it
     * cannot be pressed again.
     */
    private fun delete() {
        Utility.hideKeyBoard(activity!!)
        // Only the id is needed for delete, and it is taken from the reading passed in.
        defaultObject?.id = currentLevel?.id
        options_menu?.findItem(R.id.delete)?.isVisible = false
        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.VISIBLE
        subscriptions.add(createService.deleteDamLevel(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<DefaultResponse> {
            override fun onError(e: Throwable) {
                // Retry type 2 makes the snackbar action call delete again.
                retry(2)
                requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
            }
            override fun onCompleted() {}
            override fun onNext(response: DefaultResponse) {
                requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                options_menu?.findItem(R.id.delete)?.isVisible = true
                if (response.error != null) {
                    options_menu?.findItem(R.id.delete)?.isVisible = true
                    toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                    toast?.show()
                } else {
                    // Unlike save, the listener is notified here only after a successful delete.
                    listener?.onFinish()
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.delete, menu)
        // A rebuilt menu gets the item visible again, and the menu reference is kept so delete can
        // toggle the item.
        menu.findItem(R.id.delete).isVisible = true
        options_menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> {
                // First tap: build and show a red confirmation prompt over the delete item.
                if (prompt == null) {
                    var prompt_focal = MyPromptFocal()
                    prompt_focal.colour = Color.RED
                    prompt = MaterialTapTargetPrompt.Builder(activity!!)
                            .setTarget(R.id.delete)
                            .setPromptFocal(prompt_focal)
                            .setPrimaryText("இந்த தகவலை நீக்கவும்?")
                            .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                            .setPromptStateChangeListener(object : MaterialTapTargetPrompt.PromptStateChangeListener {
                                override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                                    // STATE_DISMISSED is treated as the prompt having gone away
                                    // without a confirming tap. Clearing the builder makes the
                                    // next delete tap show the prompt again instead of deleting.
                                    if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                        // Reset so the next tap shows the prompt again
                                        this@EditDamLevelFragment.prompt = null
                                    }
                                }
                            })
                    prompt?.show()
                } else {
                    // Second tap while the prompt is still up: delete, close the prompt and clear
                    // it, so a later tap starts over with a new prompt.
                    delete()
                    prompt?.setAutoFinish(true)
                    prompt = null
                }
            }
        }
        // The tap is always passed on to the base class, which decides the returned flag.
        return super.onOptionsItemSelected(item)
    }

    fun showDatePicker() {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        // The picker opens on today's date, not the date already in the form.
        val day = c.get(Calendar.DAY_OF_MONTH)
        val month = c.get(Calendar.MONTH)
        val year = c.get(Calendar.YEAR)

        // Create a new instance of DatePickerDialog and show it
        var datepickerdialog = DatePickerDialog(activity!!, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(p0: DatePicker?, year: Int, month: Int, day: Int) {
                // DatePicker months start at 0, so month+1 is written. For example, day 5, month
                // index 2 and year y become 5/3/y, with no zero padding.
                requireView().findViewById<TextView>(R.id.date).setText(""+day+"/"+(month+1)+"/"+year)
            }
        }, year, month, day)
        datepickerdialog.show()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the detached fragment keeps no reference to the listener it was given.
        listener = null
    }

    override fun onDestroyView() {
        // Unsubscribing every call still running (a save as well as a delete) stops callbacks that
        // would call requireView() after the view is gone. The snackbar is dismissed so its retry
        // cannot fire later.
        subscriptions.clear()
        snack?.dismiss()
        super.onDestroyView()
    }

    /**
     * type selects what the action repeats: 1 for save, 2 for delete. Any other value gives a
     * snackbar whose action only dismisses it.
     */
    fun retry(type: Int) {
        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or onDestroyView
        // dismisses it.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
        snack?.setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
            override fun onClick(v: View?) {
                snack?.dismiss()
                when (type) {
                    1 -> save()
                    2 -> delete()
                }
            }
        })
        snack?.show()
    }

    interface Listener {
        /**
         * onFinish has an empty default body, so implementers may override it or leave it out.
         */
        fun onFinish() {}
    }

    companion object {
        /**
         * This is the only place the listener is set. The Parcelable arguments survive fragment
         * recreation, but the listener does not.
         */
        fun newInstance(dam: Dam, currentLevel: CurrentLevel, _listener: Listener): EditDamLevelFragment {
            var myFragment = EditDamLevelFragment()
            var args = Bundle()
            args.putParcelable("dam", dam)
            args.putParcelable("currentLevel", currentLevel)
            myFragment.arguments = args
            myFragment.listener = _listener
            return myFragment
        }
    }
}
