/*
 * Shows the members of the association for one drain in a list, once a drain picker has chosen the
 * drain. onActivityCreated sets up the toolbar and the list. While no drain is set, it also stacks
 * a DrainFragment over this screen. Choosing a drain sets the toolbar title and calls getList,
 * which fetches members with the auth headers built in onCreate and refills the items list that
 * the adapter reads. The add and view/edit screens are stacked on the same container, and their
 * callbacks call getList so the list shows their changes; a failed fetch shows a snackbar whose
 * action calls getList again.
 */
package pap.irrigation.guild.manageAssociation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import pap.irrigation.guild.pojo.AssociationMember
import pap.irrigation.guild.pojo.DefaultResponse
import pap.irrigation.guild.pojo.Drain
import pap.irrigation.guild.selector.DrainFragment
import pap.irrigation.guild.tools.MySharedPreferences

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ManageAssociationFragment : Fragment() {
    var snack: Snackbar? = null
    /**
     * Filled once in onCreate by loadHeaders and sent with every getAssociation call; put replaces
     * any earlier value under the same key.
     */
    var headers: HashMap<String, String> = HashMap()
    var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * The adapter is given this same list object, so getList changes it in place and then notifies
     * the adapter rather than replacing it.
     */
    var items: ArrayList<AssociationMember> = ArrayList()
    /**
     * Stays null until the picker reports a choice; the add and view actions do nothing while it
     * is null, and the picker's onFinish pops this screen when it is still null.
     */
    var drain: Drain? = null
    var mySharedPreferences: MySharedPreferences? = null
    /**
     * Request body reused for every fetch; getList writes the current drain id into it before each
     * call. It is created in onCreate, and getList dereferences it with !!, so getList relies on
     * onCreate having run.
     */
    var defaultObject: DefaultObject? = null

    lateinit var displayAdapter: ManageAssociationAdapter
    lateinit var displayLayoutManager: LinearLayoutManager
    private var subscription: Subscription? = null
    var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        defaultObject = DefaultObject(activity)
        loadHeaders()

    }

    /**
     * Reads the stored token once, so a token saved later is not used until the fragment is
     * created again. For example, token abc gives the header value "Bearer abc".
     */
    fun loadHeaders() {
        val token = mySharedPreferences?.getString("api_token", "")
        headers.put("Authorization", "Bearer $token")
        headers.put("Accept", "application/json")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manage_association, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The toolbar becomes the activity's action bar so the options menu appears on it; its
        // navigation icon pops the back stack.
        val mToolbar = requireView().findViewById(R.id.toolbar) as Toolbar
        this.requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_white)
        this.requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(View.OnClickListener { activity?.supportFragmentManager?.popBackStack() })
        (activity as AppCompatActivity).setSupportActionBar(mToolbar)

        // Only until a drain is chosen: a view made again for this same screen keeps its drain and
        // list, and stacks no second picker.
        if (drain == null) drainSelector()

        displayLayoutManager = LinearLayoutManager(activity)
        // A tap on a row opens the view/edit screen for that member.
        displayAdapter = ManageAssociationAdapter(requireActivity(), items,  object : ManageAssociationAdapter.Listener {
            override fun onItemClick(_item: AssociationMember) {
                super.onItemClick(_item)
                viewAssociationMemberFragment(_item)
            }
        })

        (this.requireView().findViewById(R.id.recycler_view) as RecyclerView).apply {
            layoutManager = displayLayoutManager
            adapter = displayAdapter
        }
    }

    fun drainSelector() {
        val mFragmentManager = activity?.supportFragmentManager
        val mFragmentTransaction = mFragmentManager?.beginTransaction()
        // The picker is added over this fragment instead of replacing it, so this fragment's view
        // still exists when onclick looks up the toolbar and calls getList.
        mFragmentTransaction?.add(R.id.container, DrainFragment.newInstance("manage_association", object : DrainFragment.Listener {
            override fun onclick(_item: Drain) {
                drain = _item
                val mToolbar = requireView().findViewById(R.id.toolbar) as Toolbar
                mToolbar.title = drain?.name
                mToolbar.subtitle = "சபை நிர்வாகம்"
                getList()
            }

            // Closing the picker without choosing leaves nothing to show, so this screen is popped
            // as well.
            override fun onFinish() {
                super.onFinish()
                if (drain == null) {
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }))
        // Put on the back stack so that Back closes the picker first.
        mFragmentTransaction?.addToBackStack(null)
        mFragmentTransaction?.commit()
    }

    fun getList() {
        // Shown before the call; both onError and onNext hide it again.
        this@ManageAssociationFragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        defaultObject?.drain_id = drain?.id
        // The network call runs on a new thread and its results are delivered on the main thread,
        // because the callbacks touch views and the adapter. A reload supersedes the request
        // before it, whose late answer is dropped.
        subscription?.unsubscribe()
        subscription = createService.getAssociation(headers, defaultObject!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DefaultResponse> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    this@ManageAssociationFragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    retry(0)
                }

                override fun onNext(postResponse: DefaultResponse) {
                    this@ManageAssociationFragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // The list is cleared even when the response has no members, so a missing or
                    // empty member list shows an empty screen instead of the rows from the
                    // previous fetch.
                    items.clear()
                    if (postResponse.result?.association_members != null && !postResponse.result!!.association_members!!.isEmpty()) {
                        items.addAll(postResponse.result!!.association_members)
                    }
                    displayAdapter.notifyDataSetChanged()
                }
            })
    }

    /**
     * type selects what the action repeats: only 0 is handled, which reruns getList, and for any
     * other value the action just dismisses the snackbar. LENGTH_INDEFINITE keeps it on screen
     * until it is dismissed.
     */
    fun retry(type: Int) {
        snack = Snackbar.make(
            this@ManageAssociationFragment.requireView().findViewById(R.id.profile_parent),
            "தடங்கல் ஏற்பட்டுவிட்டது!",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("மீண்டும் முயற்சிக்கவும்") { v ->
            snack?.dismiss()
            if (type == 0) {
                getList()
            }
        }
        snack?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_irrigation_info, menu);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The add item opens the add screen, and the home item pops the back stack and consumes
        // the event.
        when (item.itemId) {
            R.id.add_irrigation_info -> {
                addAssociationMemberFragment();
            }
            android.R.id.home -> {
                activity?.supportFragmentManager?.popBackStack()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only once a drain is chosen; the new screen gets that drain, and its onAdded callback
     * reloads this list.
     */
    fun addAssociationMemberFragment() {
        if (drain != null) {
            val mFragmentManager = activity?.supportFragmentManager
            val mFragmentTransaction = mFragmentManager?.beginTransaction()
            mFragmentTransaction?.add(R.id.container, AddAssociationMemberFragment.newInstance(drain!!, object : AddAssociationMemberFragment.Listener {
                override fun onAdded() {
                    getList()
                }
            }))
            mFragmentTransaction?.addToBackStack(null)
            mFragmentTransaction?.commit()
        }
    }

    /**
     * Has the same drain guard as adding; onAdded from the edit screen also reloads the list.
     */
    fun viewAssociationMemberFragment(_item: AssociationMember) {
        if (drain != null) {
            val mFragmentManager = activity?.supportFragmentManager
            val mFragmentTransaction = mFragmentManager?.beginTransaction()
            mFragmentTransaction?.add(R.id.container, ViewEditAssociationMemberFragment.newInstance(drain!!, _item, object : ViewEditAssociationMemberFragment.Listener {
                override fun onAdded() {
                    super.onAdded()
                    getList()
                }
            }))
            mFragmentTransaction?.addToBackStack(null)
            mFragmentTransaction?.commit()
        }
    }

    override fun onDestroyView() {
        // Stops a late answer from calling requireView() on the destroyed view.
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
