/*
 * Lets a user post a news item tied to one chosen drain, with a title, content, an optional
 * YouTube link and an optional cropped image. Headers are built once in onCreate from the stored
 * API token, and onActivityCreated wires the toolbar and the drain, image and submit views.
 * drainSelector and the crop result fill drain and imageUri, which save reads along with the text
 * fields. save then sends one multipart request and either returns to the previous screen or
 * offers a retry, and onDestroyView cancels whatever is still pending.
 */
package pap.irrigation.guild.news

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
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
import java.util.HashMap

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
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Utility
import pap.irrigation.guild.tools.Visibility

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddNewsFragment : Fragment() {

	/**
	 * Set only by a successful crop in onActivityResult; while null, createImageFile sends no
	 * image part.
	 */
	var imageUri: Uri? = null

	var mySharedPreferences: MySharedPreferences? = null
	var defaultObject: DefaultObject? = null
	var toast: Toast? = null
	var farmer: Farmer? = null
	/**
	 * Filled once by loadHeaders during onCreate, so a token stored after that is not picked up
	 * until a new fragment is created.
	 */
	var headers: HashMap<String, String> = HashMap<String, String>()
	var createService: CreateService? = ServiceGenerator.getClient().create(CreateService::class.java)
	/**
	 * Held so onDestroyView can stop a request whose callbacks would otherwise reach for a view
	 * that no longer exists.
	 */
	private var subscription: Subscription? = null
	/**
	 * Assigned only through newInstance and called only after a post succeeds.
	 */
	var listener: Listener? = null

	/**
	 * Chosen in drainSelector; save refuses to post until it holds a non-empty id.
	 */
	var drain: Drain? = null

	var snack: Snackbar? = null
	var posting = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mySharedPreferences = MySharedPreferences.getInstance(activity)
		defaultObject = DefaultObject(activity)
		// Must follow the preferences assignment, because loadHeaders reads the token from it.
		loadHeaders()
		/* this disable device back button */
		requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				// nothing to do here..
			}
		})
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_add_news, container, false)
	}


	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		requireView().findViewById<Toolbar>(R.id.toolbar).title = "புதிய செய்தி"
		requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "உங்கள் வாய்க்கால் சம்பந்தப்பட்ட செய்தி"
		requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
		requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener {
			activity?.supportFragmentManager?.popBackStack()
		})
		requireView().findViewById<TextView>(R.id.drainTextview).setOnClickListener { drainSelector() }
		requireView().findViewById<TextView>(R.id.imagePicker).setOnClickListener { loadImageBrowser() }
		requireView().findViewById<SimpleDraweeView>(R.id.image).setOnClickListener { loadImageBrowser() }

		requireView().findViewById<TextView>(R.id.submit_button).setOnClickListener { save() }
	}

	fun loadHeaders() {
		val token = mySharedPreferences?.getString("api_token", "")
		headers["Authorization"] = "Bearer $token"
		headers["Accept"] = "application/json"
	}

	/**
	 * Builds the file from the URI's path, so it relies on the cropper returning a file-backed
	 * URI; the part is sent under the form field name "image".
	 */
	fun createImageFile(): MultipartBody.Part? {
		if (imageUri != null) {
			val file = File(imageUri!!.path!!)
			// create RequestBody instance from file
			val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
			// MultipartBody.Part is used to send also the actual file name
			return MultipartBody.Part.createFormData("image", file.name, requestFile)
		}
		return null
	}


	/**
	 * Reads the fields when it is called, so a retry from the snackbar posts whatever the form
	 * holds at that moment.
	 */
	fun save() {
		Utility.clearFocus(requireView().findViewById<EditText>(R.id.title))
		Utility.clearFocus(requireView().findViewById<EditText>(R.id.content))
		val jsonObject = JSONObject()

		val drainId = drain?.id
		val title = requireView().findViewById<EditText>(R.id.title).text.trim()
		val summary = requireView().findViewById<EditText>(R.id.content).text.trim()
		val youtubeVideo = requireView().findViewById<EditText>(R.id.youtubeVideo).text.trim()

		// A null drain makes drainId null, so the check fails and the incomplete-form toast is
		// shown instead.
		if (drainId?.isNotEmpty() == true && title.isNotEmpty() && summary.isNotEmpty()) {
			jsonObject.put("drain_id", drainId)
			jsonObject.put("title", title)
			jsonObject.put("content", summary)
			jsonObject.put("youtubeVideo", Utility.getVideoIdFromYoutubeUrl(youtubeVideo.toString()))
			// The JSON is stored as text in body, so after Gson serializes defaultObject it
			// travels as an escaped string inside that outer JSON.
			defaultObject?.body = jsonObject.toString()
			Utility.hideKeyBoard(activity!!)
			// Disabling the button blocks a second post while one is in flight; both onError and
			// onNext enable it again.
			requireView().findViewById<TextView>(R.id.submit_button).isEnabled = false
			Visibility.visible(requireView().findViewById<ProgressBar>(R.id.save_progress))
			// The request runs on a new thread and delivers on the main thread, so the callbacks
			// below can update views directly.
			subscription = createService!!.addNews(headers, createPartFromString(Gson().toJson(defaultObject)), createImageFile())
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : Observer<DefaultResponse> {
						override fun onCompleted() {

						}

						override fun onError(e: Throwable) {
							// Type 0 makes the snackbar action call save again.
							retry(0)
							requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
							Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
						}

						override fun onNext(response: DefaultResponse) {
							Visibility.gone(requireView().findViewById<ProgressBar>(R.id.save_progress))
							requireView().findViewById<TextView>(R.id.submit_button).isEnabled = true
							// A non-null error field counts as failure even when the request
							// itself succeeded, and the user stays on the form.
							if (response.error != null) {
								toast = Toast.makeText(activity, response.error, Toast.LENGTH_SHORT)
								toast?.show()
							} else {
								listener?.onAdded()
								activity?.supportFragmentManager?.popBackStack()
							}
						}
					})
		} else {
			toast = Toast.makeText(activity, "படிவம் சரியாக பூர்த்தி செய்யப்படவில்லை", Toast.LENGTH_SHORT)
			toast?.show()
		}
	}

	/**
	 * Wraps the text with the multipart form media type so it can go alongside the image part in
	 * the same request.
	 */
	fun createPartFromString(descriptionString: String): RequestBody {
		return descriptionString.toRequestBody(MultipartBody.FORM)
	}

	/**
	 * The snackbar stays up until its action is tapped or onDestroyView dismisses it; any type
	 * other than 0 only dismisses it.
	 */
	fun retry(type: Int) {
		snack = Snackbar
				.make(requireView().findViewById<RelativeLayout>(R.id.parent), "தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE)
				.setAction("மீண்டும் முயற்சிக்கவும்") {
					snack?.dismiss()
					if (type == 0) save()
				}
		snack?.show()
	}

	fun drainSelector() {
		// The picker is added on top of this fragment rather than replacing it, so its selection
		// can write into this fragment's views.
		activity?.supportFragmentManager?.beginTransaction()?.add(R.id.container, DrainFragment.newInstance("news",
				object : DrainFragment.Listener {
					override fun onclick(item: Drain) {
						drain = item
						requireView().findViewById<TextView>(R.id.drainTextview).text = item.name
						requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = item.name
					}
				}))?.addToBackStack(null)?.commit()
	}

	fun loadImageBrowser() {
		// If permission is not yet granted, the check returns false. onRequestPermissionsResult
		// then reopens the picker for request code 2 once storage is granted.
		if (ConstantStrings.isWriteStoragePermissionGranted(activity!!, this@AddNewsFragment)) {
			// Fixes the crop to 4:3; the cropped image comes back through onActivityResult.
			CropImage.activity()
					.setAspectRatio(4, 3)
					.setFixAspectRatio(true)
					.setGuidelines(CropImageView.Guidelines.ON)
					.start(activity!!, this@AddNewsFragment)
		}
	}

	interface Listener {
		/**
		 * The empty default body means implementers do not have to override onAdded.
		 */
		fun onAdded() {}
	}


	override fun onDestroyView() {
		// Cleans up before the view goes away, since the pending callbacks call requireView, which
		// throws once the view is destroyed.
		snack?.dismiss()
		toast?.cancel()
		subscription?.unsubscribe()
		super.onDestroyView()
	}


	companion object {

		/**
		 * Storing the listener directly in the field is the only way this class receives one.
		 */
		fun newInstance(_listener: Listener): AddNewsFragment {
			val fragment = AddNewsFragment()
			fragment.listener = _listener
			return fragment
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == 2 && ConstantStrings.isWriteStorageGranted(permissions, grantResults)) {
			loadImageBrowser()
		}
	}

	/**
	 * A cancelled or failed crop leaves imageUri and the preview as they were; a successful one
	 * swaps the picker label for the image preview.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			val result = CropImage.getActivityResult(data)
			imageUri = result.uri
			requireView().findViewById<SimpleDraweeView>(R.id.image).setImageURI(imageUri.toString())
			Visibility.gone(requireView().findViewById<TextView>(R.id.imagePicker))
			Visibility.visible(requireView().findViewById<SimpleDraweeView>(R.id.image))
		}
	}
}
