/*
 * Shown in the container under tag frag at launch and for Home.
 */
package com.galrelix.bigo.dashboard

import androidx.fragment.app.Fragment

class DashboardFragment : Fragment()
