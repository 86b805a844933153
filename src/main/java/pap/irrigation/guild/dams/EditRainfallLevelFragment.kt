/*
 * Shows a form for editing one rainfall reading of a dam, and sends either an update or a delete
 * for it to the server. The dam and the reading arrive as parcelable arguments, read in onCreate
 * along with the stored token that loadHeaders turns into request headers. onActivityCreated then
 * fills the toolbar, date and level fields from them. save and delete call CreateService on a new
 * thread, receive results on the main thread and hold their subscriptions in one
 * CompositeSubscription; on success they call the listener's onFinish and pop the back stack.
 * Deleting takes two taps on the menu item, the first showing a tap-target prompt, and a failed
 * call offers a Snackbar that repeats it through retry.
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

class EditRainfallLevelFragment : Fragment() {
    /**
     * Set only by newInstance and not kept in the arguments, so onFinish calls are skipped
     * whenever this stays null.
     */
    private var listener: Listener? = null

    private var dam: Dam? = null
    private var currentLevel: CurrentLevel? = null

    /**
     * Filled once by loadHeaders in onCreate and passed unchanged to both the update and the
     * delete call.
     */
    var headers: HashMap<String, String> = HashMap()

    private var options_menu: Menu? = null

    var mySharedPreferences: MySharedPreferences? = null

    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * One request holder shared by both calls: save writes its body and delete writes its id
     * before passing it on.
     */
    var defaultObject: DefaultObject? = null

    /**
     * Holds every running save or delete call so that onDestroyView can cancel them together.
     */
    private val subscriptions = CompositeSubscription()

    var toast: Toast? = null
    /**
     * Kept so that onDestroyView and the Snackbar's own action can dismiss the retry bar currently
     * shown.
     */
    var snack: Snackbar? = null

    /**
     * Non-null while the delete confirmation is pending, which makes the next tap on the delete
     * item actually delete.
     */
    private var prompt: MaterialTapTargetPrompt.Builder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            dam = bundle.getParcelable("dam")
            currentLevel = bundle.getParcelable("currentLevel")
        }

        // Needs an attached activity, because the !! throws otherwise.
        mySharedPreferences = MySharedPreferences.getInstance(activity!!)

        defaultObject = DefaultObject(activity)

        setHasOptionsMenu(true)
        loadHeaders()
    }

    fun loadHeaders() {
        // If no token is stored, the given default is used, so the Authorization header is set in
        // every case.
        val token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_rainfall_level, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // popBackStack only queues the removal, so the lines below still run with a null dam.
        if (dam == null) {
            activity?.supportFragmentManager?.popBackStack()
        }

        // The title is the dam name followed by a fixed suffix, and the subtitle is the reading's
        // last update time.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = StringBuilder().append(dam?.name).append(" மழையளவு").toString()
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = currentLevel?.updated_at
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener { save() }
        requireView().findViewById<TextView>(R.id.date).setOnClickListener { showDatePicker() }

        // Prefills the form from the existing reading; both fields stay empty when no reading was
        // passed.
        requireView().findViewById<TextView>(R.id.date).text = currentLevel?.date
        requireView().findViewById<EditText>(R.id.rainfall_level).setText(currentLevel?.rainfall_level)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))

    }

    /**
     * Checks the form, builds the JSON body and keeps the submit button disabled until a response
     * or an error arrives.
     */
    private fun save() {
        Utility.hideKeyBoard(activity!!)
        val id = dam?.id
        // Trimming makes input of only spaces count as blank, so it is rejected along with an
        // empty field.
        val rainfall_level = requireView().findViewById<EditText>(R.id.rainfall_level).text.trim()
        if (id.isNullOrBlank() || rainfall_level.isBlank()) {
            toast = Toast.makeText(activity, "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்", Toast.LENGTH_SHORT)
            toast?.show()
            return
        }
        val jsonParams = JSONObject()
        // The date is sent exactly as the field shows it: the prefilled value or the
        // day/month/year text from the picker.
        jsonParams.put("date", requireView().findViewById<TextView>(R.id.date).text)
        // When currentLevel is null, JSONObject.put with a null value removes the key, so no id is
        // sent.
        jsonParams.put("id", currentLevel?.id)
        jsonParams.put("rainfall_place_id", id)
        jsonParams.put("rainfall_level", rainfall_level)
        defaultObject?.body = jsonParams.toString()
        // Disabling the button keeps a second tap from sending a duplicate update while this one
        // is in flight.
        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false;
        requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE
        // Work runs on a new thread, and results come back on the main thread so the callbacks can
        // touch views.
        subscriptions.add(createService.updateRainfallLevel(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    // Type 1 makes the retry Snackbar's action call save() again. The progress bar
                    // is hidden and the submit button enabled, so the form can be sent again too.
                    requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                    retry(1)
                }

                // onFinish is called before the error check, so the listener hears about both
                // outcomes; only a null error closes the screen.
                override fun onNext(response: DefaultResponse) {
                    requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                    listener?.onFinish()
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true;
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
     * Sends the current reading's id for deletion, with the toolbar progress shown in place of the
     * delete item.
     */
    private fun delete() {

        Utility.hideKeyBoard(activity!!)

        defaultObject?.id = currentLevel?.id
        // Hiding the item keeps it from being tapped again while the request runs.
        options_menu?.findItem(R.id.delete)?.isVisible = false
        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.VISIBLE

        subscriptions.add(createService.deleteRainfallLevel(
            headers,
            defaultObject!!

        ).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {

                }

                // The retry action calls delete again, which hides the item and shows the toolbar
                // progress once more.
                override fun onError(e: Throwable) {
                    retry(2)
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                }

                // The item is shown again in both outcomes; an error keeps the screen open, while
                // success notifies the listener and closes it.
                override fun onNext(response: DefaultResponse) {
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                    options_menu?.findItem(R.id.delete)?.isVisible = true
                    if (response.error != null) {
                        options_menu?.findItem(R.id.delete)?.isVisible = true
                        toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                        toast?.show()
                    } else {
                        toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                        toast?.show()
                        listener?.onFinish()
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            }))
    }

    /**
     * Keeps a reference to the menu so that delete and its callbacks can hide and show the delete
     * item.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.delete, menu)
        menu.findItem(R.id.delete).isVisible = true
        options_menu = menu
    }

    /**
     * First tap: prompt is null, so the builder is made and shown. Second tap while it is still
     * set: delete runs and prompt is cleared, so a third tap starts over.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            if (prompt == null) {
                val focal = MyPromptFocal()
                focal.setColour(Color.RED)
                // The prompt is aimed at the delete item's view and uses a red focal.
                prompt = MaterialTapTargetPrompt.Builder(activity!!)
                    .setTarget(R.id.delete)
                    .setPromptFocal(focal)
                    .setPrimaryText("இந்த தகவலை நீக்கவும்?")
                    .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                    .setPromptStateChangeListener(object : MaterialTapTargetPrompt.PromptStateChangeListener {
                        override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                            // Only STATE_DISMISSED clears the stored builder, so the next delete tap
                            // shows the prompt again instead of deleting; any other state keeps the
                            // builder and a second tap runs delete().
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                this@EditRainfallLevelFragment.prompt = null
                            }
                        }
                    })
                prompt?.show()
            } else {
                delete()
                prompt?.setAutoFinish(true)
                prompt = null
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun showDatePicker() {
        // The picker opens on today's date taken from the device calendar.
        val c = Calendar.getInstance()
        val day = c.get(Calendar.DAY_OF_MONTH)
        val month = c.get(Calendar.MONTH)
        val year = c.get(Calendar.YEAR)
        // The listener's year, month and day shadow the outer values. The month is zero-based, so
        // index 2 becomes 3, and numbers have no padding, as in 5/3/year.
        val pickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view, year, month, day ->
            requireView().findViewById<TextView>(R.id.date).text = "$day/${month + 1}/$year"
        }, year, month, day)
        pickerDialog.show()
    }

    /** release the listener reference on detach **/
    override fun onDetach() {
        super.onDetach()
        // Dropping the listener means no onFinish call can reach the host after detach.
        listener = null
    }

    override fun onDestroyView() {
        // Unsubscribing every call still running (a save as well as a delete) stops a late response
        // from reaching onNext or onError. Those callbacks call requireView(), which throws once
        // the view is gone.
        subscriptions.clear()
        // Dismissing the bar keeps its action from calling save or delete after the view is gone.
        snack?.dismiss()
        super.onDestroyView()
    }

    /**  handle retries  **/
    fun retry(type: Int) {
        // The bar stays up until its action is tapped or it is dismissed. Each call replaces
        // snack, and any type other than 1 or 2 only closes the bar.
        snack = Snackbar.make(requireView().findViewById<LinearLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
            .setAction("மீண்டும் முயற்சிக்கவும்") {
                snack?.dismiss()
                when (type) {
                    1 -> save()
                    2 -> delete()
                }
            }
        snack?.show()
    }

    interface Listener {
        /**
         * The empty default body lets a host implement the interface without overriding onFinish.
         */
        fun onFinish() {}
    }

    companion object {
        /**
         * The dam and the reading go into the arguments under the keys that onCreate reads back,
         * while the listener is set directly on the instance.
         */
        fun newInstance(
            dam: Dam,
            currentLevel: CurrentLevel,
            _listener: Listener
        ): EditRainfallLevelFragment {
            val fragment = EditRainfallLevelFragment()
            val args = Bundle()
            args.putParcelable("dam", dam)
            args.putParcelable("currentLevel", currentLevel)
            fragment.arguments = args
            fragment.listener = _listener
            return fragment
        }
    }

}
