/*
 * Fetches the association members for a drain and shows them through MyAssociationAdapter.
 * onCreate builds the auth headers from the stored api_token. onActivityCreated sets up the
 * toolbar and attaches the adapter to the shared items list, then getList sends the request on a
 * new thread and refills items on the main thread. If the request fails, a persistent Snackbar
 * offers a retry that calls getList again. The subscription is kept so that onDestroyView can
 * cancel a request still in flight.
 */
package pap.irrigation.guild.association

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.tools.MySharedPreferences

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A simple [Fragment] subclass.
 */
class MyAssociationFragment : Fragment() {

    lateinit var displayLayoutManager: LinearLayoutManager
    lateinit var displayAdapter : MyAssociationAdapter
    /**
     * This same list object is handed to the adapter, so clearing and refilling it in place and
     * then notifying updates the view, while assigning a new list here would leave the adapter
     * showing the old one.
     */
    var items = ArrayList<AssociationMember>()
    private var subscription: Subscription? = null
    var headers = HashMap<String, String>()
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * The service client is created when the fragment is constructed, once per fragment instance.
     */
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    var defaultObject : DefaultObject? = null
    var drain: Drain? = null

    var toast: Toast? = null
    var snack: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        // The headers are built once per fragment creation, so a token saved after this point is
        // not picked up until the fragment is created again.
        loadHeaders()
    }

    fun loadHeaders()
    {
        val api_token: String? =  mySharedPreferences?.getString("api_token", "")
        headers.put("Authorization", "Bearer $api_token");
        headers.put("Accept", "application/json");
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This opts the fragment into options menu callbacks.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_manage_association, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "பாசன சபை(கள்)"
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = "சபை விபரங்கள்"

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The back arrow pops the host activity's fragment back stack and does nothing if
                // the fragment is detached.
                activity?.let {
                    it.supportFragmentManager?.let {
                        it.popBackStack()
                    }
                }
            }
        })

        displayLayoutManager = LinearLayoutManager(activity)
        // The listener overrides nothing, so tapping a member row has no effect here.
        displayAdapter = MyAssociationAdapter(activity!!, items, object : MyAssociationAdapter.Listener{})

        val memberListView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        memberListView.layoutManager = displayLayoutManager
        memberListView.adapter = displayAdapter

        // The first load runs only after the view exists, because getList and its callbacks look
        // up views through requireView.
        getList()
    }

    fun getList()
    {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.VISIBLE)

        // The drain id is copied into the request body on each call, and a null drain sends a null
        // id.
        defaultObject?.drain_id = drain?.id
        // The network call runs on a new thread and results are delivered on the main thread, so
        // the callbacks can touch views.
        subscription = createService.getMyAssociation(headers, defaultObject!!).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onError(e: Throwable) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.GONE)
                    // Type 0 tells retry to repeat the list request.
                    retry(0)
                }

                override fun onNext(response: DefaultResponse) {

                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.GONE)
                    // The list is cleared before the emptiness check and notify runs either way,
                    // so an empty reply shows no stale rows.
                    items.clear()

                    val my_association = response.result?.my_association
                    if(my_association != null && !my_association.isEmpty()){
                        // The check above has already ensured that my_association is non-null
                        // here.
                        items.addAll(response.result!!.my_association)
                    }
                    displayAdapter.notifyDataSetChanged()

                }

                override fun onCompleted() {
                }
            })
    }


    /**
     * type selects which request the retry action repeats, and only 0 triggers an action, which is
     * getList.
     */
    fun retry(type: Int) {
        // No Snackbar is shown if the layout has no profile_parent view.
        requireView().findViewById<RelativeLayout>(R.id.profile_parent)?.let {
            snack = Snackbar.make(
                requireView().findViewById<RelativeLayout>(R.id.profile_parent),
                "தடங்கல் ஏற்பட்டுவிட்டது!",
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction("மீண்டும் முயற்சிக்கவும்", object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // The bar is dismissed before reloading, and a new failure creates a fresh
                        // Snackbar stored in snack.
                        snack?.dismiss()

                        if (type == 0) {
                            getList()
                        }
                    }
                })
            snack?.show()
        }
    }

    override fun onDestroyView() {
        // Stops a late answer from calling requireView() on the destroyed view.
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
