/*
 * Hosts the main screen: a toolbar, a navigation drawer, a three-page pager of news, dams and
 * articles, and floating buttons for posting. onViewCreated wires these views together and builds
 * the pager adapter, whose Listener reports the login state back. It also sets the first drawer
 * items from the stored api_token. Drawer items and floating buttons push full-screen fragments
 * over this one, and their completion listeners call reloadFragment with a page index. Login state
 * lives in shared preferences and in MainActivity's static roles, drain_ids and user; hideLogout
 * clears it, and showLogout and showLoggedMenu then only turn items back on.
 */
package pap.irrigation.guild

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.fragment_main.*

import pap.irrigation.guild.adapters.MainPagerAdapter
import pap.irrigation.guild.articles.AddArticlesFragment
import pap.irrigation.guild.articles.ArticlesFragment
import pap.irrigation.guild.association.MyAssociationFragment
import pap.irrigation.guild.dams.DamsListFragment
import pap.irrigation.guild.manageAssociation.ManageAssociationFragment
import pap.irrigation.guild.managePapAdministrators.PapAdministratorsDrainFragment
import pap.irrigation.guild.news.AddNewsFragment
import pap.irrigation.guild.news.NewsFragment
import pap.irrigation.guild.pojo.Tab
import pap.irrigation.guild.tools.ConstantStrings
import pap.irrigation.guild.tools.FixAppBarLayoutBehavior
import pap.irrigation.guild.tools.MySharedPreferences
import pap.irrigation.guild.tools.Visibility
import pap.irrigation.guild.users.IrrigationInfoFragment
import pap.irrigation.guild.users.ProfileFragment
import pap.irrigation.guild.viewFarmers.ViewFarmersFragment

import rx.Subscription

/**
 * Registered as the NavigationView's item listener in onViewCreated, so every drawer tap arrives
 * in onNavigationItemSelected.
 */
