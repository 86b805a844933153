/*
 * Shows a form prefilled from the MainItem passed in the arguments, lets the user change the
 * title, body, video link and a cropped image, and sends an update, a delete or a notification
 * request for that item through CreateService. Save and delete put a JSON string on the shared
 * defaultObject, while the notification request sets only its id. Every request runs on a new
 * thread, is observed on the main thread and is held in one CompositeSubscription that
 * onDestroyView clears. The headers must be filled by loadHeaders in onCreate before any request.
 * A failed request shows a snackbar whose action reruns it by an integer code, and a successful
 * save or delete calls the listener and pops the back stack.
 */
package pap.irrigation.guild.articles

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
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MyPromptFocal
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class EditArticlesFragment : Fragment() {
    /**
     * Request headers, filled once in onCreate and passed unchanged to every CreateService call.
     */
    var headers: HashMap<String, String> = HashMap()
    var createService: CreateService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Created in onCreate and shared by save, delete and sendNotification, so each call overwrites
     * its body or id just before sending.
     */
    var defaultObject: DefaultObject? = null
    var snack: Snackbar? = null
    var mySharedPreferences: MySharedPreferences? = null
    var toast: Toast? = null
    var posting = 0
    private val subscriptions = CompositeSubscription()

    /**
     * Set only by newInstance and not stored in the arguments, so a fragment the system recreates
     * has a null listener, and the listener?.onAdded() calls then do nothing.
     */
    var listener: Listener? = null
    var drain: Drain? = null
    var item: MainItem? = null
    var farmer: Farmer? = null

    /**
     * Stays null until a crop succeeds in onActivityResult. While it is null, createImageFile
     * returns null.
     */
    var imageUri: Uri? = null
    /**
     * Non-null while the delete confirmation prompt is showing, so the next tap on the delete item
     * performs the delete.
     */
    var prompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Non-null while the notification confirmation prompt is showing, so the next tap on the icon
     * sends the notification.
     */
    var notificationPrompt: MaterialTapTargetPrompt.Builder? = null
    /**
     * Kept from onCreateOptionsMenu so that delete can hide and restore the delete item while its
     * request is pending.
     */
    var options_menu: Menu? = null

    /**
     * onAdded has an empty default body, so implementers need not override it. It is called after
     * a successful save or delete.
     */
    interface Listener{
        fun onAdded(){

        }
    }


    companion object{
        /**
         * The item travels in the arguments as a Parcelable under the key "item", which onCreate
         * reads back. The listener is assigned directly on the instance.
         */
        fun newInstance(_item: MainItem, _listener: Listener):EditArticlesFragment{
            val editArticlesFragment =
                EditArticlesFragment()
            editArticlesFragment.listener = _listener

            val bundle = Bundle()
            bundle.putParcelable("item", _item)
            editArticlesFragment.arguments = bundle
            return editArticlesFragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        // With no arguments, both item and drain stay null, and save then rejects the form because
        // the id is null.
        item = if(arguments!=null) arguments!!.getParcelable("item") else null
        drain = if(item!=null) item!!.drain_info else null

        // Must run before any request, because every CreateService call sends these headers.
        loadHeaders()
        setHasOptionsMenu(true)
        requireActivity().onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses are consumed and ignored
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_articles, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Writes item?.title, which is null when there is no item.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = item?.title
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "கட்டுரையை மாற்றம் செய்யும் படிவம்"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                fragmentManager?.popBackStack()
            }
        })


        requireView().findViewById<TextView>(R.id.imagePicker).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                loadImageBrowser()
            }
        })

        requireView().findViewById<SimpleDraweeView>(R.id.image).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                loadImageBrowser()
            }
        })

        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                save()
            }
        })

        requireView().findViewById<EditText>(R.id.title).setText(item?.title)
        requireView().findViewById<EditText>(R.id.content).setText(item?.body)

        if(item?.youtubeVideo !=null) requireView().findViewById<EditText>(R.id.youtubeVideo).setText("https://www.youtube.com/watch?v="+item?.youtubeVideo)
        // setImageURI also receives a null image. In that case the picker text is left showing,
        // because only a non-null image swaps the picker for the image view.
        requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(item?.image)
        if(item?.image!=null) {
            Visibility.gone(requireView().findViewById<TextView>(R.id.imagePicker))
            Visibility.visible(requireView().findViewById<SimpleDraweeView>(R.id.image))

        }


        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        // First tap shows a confirmation prompt, the second tap sends the notification
        requireView().findViewById<ImageView>(R.id.send_notification).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // A null builder means no prompt is open, so this tap only shows the prompt.
                // Dismissing the prompt resets the builder to null, so the next tap starts over.
                if(notificationPrompt==null) {
                    val focal = MyPromptFocal()
                    focal.setColour(Color.RED)
                    notificationPrompt = MaterialTapTargetPrompt.Builder(activity!!)
                        .setTarget(requireView().findViewById<ImageView>(R.id.send_notification))
                        .setPromptFocal(focal)
                        .setPrimaryText("அனைவருக்கும் நோட்டிபிகேஷன் அனுப்பவும்?")
                        .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                        .setPromptStateChangeListener { prompt, state ->
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                notificationPrompt = null
                            }
                        }
                    notificationPrompt!!.show()
                }else{
                    notificationPrompt!!.setAutoFinish(true)
                    notificationPrompt = null
                    sendNotification()
                }
            }
        })

        // The icon is made visible here only when the item belongs to the logged-in user and that
        // user holds the send_articles_notifications permission.
        if(item?.user_id==MainActivity.user?.id && ConstantStrings.hasGlobalPermission("send_articles_notifications")) {
            Visibility.visible(requireView().findViewById<ImageView>(R.id.send_notification))
        }

    }

    /**
     * While the request runs, the progress bar replaces the icon. onCompleted swaps them back, and
     * onError hides the progress and offers a retry with code 2.
     */
    fun sendNotification(){
        Visibility.visible(requireView().findViewById<ProgressBar>(R.id.save_progress))
        Visibility.gone(requireView().findViewById<ImageView>(R.id.send_notification))
        defaultObject?.id = item?.id
        subscriptions.add(createService.sendArticleNotification(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(object: rx.Observer<DefaultResponse>{
            override fun onCompleted() {
                Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
                Visibility.visible(requireView().findViewById<ImageView>(R.id.send_notification))
            }

            override fun onError(e: Throwable?) {
                // On failure the icon stays hidden, and the snackbar action calls sendNotification
                // again, which sends the same item id.
                retry(2)
                Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
            }

            override fun onNext(response: DefaultResponse?) {
                // When a response carries both an error and a message, both toasts are shown, and
                // toast keeps only the last one so that onDestroyView cancels that one.
                if(response?.error!=null){
                    toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
                    toast?.show()
                }
                if(response?.message!=null){
                    toast = Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                    toast?.show()
                }
            }

        }))
    }

    fun loadHeaders(){
        // Reads the token stored under api_token. The default passed to getString is used when no
        // token is stored.
        headers.put("Authorization", "Bearer " + mySharedPreferences?.getString("api_token", ""))
        headers.put("Accept", "application/json")
    }

    /**
     * Turns the cropped image's Uri path straight into a File, which works for the file-scheme Uri
     * the crop result gives. The file goes in the form field "image" under its own file name.
     */
    fun createImageFile(): MultipartBody.Part?{
        var body: MultipartBody.Part? = null
        imageUri?.let{
            val file = File(it.path!!)
            val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            body = MultipartBody.Part.createFormData("image", file.name, requestFile)
        }

        return body
    }
    /**
     * Reads, trims and checks the form. Only a valid form sends the request, and an invalid one
     * shows a toast.
     */
    fun save(){
        Utility.clearFocus(requireView().findViewById<EditText>(R.id.title))
        Utility.clearFocus(requireView().findViewById<EditText>(R.id.content))
        Utility.hideKeyBoard(activity)
        val json_body = JSONObject()
        val id = item?.id
        val title = requireView().findViewById<EditText>(R.id.title).text.trim()
        val content = requireView().findViewById<EditText>(R.id.content).text.trim()
        val video = requireView().findViewById<EditText>(R.id.youtubeVideo).text.trim()


        // The title, the content and the item id must all be non-empty, and the video field may be
        // empty. For example, a title of "   " trims to "" and leads to the error toast.
        if (title.isNotEmpty() && content.isNotEmpty() && id!=null && id.isNotEmpty()) {
            json_body.put("id", id)
            json_body.put("title", title)
            json_body.put("content", content)
            // The stored value is the video id taken from the full URL. On load, onActivityCreated
            // turns the id back into a watch URL, so the two forms must stay in step.
            json_body.put("youtubeVideo", Utility.getVideoIdFromYoutubeUrl(video.toString()))

            // The JSON string becomes defaultObject.body, and Gson then serialises the whole
            // defaultObject into a single form part, so the article JSON is nested as a string
            // inside it.
            defaultObject?.body = json_body.toString()
            Utility.hideKeyBoard(activity!!)
            val submit_button: TextView = requireView().findViewById(R.id.submit_button)
            // The button stays disabled until onError or onNext re-enables it, which blocks a
            // second submit while one is in flight.
            submit_button.isEnabled = false
            val progressBar: ProgressBar = requireView().findViewById(R.id.save_progress)
            progressBar.visibility = View.VISIBLE

            subscriptions.add(createService.updateArticle(headers, createPartFromString(Gson().toJson(defaultObject)), createImageFile()).subscribeOn(
                Schedulers.newThread()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : rx.Observer<DefaultResponse> {


                override fun onCompleted() {

                }

                override fun onError(e: Throwable?) {
                    // Code 0 makes the retry action call save again, which re-reads the fields and
                    // resends them.
                    retry(0)
                    val submit_button: TextView = requireView().findViewById(R.id.submit_button)
                    submit_button.isEnabled = true
                    requireView().findViewById<ProgressBar>(R.id.save_progress).visibility = View.GONE
                }

                override fun onNext(postResponse: DefaultResponse) {

                    val progressBar: ProgressBar = requireView().findViewById(R.id.save_progress)
                    progressBar.visibility = View.GONE
                    val submit_button: TextView = requireView().findViewById(R.id.submit_button)
                    submit_button.isEnabled = true
                    // On a server error the form stays open with the user's input. Otherwise the
                    // listener is told and the fragment pops itself.
                    if (postResponse.error != null) {
                        toast = Toast.makeText(activity, postResponse.error, Toast.LENGTH_SHORT)
                        toast?.show()
                    } else {
                        listener?.onAdded()
                        fragmentManager?.popBackStack()

                    }
                }
            }))
        } else {
            toast = Toast.makeText(
                activity,
                "படிவம் சரியாக பூர்த்தி செய்யப்படவில்லை",
                Toast.LENGTH_SHORT
            )
            toast?.show()
        }

    }

    /**
     * Wraps a string as a multipart form-typed body. Used for the serialised defaultObject part
     * sent with updateArticle.
     */
    fun createPartFromString(descriptionString: String): RequestBody {
        return RequestBody.create(MultipartBody.FORM, descriptionString)
    }

    /**
     * Sends only the item id. The delete item is hidden and the toolbar progress shown until a
     * response or an error arrives.
     */
    private fun delete(){
        val json_body = JSONObject()
        json_body.put("id", item?.id)
        defaultObject?.body = json_body.toString()
        options_menu?.findItem(R.id.delete)?.isVisible = false
        requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.VISIBLE
        subscriptions.add(createService.deleteArticle(headers, defaultObject!!).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : rx.Observer<DefaultResponse>{
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                retry(1)
                // The delete item stays hidden after an error, so the snackbar action (code 1) is
                // the way to try again.
                requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
            }

            override fun onNext(response: DefaultResponse?) {
                requireView().findViewById<ProgressBar>(R.id.toolbar_progress).visibility = View.GONE
                // Any response brings the delete item back. On an error response the user stays on
                // this screen.
                options_menu?.findItem(R.id.delete)?.isVisible = true
                if(response?.error!=null){
                    options_menu?.findItem(R.id.delete)?.isVisible = true
                    toast = Toast.makeText(activity, response?.error, Toast.LENGTH_SHORT)
                    toast?.show()
                }else{
                    if(response?.message!=null){
                        toast = Toast.makeText(activity, response?.message, Toast.LENGTH_SHORT)
                        toast?.show()
                    }
                    // A successful delete shows the server message if there is one, then notifies
                    // the listener and leaves the screen.
                    listener?.onAdded()
                    fragmentManager?.popBackStack()

                }
            }

        }))
    }



    /**
     * Code 0 reruns save, 1 reruns delete and 2 reruns sendNotification, and any other code makes
     * the action do nothing. The indefinite snackbar stays until its action is tapped or
     * onDestroyView dismisses it.
     */
    fun retry(type: Int){
        snack = Snackbar.make(
            requireView().findViewById<RelativeLayout>(R.id.parent),
            "தடங்கல் ஏற்பட்டுவிட்டது!",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
            override fun onClick(view: View?) {
                snack?.dismiss()
                when(type){
                    0-> save()
                    1-> delete()
                    2-> sendNotification()
                }
            }
        })
        snack?.show()
    }

    fun loadImageBrowser() {
        // The picker opens only if the permission is already granted. Otherwise the permission
        // helper asks for it, and onRequestPermissionsResult calls this again once it is granted.
        if(ConstantStrings.isWriteStoragePermissionGranted(activity!!, this)) {
            // The crop is fixed at 4:3 with guidelines on, and it is started for this fragment so
            // that the result comes back to onActivityResult here.
            CropImage.activity().setAspectRatio(4, 3).setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(activity!!, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_view_edit_irrigation_info, menu)
        // The shared menu's edit item is always hidden on this screen. Delete is made visible only
        // for the item's owner.
        menu.findItem(R.id.edit).isVisible = false
        if(item?.user_id==MainActivity.user?.id) {
            menu.findItem(R.id.delete).isVisible = true

        }
        // Kept so that delete and its callbacks can change the delete item's visibility later.
        options_menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home->{
                fragmentManager?.popBackStack()
            }
            R.id.delete->{
                // First tap shows a confirmation prompt, the second tap deletes
                if(prompt == null){
                    val focal = MyPromptFocal()
                    focal.setColour(Color.RED)
                    prompt = MaterialTapTargetPrompt.Builder(activity!!)
                        .setTarget(R.id.delete)
                        .setPrimaryText("இந்த கட்டுரையை நீக்கவும்?")
                        .setSecondaryText("உறுதி செய்ய மீண்டும் அழுத்தவும்")
                        .setPromptFocal(focal)
                        .setPromptStateChangeListener { _prompt, state ->
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                prompt = null
                            }
                        }
                    prompt!!.show()
                }else{
                    // The delete request starts before the prompt is cleared, and setAutoFinish
                    // then lets the open prompt close.
                    delete()
                    prompt!!.setAutoFinish(true)
                    prompt = null
                }

            }
        }



        // Every item, including the handled home and delete, still falls through to the
        // superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }



    override fun onDestroyView() {
        snack?.dismiss()
        toast?.cancel()
        // Unsubscribing stops callbacks that would call requireView() after the view is gone.
        // Every request still in flight (save, delete, notification) is held and released.
        subscriptions.clear()
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 2 is the request code this fragment reacts to. The picker is reopened only when
        // storage was granted, so a denial does not ask again.
        if (requestCode == 2 && ConstantStrings.isWriteStorageGranted(permissions, grantResults)) {
            loadImageBrowser();
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed crop leaves imageUri and the shown image unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            val result = CropImage.getActivityResult(data)
            // Replaces any earlier pick, so the next save uploads this file through
            // createImageFile.
            imageUri = result.uri
            requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(imageUri)
            Visibility.gone(requireView().findViewById<TextView>(R.id.imagePicker))
            Visibility.visible(requireView().findViewById<SimpleDraweeView>(R.id.image))
        }
    }

}
