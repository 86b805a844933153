/*
 * Shows or hides a view with GONE; a null view is ignored.
 */
package pap.irrigation.guild.tools

import android.view.View

object Visibility {
    fun visible(v: View?){
        v?.visibility = View.VISIBLE
    }
    fun gone(v: View?){
        v?.visibility = View.GONE
    }
}
