/*
 * Supplies ViewPager pages from pageTabs and picks a fragment type by each Tab's id: 1 gives
 * DamsFragment, 2 gives ArticlesFragment, and any other id gives NewsFragment. Each fragment gets
 * currentTab, its Tab and an anonymous listener that forwards its events to this adapter's
 * Listener, so the host implements one interface. Fragments made in getItem are stored by position
 * so that currentFragment can return them later. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only
 * the page in view is resumed.
 */
package pap.irrigation.guild.adapters

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.gson.Gson

import java.util.ArrayList
import java.util.HashMap

import pap.irrigation.guild.DamsFragment
import pap.irrigation.guild.articles.ArticlesFragment
import pap.irrigation.guild.news.NewsFragment
import pap.irrigation.guild.pojo.Tab

class MainPagerAdapter(
    fm: FragmentManager,
    var pageTabs: ArrayList<Tab>,
    val currentTab: Int,
    var listener: Listener
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Maps a position to the last fragment that getItem built for it, and a later call for the
     * same position overwrites the entry.
     */
    internal var fragmentList: HashMap<Int, Fragment> = HashMap()

    override fun getItem(position: Int): Fragment {
        val fragment: Fragment = when (pageTabs[position].id) {
            1 -> DamsFragment.newInstance(
                currentTab, pageTabs[position],
                object : DamsFragment.Listener {
                    override fun onFinish() {
                        // Passes the event up to this adapter's listener.
                        listener.onFinish()
                    }
                }
            )
            2 -> ArticlesFragment.newInstance(
                currentTab, pageTabs[position],
                object : ArticlesFragment.Listener {
                    override fun isNotLogged() {
                        listener.isNotLogged()
                    }

                    override fun isLogged() {
                        listener.isLogged()
                    }
                })
            else -> {
                NewsFragment.newInstance(
                    currentTab, pageTabs[position],
                    object : NewsFragment.Listener {
                        override fun isLogged() {
                            listener.isLogged()
                        }

                        override fun isNotLogged() {
                            listener.isNotLogged()
                        }

                    })
            }
        }
        // Stores the new fragment so that currentFragment can find it by position.
        fragmentList[position] = fragment
        return fragment
    }

    fun currentFragment(pos: Int): Fragment? {
        // Gives null when nothing has been built yet or when no fragment was made for pos.
        return if (fragmentList.size > 0) {
            fragmentList[pos]
        } else {
            null
        }
    }


    override fun getCount(): Int {
        return pageTabs.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val tab = pageTabs[position]
        // Logs the tab as JSON each time a title is requested.
        Log.d("testdi", Gson().toJson(tab))
        return tab.name
    }

    interface Listener {
        fun onFinish()
        fun isLogged()
        fun isNotLogged()
    }
}
