/*
 * Shown under tag frag for History on the bottom bar or drawer.
 */
package com.galrelix.bigo.recharge.history

import androidx.fragment.app.Fragment

class RechargeHistoryFragment : Fragment()
