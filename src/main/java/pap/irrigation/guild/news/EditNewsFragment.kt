/*
 * Provides an edit form for an existing news item. The item comes from the fragment arguments and
 * fills the title, body, drain, image and YouTube fields, and the user can change them, pick
 * another drain, crop a new image, delete the item or send a notification about it. Save, delete
 * and notification requests each write into the shared defaultObject, send it with the shared
 * headers through CreateService on a new thread, and observe the result on the main thread inside
 * one CompositeSubscription. A network error opens a snackbar whose action reruns the same
 * operation by a type code. A successful save or delete calls the listener and pops the back
 * stack.
 */
package pap.irrigation.guild.news

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.util.HashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import pap.irrigation.guild.MainActivity
import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.pojo.MainItem
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class EditNewsFragment : Fragment() {

    /**
     * Sent with every request. loadHeaders fills it once in onCreate, so a token stored later is
     * not picked up by this instance.
     */
    var headers: HashMap<String, String> = HashMap()
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Shared request holder that save, delete and sendNotification each overwrite before sending,
     * so it carries whatever the last operation left in body and id. The !! uses in delete and
     * sendNotification rely on onCreate having created it.
     */
    var defaultObject: DefaultObject? = null
    /**
     * Kept so onDestroyView can dismiss an indefinite retry snackbar.
     */
    var snack: Snackbar? = null
    var mySharedPreferences: MySharedPreferences? = null

    /**
     * Holds only the latest toast, which is replaced on each message and cancelled in
     * onDestroyView.
     */
    var toast: Toast? = null
    var posting: Int = 0
    var listener: Listener? = null
    /**
     * Starts as the item's drain_info and is replaced by drainSelector. Its id is what save sends
     * as drain_id.
     */
    var drain: Drain? = null
    var item: MainItem? = null
    var farmer: Farmer? = null
    /**
     * Set only by a successful crop in onActivityResult. While null, save sends no image part.
     */
    var imageUri: Uri? = null
    /**
     * Non-null means the delete confirmation is showing, so the next delete tap performs the
     * deletion.
     */
    var prompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Same two-tap state as prompt, but for the send-notification icon.
     */
    private var notificationPrompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Kept so delete can hide and restore the delete menu item around its request.
     */
    var options_menu: Menu? = null
    /**
     * Collects every in-flight request so onDestroyView can release them together.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * onAdded runs after a successful save or delete. Its empty default body lets implementers
     * skip it.
     */
    interface Listener {
        fun onAdded() {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mySharedPreferences = MySharedPreferences.getInstance(this.activity)

        defaultObject = DefaultObject(this.activity)

        // Without arguments the item is null, every form field starts empty, and save fails
        // validation because the id is null.
        this.item = if (arguments != null) arguments!!.getParcelable("item") else null
        this.drain = if (this.item != null) this.item!!.drain_info else null

        // This must run after mySharedPreferences is assigned above. Otherwise the safe call
        // yields null and the header carries the text null as the token.
        loadHeaders()

        // Without this call onCreateOptionsMenu is never invoked and the delete item never
        // appears.
        setHasOptionsMenu(true)

        // Swallows the system back press while this form is shown
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

            }
        }

        // Passing this fragment as the lifecycle owner removes the callback automatically when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    /**
     * All later findViewById calls go through requireView, so they only work between this
     * inflation and onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_news, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        // The toolbar title shows the item's current title. drainSelector later replaces the
        // subtitle with the chosen drain name.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = if (this.item != null) this.item!!.title else null
        requireView().findViewById<Toolbar>(R.id.toolbar).setSubtitle("செய்தியை மாற்றம் செய்யும் படிவம்")
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        // The back arrow pops the whole back stack entry instead of finishing the activity.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { val activity = activity
            if (activity != null) {
                val fm = activity!!.supportFragmentManager
                if (fm != null)
                    fm!!.popBackStack() }

        }

        requireView().findViewById<TextView>(R.id.drainTextview).setOnClickListener { drainSelector() }

        requireView().findViewById<TextView>(R.id.imagePicker).setOnClickListener { loadImageBrowser() }


        requireView().findViewById<SimpleDraweeView>(R.id.image).setOnClickListener { loadImageBrowser() }

        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener { save() }

        requireView().findViewById<TextView>(R.id.drainTextview).text = if (drain != null) drain!!.name else null

        requireView().findViewById<EditText>(R.id.title).setText(if (this.item != null) this.item!!.title else null)

        requireView().findViewById<EditText>(R.id.content).setText(if (this.item != null) this.item!!.body else null)



        // setImageURI receives the stored image string. A null leaves the view empty.
        requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(if (item != null) item!!.image else null)

        if ((if (item != null) item!!.youtubeVideo else null) != null) {
            requireView().findViewById<EditText>(R.id.youtubeVideo).setText("https://www.youtube.com/watch?v=" + if (item != null) item!!.youtubeVideo else null)
        }

        // An existing image replaces the picker placeholder, and tapping the image still opens the
        // cropper.
        if ((if (item != null) item!!.image else null) != null) {
            Visibility.gone(requireView().findViewById(R.id.imagePicker))
            Visibility.visible(requireView().findViewById(R.id.image))
        }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))

        // First tap shows a confirmation prompt, second tap sends the notification
        requireView().findViewById<ImageView>(R.id.send_notification).setOnClickListener {

            // A null builder means this is the first tap, so only the prompt is built and shown.
            if (notificationPrompt == null) {


                val focal = MyPromptFocal()
                focal.setColour(Color.RED)

                notificationPrompt = MaterialTapTargetPrompt.Builder(activity as Activity)
                        .setTarget(requireView().findViewById(R.id.send_notification))
                        .setPromptFocal(focal)
                        .setPrimaryText("அனைவருக்கும் நோட்டிபிகேஷன் அனுப்பவும்?")
                        .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                        .setPromptStateChangeListener { _, state ->
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                // Dismissing without a second tap resets the state, so the next
                                // tap shows the prompt again instead of sending.
                                notificationPrompt = null

                            }
                        }


                notificationPrompt?.show()

            } else {
                // On the second tap the prompt is finished and cleared before the request starts.
                notificationPrompt?.setAutoFinish(true)
                notificationPrompt = null
                sendNotification()
            }


        }



        // The notification icon appears only for the item's author. Either a drain-scoped
        // permission for a drain whose id parses to a positive integer (a drain_id of 0 keeps it
        // hidden) or the global permission makes it visible.
        if (this.item?.user_id == MainActivity.user?.id) {
            if (ConstantStrings.hasPermissionByDrain("send_news_notification", item?.drain_id)) {
                if(this.item?.drain_id != null)
                    if (Integer.parseInt(this.item?.drain_id!!) > 0)
                        Visibility.visible(requireView().findViewById<ImageView>(R.id.send_notification))
            }

            if(ConstantStrings.hasGlobalPermission("send_news_all_notification")){
                Visibility.visible(requireView().findViewById<ImageView>(R.id.send_notification))
            }
        }


    }

    /**
     * The icon is hidden while the request runs so it cannot be tapped twice. onCompleted restores
     * it, but after an error it stays hidden and only the snackbar action (type 2) can resend.
     */
    fun sendNotification(){
        Visibility.visible(requireView().findViewById(R.id.save_progress))
        Visibility.gone(requireView().findViewById<ImageView>(R.id.send_notification))
        // Only the id is set here, and body keeps whatever an earlier save or delete put in it.
        defaultObject?.id = this.item?.id
        subscriptions.add(createService.sendNewsNotification(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : rx.Observer<DefaultResponse> {
            override fun onCompleted() {
                Visibility.gone(requireView().findViewById(R.id.save_progress))
                Visibility.visible(requireView().findViewById<ImageView>(R.id.send_notification))

            }

            override fun onError(e: Throwable) {
                retry(2)
                Visibility.gone(requireView().findViewById(R.id.save_progress))

            }

            override fun onNext(response: DefaultResponse) {
                if (response.error != null) {
                    toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
                    toast?.show()
                }
                if (response.message != null) {
                    toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                    toast?.show()

                }

            }
        }))
    }

    /**
     * Keys are put, not appended, so calling this again overwrites the same two entries.
     */
    fun loadHeaders() {
        val token = this.mySharedPreferences?.getString("api_token", "")
        headers.put("Authorization", "Bearer $token")
        headers.put("Accept", "application/json")
    }


    /**
     * The Uri path is read as a filesystem path and sent as a part named image. With no cropped
     * image this returns null and the request carries no image.
     */
    fun createImageFile(): MultipartBody.Part? {

        if (imageUri != null) {
            val file = File(imageUri?.path!!)
            val fileBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            return MultipartBody.Part.createFormData("image", file.name, fileBody)

        }
        return null
    }

    /**
     * Validation requires a drain id, a non-empty trimmed title and content, and an item id. The
     * YouTube field is optional. The JSON goes into defaultObject.body, and then the whole
     * defaultObject is serialized and sent with the optional image.
     */
    fun save() {

        Utility.clearFocus(requireView().findViewById<EditText>(R.id.title))
        Utility.clearFocus(requireView().findViewById<EditText>(R.id.content))

        val jsonObject = JSONObject()
        val id = if (this.item != null) this.item!!.id else null
        val drain_id = if (this.drain != null) this.drain!!.id else null
        // Trimming makes a title or content of only whitespace fail validation.
        val title = requireView().findViewById<EditText>(R.id.title).text.trim()
        val content = requireView().findViewById<EditText>(R.id.content).text.trim()
        val youtubeVideo = requireView().findViewById<EditText>(R.id.youtubeVideo).text.trim()

        if (drain_id != null && drain_id.isNotEmpty()
                && title.isNotEmpty() && content.isNotEmpty()
                && id != null && id.isNotEmpty()) {
            jsonObject.put("drain_id", drain_id)
            jsonObject.put("id", id)
            jsonObject.put("title", title)
            jsonObject.put("content", content)
            // A pasted watch URL is reduced to the id form the item stores.
            jsonObject.put("youtubeVideo", Utility.getVideoIdFromYoutubeUrl(youtubeVideo.toString()))
            defaultObject?.body = jsonObject.toString()
            Utility.hideKeyBoard(this.activity!!)
            // The submit button stays disabled until a response or error arrives, which blocks
            // duplicate updates.
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.VISIBLE

            // Gson serializes the whole defaultObject, so the form JSON travels as a string field
            // inside it, not as separate parts.
            subscriptions.add(createService.updateNews(headers, createPartFromString(Gson().toJson(defaultObject)), createImageFile()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : rx.Observer<DefaultResponse> {
                        override fun onCompleted() {

                        }

                        override fun onError(e: Throwable) {
                            // Retry type 0 maps to save() in retry().
                            retry(0)
                            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                        }

                        // listener.onAdded() fires only on success, once.
                        override fun onNext(response: DefaultResponse) {
                            // Any server reply, including one with an error, re-enables the form.
                            requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                            if (response.error != null) {
                                toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
                                toast?.show()
                            } else {
                                listener?.onAdded()
                                val activity = activity
                                if (activity != null) {
                                    val fm = activity!!.supportFragmentManager
                                    if (fm != null)
                                        fm!!.popBackStack()
                                }
                            }
                        }
                    }))
        } else {
            this.toast = Toast.makeText(activity, "படிவம் சரியாக பூர்த்தி செய்யப்படவில்லை", Toast.LENGTH_SHORT)
            if (this.toast != null) {
                this.toast!!.show()
            }
        }
    }


    /**
     * Wraps the text as a multipart form part so it can go beside the image part in one request.
     */
    fun createPartFromString(descriptionString: String): RequestBody {
        return descriptionString.toRequestBody(MultipartBody.FORM)
    }

    /**
     * Sends only the item id. The delete menu item is hidden while the request runs, and on an
     * error it stays hidden until a retry gets a response.
     */
    private fun delete() {
        val jsonObject = JSONObject()
        jsonObject.put("id", if (this.item != null) this.item!!.id else null)
        defaultObject?.body = jsonObject.toString()

        options_menu?.findItem(R.id.delete)?.setVisible(false)

        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.VISIBLE

        subscriptions.add(createService.deleteNews(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(object : rx.Observer<DefaultResponse> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        retry(1)
                        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                    }

                    override fun onNext(response: DefaultResponse) {

                        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                        // Any reply restores the delete item, so the error branch's second call
                        // has no further effect.
                        options_menu?.findItem(R.id.delete)?.setVisible(true)
                        if (response.error != null) {
                            options_menu?.findItem(R.id.delete)?.setVisible(true)
                            toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
                            toast?.show()
                        } else {
                            if (response.message != null) {
                                toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                                toast?.show()
                            }
                            // Deletion reuses onAdded, so the listener cannot tell a delete from a
                            // save.
                            listener?.onAdded()
                            val activity = activity
                            if (activity != null) {
                                val fm = activity!!.supportFragmentManager
                                if (fm != null)
                                    fm!!.popBackStack()
                            }
                        }
                    }
                }))
    }

    /**
     * Shows an indefinite snackbar anchored to the parent layout. Its action dismisses the
     * snackbar and reruns the operation matching the code, and any other code does nothing. Each
     * call replaces the stored snackbar reference.
     */
    fun retry(type: Int) {
        snack = Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
                .setAction("மீண்டும் முயற்சிக்கவும்") {
                    snack?.dismiss()
                    when (type) {
                        0//save
                        -> save()
                        1//delete
                        -> delete()
                        2//send notification
                        -> sendNotification()
                    }
                }
        snack?.show()
    }

    /**
     * DrainFragment is added over R.id.container rather than replacing it, so this form and its
     * entered text stay in place underneath. The callback updates the drain used by save along
     * with the visible drain name and subtitle.
     */
    fun drainSelector() {
        val fragmentManager = this.activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        transaction?.add(R.id.container, DrainFragment.newInstance(type = "news", listener = object: DrainFragment.Listener{
            override fun onclick(_drain: Drain) {
                drain = _drain
                requireView().findViewById<TextView>(R.id.drainTextview).text = _drain.name
                requireView().findViewById<Toolbar>(R.id.toolbar)
                        .setSubtitle(_drain.name)

            }
        }))
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    fun loadImageBrowser() {
        // When permission is not yet granted, the request result returns through
        // onRequestPermissionsResult with code 2, which calls this method again once storage is
        // granted.
        if (ConstantStrings.isWriteStoragePermissionGranted(activity!!, this)) {

            // The crop is fixed at 4:3 with guidelines. Starting it with this fragment routes the
            // result to this fragment's onActivityResult.
            CropImage.activity()
                    .setAspectRatio(4, 3)
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(activity!!, this)
        }
    }

    /**
     * Edit is hidden because the form already edits the item. Delete is only forced visible for
     * the author, and otherwise keeps the menu resource's setting.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_view_edit_irrigation_info, menu)
        menu.findItem(R.id.edit).setVisible(false)
        if (this.item?.user_id == MainActivity.user?.id) {
            menu.findItem(R.id.delete).setVisible(true)
        }

        options_menu = menu
        super.onCreateOptionsMenu(menu, inflater)

    }

    /**
     * Delete uses the same two-tap confirmation as the notification icon.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.delete
            -> {
                // First tap shows a confirmation prompt, second tap deletes
                if (prompt == null) {
                    val focal = MyPromptFocal()
                    focal.setColour(Color.RED)

                    prompt = MaterialTapTargetPrompt.Builder(activity as Activity)
                            .setTarget(R.id.delete)
                            .setPrimaryText("இந்த செய்தியை நீக்கவும்?")
                            .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                            .setPromptFocal(focal)
                            .setPromptStateChangeListener { _, state ->
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                    prompt = null

                                }
                            }
                    prompt?.show()

                } else {
                    // delete runs before the prompt is cleared. A dismissal that arrives
                    // afterwards only sets the builder to null again.
                    delete()
                    prompt?.setAutoFinish(true)
                    prompt = null
                }
            }
            // The toolbar home item pops the back stack, the same as the navigation icon.
            android.R.id.home -> {
                val activity = activity
                if (activity != null) {
                    val fm = activity!!.supportFragmentManager
                    if (fm != null)
                        fm!!.popBackStack()

                }

            }
        }

        // Handled items also return super's result rather than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unsubscribing here stops callbacks that call requireView() from running after the view is
     * gone. Every request still in flight (save, delete, notification) is held and released.
     */
    override fun onDestroyView() {
        // Dismissing stops a retry action from calling requireView after the view is gone.
        if (snack != null)
            snack?.dismiss()

        if (toast != null)
            toast?.cancel()

        // clear is used rather than unsubscribe, so the CompositeSubscription stays usable if the
        // view is recreated. After unsubscribe, later adds would be unsubscribed immediately.
        subscriptions.clear()

        super.onDestroyView()
    }

    /**
     * Other request codes are ignored, and a denial leaves the picker closed without a message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                if (ConstantStrings.isWriteStorageGranted(permissions, grantResults))
                    loadImageBrowser()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful crop is handled. A cancelled crop keeps the previous imageUri and the
        // image shown.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                // This new Uri is what createImageFile uploads on the next save.
                imageUri = result.uri
                requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(imageUri)
                Visibility.gone(requireView().findViewById(R.id.imagePicker))
                Visibility.visible(requireView().findViewById(R.id.image))

            }
        }
    }

    companion object {

        /**
         * The item travels in the arguments, but the listener is only a field. If the system
         * recreates the fragment, listener is null and the onAdded calls are skipped by the safe
         * call.
         */
        fun newInstance(_item: MainItem, _listener: EditNewsFragment.Listener): EditNewsFragment {
            val frag = EditNewsFragment()
            frag.listener = _listener
            val args = Bundle()


            args.putParcelable("item", _item)
            frag.arguments = args
            return frag
        }
    }

}