class MainFragment : Fragment(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onViewCreated; because it is lateinit, calling reloadFragment, loadSelectedTab
     * or switchTab before then throws UninitializedPropertyAccessException.
     */
    lateinit var pagerAdapter: MainPagerAdapter
    /**
     * Drawer menu, set in onViewCreated; until then it is null and each findItem call through ?.
     * does nothing.
     */
    var nav_menu: Menu ?= null
    /**
     * Index of the page last chosen by the user (0 news, 1 dams, 2 articles, following the Tab
     * list below). onResume reads it to restore the pager, and the login callbacks read it to pick
     * the floating button.
     */
    var activeTab = 0
    /**
     * Stays false until the first tab change, so a selection made before any tab was unselected
     * does not run loadSelectedTab; once set it is never reset.
     */
    var tabUnselected = false
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Kept in the field for hideLogout and the login and register callbacks, which run outside
        // onViewCreated.
        mySharedPreferences = MySharedPreferences.getInstance(activity as Context)

        setHasOptionsMenu(true)
    }
    var mySharedPreferences: MySharedPreferences? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Local instance used for the token and first-launch reads below; it shadows the field of
        // the same name.
        val mySharedPreferences = MySharedPreferences.getInstance(activity as Context)

        (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))

        val params = view.findViewById<AppBarLayout>(R.id.app_bar).layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = FixAppBarLayoutBehavior()

        val toggle = ActionBarDrawerToggle(
                activity as Activity, view.findViewById(R.id.drawer_layout),
                view.findViewById(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )

        // The toggle must be a drawer listener to animate the toolbar icon, and syncState makes
        // the icon match the drawer's current open or closed state.
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        view.findViewById<NavigationView>(R.id.nav_view)
                .setNavigationItemSelectedListener(this)

        val tab_layout = view.findViewById<TabLayout>(R.id.tab_layout)

        // The order of this list fixes the indices 0, 1 and 2 that checkPostingAvailable,
        // reloadFragment and the listeners below rely on.
        val tabs = arrayListOf<Tab>()
        tabs.add(Tab("செய்திகள்", 0))
        tabs.add(Tab("அணைகள்", 1))
        tabs.add(Tab("கட்டுரைகள்", 2))
        view_pager.currentItem = activeTab

        // onFinish refreshes the dams page (index 1); isLogged adds the role-based drawer items
        // and re-evaluates the floating buttons for the current page; isNotLogged wipes the login
        // state through hideLogout.
        pagerAdapter = MainPagerAdapter(
                childFragmentManager, tabs, activeTab, object : MainPagerAdapter.Listener {

            override fun onFinish() {
                reloadFragment(1)
            }

            override fun isLogged() {
                showLoggedMenu()
                checkPostingAvailable(activeTab)
            }

            override fun isNotLogged() {
                hideLogout()
            }
        })

        tab_layout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tabUnselected = true
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tabUnselected) loadSelectedTab(tab.position)
            }
        })

        view_pager.adapter = pagerAdapter
        tab_layout.setupWithViewPager(view_pager)
        view_pager.setCurrentItem(activeTab, false)

        // With three pages, a limit of 3 keeps every page fragment created instead of destroying
        // the ones off screen.
        view_pager.offscreenPageLimit = 3

        var api_token = mySharedPreferences.getString("api_token", null)

        nav_menu = view.findViewById<NavigationView>(R.id.nav_view).menu

        // No stored token means logged out, and hideLogout also clears roles and user and hides
        // the posting buttons. Otherwise only the basic logged-in items are shown here; role items
        // come later through the adapter's isLogged.
        if (api_token == null) {
            hideLogout()
        }  else {
            showLogout()
        }

        floating_button_add_news.setOnClickListener {
            addNews()
        }

        floating_button_add_articles.setOnClickListener {
            addArticles()
        }

        floating_button_update_dam_levels.setOnClickListener {
            updateDamLevels()
        }

        // The drawer opens once, on the very first launch; the flag is then stored so later
        // launches skip this.
        if (mySharedPreferences.getBoolean("first_launch", true)) {

            drawer_layout.openDrawer(GravityCompat.START)

            mySharedPreferences.add("first_launch", "false", "boolean")
        }
    }

    /**
     * Runs on a real tab change: records the page, asks that page's fragment to load (each of the
     * three types has its own loadFragment), then shows the floating button that page allows.
     */
    fun loadSelectedTab(pos: Int) {
        activeTab = pos

        var frag = pagerAdapter.currentFragment(pos)

        if (frag is DamsFragment) {
            frag.loadFragment()
        }
        if (frag is ArticlesFragment) {
            frag.loadFragment()
        }

        if (frag is NewsFragment) {
            frag.loadFragment()
        }

        checkPostingAvailable(activeTab)
    }


    /**
     * Hides all three buttons first so none lingers from the previous page, then shows at most
     * one. Example: pos 1 with the global manage_dams_levels permission shows only the dam-level
     * button. Pos 2 without post_articles, or any pos outside 0–2, leaves all three hidden. News
     * checks hasPermission, while the other two check hasGlobalPermission.
     */
    fun checkPostingAvailable(pos: Int) {
        Visibility.gone(floating_button_add_news)
        Visibility.gone(floating_button_add_articles)
        Visibility.gone(floating_button_update_dam_levels)
        if (pos == 0) {
            if (ConstantStrings.hasPermission("post_news")) Visibility.visible(floating_button_add_news)
            Visibility.gone(floating_button_update_dam_levels)
        } else if (pos == 1) {
            if (ConstantStrings.hasGlobalPermission("manage_dams_levels")) Visibility.visible(floating_button_update_dam_levels)
            Visibility.gone(floating_button_add_news)
        } else if (pos ==2) {
            if (ConstantStrings.hasGlobalPermission( "post_articles")) Visibility.visible(floating_button_add_articles)
        }
    }

    /**
     * Returning false leaves the tapped item unhighlighted; the drawer is closed after any tap,
     * including ids not listed here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.irrigation_info -> {
                irrigationInfoFragment()
            }
            R.id.manage_association -> {
                manageAssociationFragment()
            }
            R.id.my_association -> {
                myAssociationFragment()
            }
            R.id.login -> {
                login()
            }
            R.id.register -> {
                register()
            }
            R.id.call_button -> {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+910000000000"))
                activity?.startActivity(intent)
            }
            R.id.profile -> {
                profileFragment()
            }
            // Logging out only resets local state through hideLogout; nothing else is called here.
            R.id.logout -> {
                hideLogout()
            }
            R.id.pap_administrators -> {
                papAdministrators()
            }
            R.id.irrigation_farmers -> {
                viewFarmers()
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return false
    }

    /**
     * Switches the drawer to the basic logged-in set. manage_association, pap_administrators and
     * irrigation_farmers are left as they were, since showLoggedMenu drives them from roles.
     */
    fun showLogout() {
        nav_menu?.findItem(R.id.login)?.setVisible(false)
        nav_menu?.findItem(R.id.register)?.setVisible(false)
        nav_menu?.findItem(R.id.logout)?.setVisible(true)
        nav_menu?.findItem(R.id.profile)?.setVisible(true)
        nav_menu?.findItem(R.id.irrigation_info)?.setVisible(true)
        nav_menu?.findItem(R.id.my_association)?.setVisible(true)
    }

    /**
     * Acts as the logout routine: blanks the stored api_token, hides every item that needs a
     * login, and empties MainActivity's static roles, drain_ids and user. It then re-runs
     * checkPostingAvailable so the floating buttons are re-evaluated after the reset.
     */
    fun hideLogout() {
        mySharedPreferences?.add("api_token", null, "string")
        nav_menu?.findItem(R.id.login)?.setVisible(true)
        nav_menu?.findItem(R.id.register)?.setVisible(true)
        nav_menu?.findItem(R.id.profile)?.setVisible(false)
        nav_menu?.findItem(R.id.irrigation_info)?.setVisible(false)
        nav_menu?.findItem(R.id.logout)?.setVisible(false)
        nav_menu?.findItem(R.id.my_association)?.setVisible(false)
        nav_menu?.findItem(R.id.manage_association)?.setVisible(false)
        nav_menu?.findItem(R.id.irrigation_farmers)?.setVisible(false)
        nav_menu?.findItem(R.id.pap_administrators)?.setVisible(false)
        nav_menu?.findItem(2131230804)?.setVisible(false)
        MainActivity.roles = ArrayList()
        MainActivity.drain_ids = mutableListOf()
        MainActivity.user = null
        checkPostingAvailable(activeTab)
    }

    /**
     * Pushed on top of this fragment with add rather than replace and put on the back stack, so
     * Back returns here with the pager intact; saving the profile refreshes the news page (index
     * 0).
     */
    fun profileFragment() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, ProfileFragment.newInstance(object: ProfileFragment.Listener {
                    override fun onSaved() = reloadFragment(0)
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Finishing here also refreshes the news page, which is index 0.
     */
    fun irrigationInfoFragment() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, IrrigationInfoFragment.newInstance(object: IrrigationInfoFragment.Listener {
                    override fun onFinish() {
                        super.onFinish()
                        reloadFragment(0)
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Same add-and-back-stack pattern as the others, but with no callback, so no page is reloaded
     * when it closes; the same holds for the next two.
     */
    fun manageAssociationFragment() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, ManageAssociationFragment())
                ?.addToBackStack(null)
                ?.commit()
    }

    fun myAssociationFragment() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, MyAssociationFragment())
                ?.addToBackStack(null)
                ?.commit()
    }

    fun papAdministrators() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, PapAdministratorsDrainFragment())
                ?.addToBackStack(null)
                ?.commit()
    }

    fun viewFarmers() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, ViewFarmersFragment())
                ?.addToBackStack(null)
                ?.commit()
    }


    /**
     * Only turns items on; roles with a null name or an unlisted value are skipped. Example: roles
     * manage_association and view_users make manage_association, pap_administrators and
     * irrigation_farmers visible.
     */
    fun showLoggedMenu() {
        for (role in MainActivity.roles) {
            if (role.role == null) continue
            when(role.role) {
                "manage_association" -> {
                    nav_menu?.findItem(R.id.manage_association)?.setVisible(true)
                    nav_menu?.findItem(R.id.pap_administrators)?.setVisible(true)
                }
                "view_users" -> {
                    nav_menu?.findItem(R.id.irrigation_farmers)?.setVisible(true)
                }
            }
        }
    }

    /**
     * The callback checks the stored token, so a registration that did not end logged in leaves
     * the drawer unchanged. Unlike login, it adds no role items and reloads no page.
     */
    fun register() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, RegisterFragment.newInstance(object: RegisterFragment.Listener {
                    override fun onFinish() {
                        if (mySharedPreferences?.getString("api_token", null) != null) {
                            showLogout()
                            drawer_layout.openDrawer(GravityCompat.START)
                        }
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * True only while the start-side drawer is open.
     */
    fun getDrawerLayoutOpen(): Boolean {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            return true
        }
        return false
    }

    fun closeDrawerLayout() {
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    /**
     * After a successful login, the basic and role-based items are shown, the news page is
     * reloaded and the drawer opens to show the new choices; with no token nothing changes.
     */
    fun login() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, LoginFragment.newInstance(object : LoginFragment.Listener {
                    override fun onFinish() {
                        if (mySharedPreferences?.getString("api_token", null) != null) {
                            showLogout()
                            showLoggedMenu()
                            reloadFragment(0)
                            drawer_layout.openDrawer(GravityCompat.START)
                        }
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Reached from the add-news button; a successful post refreshes the news page (index 0).
     */
    fun addNews() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, AddNewsFragment.newInstance(object: AddNewsFragment.Listener {
                    override fun onAdded() {
                        super.onAdded()
                        reloadFragment(0)
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Reached from the add-articles button; a successful post refreshes the articles page (index
     * 2).
     */
    fun addArticles() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, AddArticlesFragment.newInstance(object: AddArticlesFragment.Listener {
                    override fun onAdded() {
                        super.onAdded()
                        reloadFragment(2)
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * When the dam list finishes, the dams page (index 1) is reloaded.
     */
    fun updateDamLevels() {
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.container, DamsListFragment.newInstance(object: DamsListFragment.Listener {
                    override fun onFinish() {
                        super.onFinish()
                        reloadFragment(1)
                    }
                }))
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * Clears each page type's loaded flag before calling loadFragment, a step loadSelectedTab
     * skips, so reloading differs from just selecting the page. News also reloads its headers
     * first. An index whose fragment is none of the three types does nothing.
     */
    fun reloadFragment(tab: Int) {
        val frag = pagerAdapter.currentFragment(tab)
        if (frag is NewsFragment) {
            frag.loadHeaders()
            frag.isFragmentLoaded = false
            frag.loadFragment()
        }
        if (frag is ArticlesFragment) {
            frag.isFragmentLoaded = false
            frag.loadFragment()
        }
        if (frag is DamsFragment) {
            frag.setFragmentLoaded(false)
            frag.loadFragment()
        }
    }




    /**
     * Puts the pager back on the page recorded in activeTab each time this fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        view_pager.currentItem = activeTab
    }


    /**
     * Moving the pager changes the selected tab through the link made in onViewCreated, which can
     * run loadSelectedTab; that page is then forced to reload. activeTab is not set directly here.
     */
    fun switchTab(tab: Int) {
        view_pager.currentItem = tab
        reloadFragment(tab)
    }

}
