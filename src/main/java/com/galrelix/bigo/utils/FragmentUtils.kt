/*
 * Switches the fragment shown in an activity's container, deferred on the main looper.
 */
package com.galrelix.bigo.utils

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object FragmentUtils {
    /**
     * Replaces the fragment in containerId with fragment under tag, delay ms from now.
     */
    fun loadFragment(fragment: Fragment, activity: FragmentActivity, containerId: Int, tag: String, delay: Long) {
        // Whatever thread calls, the transaction runs on the main thread delay ms later and drops
        // the container's current fragment.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.supportFragmentManager.beginTransaction().replace(containerId, fragment, tag).commit()
        }, delay)
    }
}
