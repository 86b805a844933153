/*
 * Edits which permission roles one association member holds for one drain, and can also remove
 * that member. newInstance stores the drain and member as arguments and keeps the listener.
 * onCreate reads them back and builds the auth headers, and onViewCreated turns on a switch for
 * each recognised role the member already has. save and delete both fill the shared defaultObject
 * and post it through createService. On success they call listener.onFinish and pop the back
 * stack; on a network error they show a snackbar whose retry action reruns the same call.
 */
package pap.irrigation.guild.managePapAdministrators

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Expects both ARG_DRAIN and ARG_MEMBER in its arguments; without them drain and member stay null,
 * and the ids sent to the server are null.
 */
class EditPapAdministratorFragment : Fragment() {
    var mySharedPreferences: MySharedPreferences? = null
    var options_menu: Menu? = null
    var drain: Drain? = null
    var member: AssociationMember? = null
    var prompt: MaterialTapTargetPrompt.Builder? = null
    var snack: Snackbar? = null
    var toast: Toast? = null
    /**
     * Set only in newInstance and not from arguments, so a fragment created any other way has no
     * listener, and the ?. calls to onFinish are skipped.
     */
    var listener: Listener? = null

    var adapter: PapAdministratorsAdapter? = null
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    // Every save and delete request is kept, so a save still running when a delete pops the
    // screen is cancelled with it in onDestroyView.
    private val subscriptions = CompositeSubscription()
    /**
     * Request body shared by save and delete; it is built once in onCreate and its fields are
     * overwritten before each request.
     */
    var defaultObject: DefaultObject? = null
    var headers = HashMap<String, String>()
    var items = ArrayList<AssociationMember>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            drain = it.getParcelable(ARG_DRAIN)
            member = it.getParcelable(ARG_MEMBER)
        }
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // Must run after mySharedPreferences is assigned; otherwise the ?. call yields null and
        // the header reads "Bearer null". A stored token abc gives "Bearer abc".
        loadHeaders()
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called, and the
        // delete action never appears.
        setHasOptionsMenu(true)
    }

    fun loadHeaders() {
        val api_token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $api_token"
        headers["Accept"] = "application/json"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_pap_administrator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = PapAdministratorsAdapter(activity!!, R.layout.fragment_drain, items)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = member?.profile_info?.name
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = drain?.name
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_back_white)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
        // A null member or an empty role list leaves every switch in its layout state. Role names
        // that match no branch are ignored, and a repeated role just sets the same switch again.
        if (member != null && member!!.roles != null && !member!!.roles!!.isEmpty()) {
            for (role in member!!.roles!!) {
                when (role.role_info?.role) {
                    "send_news_notification" -> requireView().findViewById<Switch>(R.id.send_news_notification).isChecked =
                        true
                    "send_news_all_notification" -> requireView().findViewById<Switch>(R.id.send_news_all_notification).isChecked =
                        true
                    "send_dams_notification" -> requireView().findViewById<Switch>(R.id.send_dams_notification).isChecked =
                        true
                    "association_administrators" -> requireView().findViewById<Switch>(R.id.association_administrators).isChecked =
                        true
                    "view_users" -> requireView().findViewById<Switch>(R.id.view_users).isChecked =
                        true
                    "post_news" -> requireView().findViewById<Switch>(R.id.post_news).isChecked =
                        true
                    "post_news_all" -> requireView().findViewById<Switch>(R.id.post_news_all).isChecked =
                        true
                    "manage_dams_levels" -> requireView().findViewById<Switch>(R.id.manage_dams_levels).isChecked =
                        true
                }
            }
        }

        requireView().findViewById<TextView>(R.id.submit_button)
            .setOnClickListener { save() }
    }

    /**
     * Builds the role list from the switches and sends it as the member's complete set. The order
     * follows ConstantStrings.permissionList, not the order of the switches on screen. For
     * example, with view_users and post_news on and listed in that order, roles becomes
     * ["view_users","post_news"]; with nothing on it becomes [].
     */
    fun save() {
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.save_progress))
        // Disabling the button until a callback re-enables it stops a second tap from sending a
        // second update while one is running.
        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
        var list = ArrayList<String>()
        for (permission_key in ConstantStrings.permissionList()) {
            when (permission_key) {
                "send_news_notification" -> if (requireView().findViewById<Switch>(R.id.send_news_notification).isChecked) list.add(
                    "send_news_notification"
                )
                "send_news_all_notification" -> if (requireView().findViewById<Switch>(R.id.send_news_all_notification).isChecked) list.add(
                    "send_news_all_notification"
                )
                "send_dams_notification" -> if (requireView().findViewById<Switch>(R.id.send_dams_notification).isChecked) list.add(
                    "send_dams_notification"
                )
                "association_administrators" -> if (requireView().findViewById<Switch>(R.id.association_administrators).isChecked) list.add(
                    "association_administrators"
                )
                "view_users" -> if (requireView().findViewById<Switch>(R.id.view_users).isChecked) list.add(
                    "view_users"
                )
                "post_news" -> if (requireView().findViewById<Switch>(R.id.post_news).isChecked) list.add(
                    "post_news"
                )
                "post_news_all" -> if (requireView().findViewById<Switch>(R.id.post_news_all).isChecked) list.add(
                    "post_news_all"
                )
                "manage_dams_levels" -> if (requireView().findViewById<Switch>(R.id.manage_dams_levels).isChecked) list.add(
                    "manage_dams_levels"
                )
            }
        }
        // Roles are sent as one JSON string inside the body, not as a list field.
        defaultObject?.roles = Gson().toJson(list)
        defaultObject?.drain_id = drain?.id
        defaultObject?.user_id = member?.user_id
        // The request runs on a new thread, but results are delivered on the main thread, because
        // every callback below touches views.
        subscriptions.add(createService.updatePapAdministrator(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    // Code 0 makes the snackbar's retry action call save again.
                    retry(0)
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                }

                override fun onNext(response: DefaultResponse) {
                    Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
                    requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                    // A server-reported error keeps the screen open with the button enabled, so
                    // the user can change switches and submit again.
                    if (response.error != null) {
                        options_menu?.findItem(R.id.delete)?.isVisible = true
                        toast = Toast.makeText(
                            activity,
                            response.error,
                            Toast.LENGTH_SHORT
                        )
                        toast?.show()
                    } else {
                        if (response.message != null) {
                            toast = Toast.makeText(
                                activity, response.message, Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        }
                        // The caller is told before the pop, while this fragment is still
                        // attached.
                        listener?.onFinish()
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            }))
    }

    /**
     * Removes the member's administrator entry for this drain, using only drain_id and user_id.
     * The roles value set by an earlier save stays on the shared defaultObject.
     */
    private fun delete() {
        defaultObject?.drain_id = drain?.id
        defaultObject?.user_id = member?.user_id
        Log.d("testdi", Gson().toJson(defaultObject))
        // Hiding the delete item while the request runs stops a second delete from being started
        // at the same time.
        options_menu?.findItem(R.id.delete)?.isVisible = false
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.toolbar_progress))
        subscriptions.add(createService.deletePapAdministrator(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    // Code 1 makes the snackbar's retry action call delete again.
                    retry(1)
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility =
                        View.GONE
                }

                override fun onNext(response: DefaultResponse) {
                    requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility =
                        View.GONE
                    // The delete item comes back on every reply, so after a server error the user
                    // can try again.
                    options_menu?.findItem(R.id.delete)?.isVisible = true
                    if (response.error != null) {
                        options_menu?.findItem(R.id.delete)?.isVisible = true
                        toast = Toast.makeText(
                            activity, response.error, Toast.LENGTH_SHORT
                        )
                        toast?.show()
                    } else {
                        if (response.message != null) {
                            toast = Toast.makeText(
                                activity, response.message, Toast.LENGTH_SHORT
                            )
                            toast?.show()
                        }
                        listener?.onFinish()
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            }))
    }

    /**
     * Shows a persistent snackbar with a retry action. Type 0 reruns save and 1 reruns delete; any
     * other value only dismisses the bar. Each call replaces the stored snack, so onDestroyView
     * dismisses only the latest one.
     */
    fun retry(type: Int) {
        snack = Snackbar.make(
            requireView().findViewById<LinearLayout>(R.id.fragment_drain_layout),
            "தடங்கல் ஏற்பட்டுவிட்டது!",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("மீண்டும் முயற்சிக்கவும்") {
            when (type) {
                0 -> save()
                1 -> delete()
            }
            snack?.dismiss()
        }
        snack?.show()
    }

    /**
     * Runs each time the menu is prepared, so delete is shown again here. Keeping the menu lets
     * save and delete toggle the delete item from their callbacks.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.add_irrigation_info).isVisible = false
        menu.findItem(R.id.delete).isVisible = true
        options_menu = menu
    }

    /**
     * The result of super is returned, so handled items are not reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.supportFragmentManager?.popBackStack()
            // First tap shows a confirmation prompt, a second tap deletes
            R.id.delete -> if (prompt == null) {
                val promptFocal = MyPromptFocal()
                promptFocal.colour = Color.RED
                // The prompt is kept in a field; while it is non-null, the next tap on delete
                // takes the else branch and deletes.
                prompt = MaterialTapTargetPrompt.Builder(activity!!).setTarget(R.id.delete)
                    .setPromptFocal(promptFocal).setPrimaryText("இவரை நீக்கவும்?")
                    .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                    .setPromptStateChangeListener { prompt1: MaterialTapTargetPrompt, state: Int ->
                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            // Dismissing the prompt without a second tap clears it, so the next
                            // tap asks for confirmation again.
                            prompt = null
                        }
                    }
                prompt?.show()
            } else {
                delete()
                // Auto-finish is set only after delete has started, and clearing the field means a
                // later tap starts a new confirmation.
                prompt?.setAutoFinish(true)
                prompt = null
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // The indefinite snackbar would otherwise stay up, and its action would call requireView
        // on a view that no longer exists.
        snack?.dismiss()
        // Unsubscribing every request stops callbacks that call requireView(), which would throw
        // once the view is gone.
        subscriptions.clear()
        super.onDestroyView()
    }

    /**
     * Both methods have empty default bodies, so an implementer overrides only what it needs. This
     * fragment calls only onFinish.
     */
    interface Listener {
        fun onclick(item: Drain) {}
        fun onFinish() {}
    }

    companion object {
        private const val ARG_DRAIN = "drain"
        private const val ARG_MEMBER = "member"

        /**
         * The drain may be null, but the member may not; that null drain is stored and later sends
         * a null drain_id. The listener is set directly on the instance instead of being put in
         * the bundle.
         */
        fun newInstance(drain: Drain?, member: AssociationMember, listener: Listener): Fragment {
            val fragment = EditPapAdministratorFragment()
            val args = Bundle()
            args.putParcelable(ARG_DRAIN, drain)
            args.putParcelable(ARG_MEMBER, member)
            fragment.arguments = args
            fragment.listener = listener
            return fragment
        }
    }
}
