/*
 * Shows the farmers registered under one drain, which the user picks first. onCreate builds the
 * auth headers. onActivityCreated sets up the toolbar, opens the drain selector while no drain is
 * chosen, and binds the RecyclerView to the shared items list. Picking a drain sets the toolbar
 * titles and calls getList, which sends the drain id in defaultObject and refills items in place.
 * A failed request shows a retry snackbar that repeats getList. onDestroyView unsubscribes the
 * request and dismisses the snackbar so neither touches a view that is gone.
 */
package pap.irrigation.guild.viewFarmers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.HashMap

import pap.irrigation.guild.R
import pap.irrigation.guild.network.CreateService
import pap.irrigation.guild.network.DefaultObject
import pap.irrigation.guild.network.ServiceGenerator
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.pojo.Farmer
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility
import pap.irrigation.guild.vi.ViewFarmersAdapter

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ViewFarmersFragment : Fragment() {

    var createService = ServiceGenerator.getClient().create(CreateService::class.java)


    var mySharedPreferences: MySharedPreferences? = null


    /**
     * Filled once by loadHeaders in onCreate, so the token is read when the fragment is created
     * and not again for later requests.
     */
    var headers = HashMap<String, String>()

    private var subscription: Subscription? = null
    var defaultObject: DefaultObject? = null


    lateinit var displayAdapter:ViewFarmersAdapter
    lateinit var displayLayoutManager:RecyclerView.LayoutManager
    /**
     * The adapter gets this same list object, so getList clears and refills it and then notifies.
     * Assigning a new list here would leave the adapter showing the old one.
     */
    var items:ArrayList<Farmer> = ArrayList()


    /**
     * Stays null until the selector reports a pick. onFinish uses null to tell that the user left
     * without choosing.
     */
    var drain: Drain? = null
    var toast: Toast? = null
    var snack: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)


        defaultObject =  DefaultObject(activity)

        loadHeaders()
    }


    fun loadHeaders(){
        val token = mySharedPreferences?.getString("api_token", "")
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_manage_association, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white);
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar))

        // Only until a drain is chosen: a view made again for this same screen keeps its drain and
        // list, and stacks no second selector.
        if (drain == null) drainSelector()


        displayLayoutManager = LinearLayoutManager(activity)
        // activity!! throws if the fragment is not attached. The adapter gets a listener that
        // overrides nothing.
        displayAdapter = ViewFarmersAdapter(activity!!,items, object:ViewFarmersAdapter.Listener {})
        with(requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)){
            layoutManager = displayLayoutManager
            adapter = displayAdapter
        }

    }

    fun drainSelector(){
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // The selector is added on top of R.id.container and put on the back stack, so leaving
            // it returns to this screen.
            add(R.id.container, DrainFragment.newInstance("view_farmers",object : DrainFragment.Listener { //No I18N
                override fun onclick(item: Drain) {
                    drain = item
                    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title = drain?.name
                    requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).subtitle = "பாசன விவசாயிகள் பட்டியல்"
                    getList()
                }

                override fun onFinish() {
                    super.onFinish()
                    // If the selector closes with no drain chosen, this screen is popped as well
                    // rather than staying open with an empty list.
                    if(drain == null)activity?.supportFragmentManager?.popBackStack()
                }
            }))}?.addToBackStack(null)?.commit()
    }

     fun getList(){

         requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // defaultObject is the request body and is reused for every call, so only drain_id changes
        // between requests. The later defaultObject!! relies on onCreate having run.
        defaultObject?.drain_id = drain?.id

        // The subscription is kept so onDestroyView can unsubscribe it; the callbacks call
        // requireView(), which throws once the view is gone. A second call unsubscribes the earlier
        // request first, so its late answer cannot replace the list under the new drain's title.
        subscription?.unsubscribe()
        subscription = createService.getFarmers(headers,defaultObject!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<DefaultResponse> {
                       override fun onCompleted() {}

                       // Hides the spinner and offers a retry for the same drain, since type 0
                       // makes retry call getList.
                       override fun onError(e: Throwable) {
                           requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                           retry(0)
                       }

                       override fun onNext(response: DefaultResponse) {
                           Visibility.gone(requireView().findViewById(R.id.progressBar))
                           // Clearing first means a missing or empty farmers list leaves the
                           // screen empty instead of showing the previous drain's farmers.
                           items.clear()
                           if(response.result?.farmers != null && !response.result?.farmers!!.isEmpty()){
                               items.addAll(response.result?.farmers!!)
                           }
                           displayAdapter.notifyDataSetChanged()
                           // A server error message is shown as a toast after the list has been
                           // updated, even when farmers were also returned.
                           response.error?.let {
                               toast = Toast.makeText(activity,it,Toast.LENGTH_SHORT)
                               toast?.show()
                           }

                       }
                   })



    }

    /**
     * The indefinite snackbar is kept in snack so onDestroyView can dismiss it. Only type 0
     * reloads; any other value just dismisses it.
     */
    fun retry(type:Int){
        snack = Snackbar.make(requireView().findViewById<RelativeLayout>(R.id.profile_parent),"தடங்கல் ஏற்பட்டுவிட்டது!", Snackbar.LENGTH_INDEFINITE).setAction("மீண்டும் முயற்சிக்கவும்") {
            snack?.dismiss()
            if(type == 0){
                getList()
            }

        }
        snack?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home button pops this fragment, and the item is still passed to the superclass.
        if(item.itemId == android.R.id.home){
            activity?.supportFragmentManager?.popBackStack()
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onDestroyView() {
        // Unsubscribing here stops late callbacks from reaching requireView. Dismissing the
        // snackbar stops its action from starting getList after the view is destroyed.
        subscription?.unsubscribe()
        snack?.dismiss()
        super.onDestroyView()
    }



}
