/*
 * Runs a form screen that posts a new article with an optional cropped image to the server.
 * onCreate sets up the auth headers and blocks the system back press. onActivityCreated wires the
 * toolbar, the image picker and the submit button. Picking an image goes through a storage
 * permission check and then a crop screen, and the result is stored in imageUri. save() builds a
 * JSON body and a multipart image part from that state and sends them with RxJava, then closes the
 * screen on success or offers a retry on failure.
 */
package pap.irrigation.guild.articles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddArticlesFragment : Fragment() {

    // region Variables
    var listener: Listener? = null
    /**
     * Holds the retry snackbar so its action can dismiss it and onDestroyView can close it.
     */
    var snack: Snackbar? = null
    /**
     * Built when the fragment is created, so every save() reuses the same service instance.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Filled once by loadHeaders in onCreate and sent with every addArticle call; a token saved
     * later is not picked up until the fragment is created again.
     */
    var headers = HashMap<String, String>()
    var mySharedPreferences: MySharedPreferences? = null
    var defaultObject: DefaultObject? = null
    /**
     * The serialized DefaultObject is what gets sent, so its body field carries the article JSON.
     */
    var drain: Drain? = null
    var farmer: Farmer? = null
    var toast: Toast? = null
    var posting: Int = 0
    /**
     * Set only by a successful crop result; createImageFile reads its path as a local file to
     * upload.
     */
    var imageUri: Uri? = null
    /**
     * Kept so onDestroyView can unsubscribe an upload still in flight.
     */
    private var subscription: Subscription? = null
    // endregion

    interface Listener {
        fun onAdded() {}
    }

    companion object {
        /**
         * The listener is attached only here, and it is called only after the server replies
         * without an error.
         */
        fun newInstance(_listener: Listener): AddArticlesFragment {
            val fragment = AddArticlesFragment()
            fragment.listener = _listener
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        loadHeaders()

        // Swallow the system back press while this screen is shown
        requireActivity().getOnBackPressedDispatcher()
            .addCallback(this, object : OnBackPressedCallback(true) {
                // An enabled callback with an empty body consumes the back press, so the only way
                // out is the toolbar navigation icon or a successful save.
                override fun handleOnBackPressed() {
                }
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_articles, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).title = "\u0baa\u0bc1\u0ba4\u0bbf\u0baf \u0b95\u0b9f\u0bcd\u0b9f\u0bc1\u0bb0\u0bc8"
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "\u0baa\u0bc1\u0ba4\u0bbf\u0baf \u0baa\u0bbf\u0b8f\u0baa\u0bbf \u0b95\u0b9f\u0bcd\u0b9f\u0bc1\u0bb0\u0bc8 "
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        // Pops the back stack directly, without going through the back dispatcher that is blocked
        // in onCreate.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        })


        // Image picker on click
        requireView().findViewById<TextView>(R.id.imagePicker).setOnClickListener {
            loadImageBrowser()
        }

        // Image on click
        requireView().findViewById<SimpleDraweeView>(R.id.image).setOnClickListener {
            // The preview image also opens the picker, so tapping a chosen image replaces it.
            loadImageBrowser()
        }

        // Save button on click
        requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener {
            save()
        }
    }

    fun loadHeaders() {
        // Map put replaces any earlier value, so calling this again would not duplicate the
        // headers.
        headers.put("Authorization", "Bearer " + mySharedPreferences?.getString("api_token", ""))
        headers.put("Accept", "application/json")
    }


    /**
     * Returns null until a crop has succeeded, so the article is sent without an image part by
     * default; otherwise the cropped file goes out under the form field name "image".
     */
    fun createImageFile(): MultipartBody.Part? {
        if (imageUri != null) {
            val file = File(imageUri?.getPath()!!)
            val requestFile: RequestBody =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            return MultipartBody.Part.createFormData("image", file.getName(), requestFile)
        }
        return null
    }

    fun save() {

        // Clears focus and hides the keyboard first, so the on-screen fields settle before their
        // text is read.
        Utility.clearFocus(requireView().findViewById(R.id.title))
        Utility.clearFocus(requireView().findViewById(R.id.content))
        Utility.hideKeyBoard(activity)

        var jsonObject: JSONObject = JSONObject()
        var title = requireView().findViewById<EditText>(R.id.title).text.trim()
        var content = requireView().findViewById<EditText>(R.id.content).text.trim()
        var youtubeVideo = requireView().findViewById<EditText>(R.id.youtubeVideo).text.trim()

        // Title and content are both required after trimming; for example, a title of three spaces
        // trims to length 0 and only shows the warning toast. The video field is optional.
        if (title.length > 0 && content.length > 0) {

            jsonObject.put("title", title)
            jsonObject.put("content", content)
            jsonObject.put("youtubeVideo", Utility.getVideoIdFromYoutubeUrl(youtubeVideo.toString()))

            // The article JSON is nested as a string inside DefaultObject, which Gson then
            // serializes whole into the text part.
            defaultObject?.body = jsonObject.toString()
            Utility.hideKeyBoard(activity!!)
            // Disabling submit and showing progress stops a second tap from sending a duplicate
            // article while this request is pending; both are restored in onError and onNext.
            requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
            Visibility.visible(requireView().findViewById(R.id.save_progress))
            val descriptionString = Gson().toJson(defaultObject)
            subscription = createService.addArticle(
                headers,
                createPartFromString(descriptionString),
                createImageFile()
            )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        // Type 0 makes the snackbar action call save() again, which reads the
                        // fields afresh rather than reusing this request.
                        retry(0);
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        Visibility.gone(requireView().findViewById(R.id.save_progress))
                    }

                    override fun onNext(t: DefaultResponse) {
                        Visibility.gone(requireView().findViewById(R.id.save_progress))
                        requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
                        // A reply can still carry an error message; in that case the form stays
                        // open with its input so the user can correct it.
                        if (t.error != null) {
                            toast = Toast.makeText(activity, t.error, Toast.LENGTH_SHORT)
                            toast?.show()

                        }else{
                            listener?.onAdded()
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }

                })
        } else {
            toast = Toast.makeText(activity, "\u0baa\u0b9f\u0bbf\u0bb5\u0bae\u0bcd \u0b9a\u0bb0\u0bbf\u0baf\u0bbe\u0b95 \u0baa\u0bc2\u0bb0\u0bcd\u0ba4\u0bcd\u0ba4\u0bbf \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0baa\u0bcd\u0baa\u0b9f\u0bb5\u0bbf\u0bb2\u0bcd\u0bb2\u0bc8",Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    fun createPartFromString(descriptionString: String): RequestBody {
        return descriptionString.toRequestBody(MultipartBody.FORM)
    }

    //Retry
    fun retry(type: Int) {
        // LENGTH_INDEFINITE keeps the message up until the user taps the action or the view is
        // destroyed.
        snack = Snackbar.make(
            requireView().findViewById<RelativeLayout>(R.id.parent),
            "\u0ba4\u0b9f\u0b99\u0bcd\u0b95\u0bb2\u0bcd \u0b8f\u0bb1\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0bc1\u0bb5\u0bbf\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1!",
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction("\u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd", View.OnClickListener {
                snack?.dismiss()

                // Only type 0 is handled; any other type just dismisses the snackbar.
                when {
                    type == 0 -> {
                        save()
                    }
                }

            })

        snack?.show()
    }

    fun loadImageBrowser() {
        // If permission is not yet granted, the picker opens only after the permission result
        // comes back with request code 2 and storage granted.
        if (ConstantStrings.isWriteStoragePermissionGranted(activity!!, this)) {
            // The crop is fixed at 4:3 with guidelines shown, and passing this fragment routes the
            // result to its own onActivityResult.
            CropImage.activity()
                .setAspectRatio(4, 3)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(activity!!, this)
        }
    }


    override fun onDestroyView() {


        // Closes the snackbar and toast so they do not outlive the view they belong to.
        snack?.dismiss()


        this.toast?.cancel()

        // Unsubscribing before the view is gone stops onNext or onError from calling requireView,
        // which would throw once the view is destroyed.
        subscription?.unsubscribe()

        super.onDestroyView()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results for other request codes are ignored here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        when (requestCode) {
            // Request code 2 reopens the picker once storage is granted; a denial leaves it shut.
            2 ->
                if (ConstantStrings.isWriteStorageGranted(permissions, grantResults))
                    loadImageBrowser()

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed crop leaves imageUri and the current preview unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result: CropImage.ActivityResult = CropImage.getActivityResult(data)
                imageUri = result.getUri()
                // Shows the cropped file in the preview and swaps the text picker for the image
                // view, which stays tappable to pick again.
                requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(imageUri.toString())

                Visibility.gone(requireView().findViewById(R.id.imagePicker))
                Visibility.visible(requireView().findViewById(R.id.image))
            }
        }


    }
}
