/*
 * Takes an Int type argument: 1 for Prepaid, 4 for DTH, 2 for General.
 */
package com.galrelix.bigo.recharge.mobile

import androidx.fragment.app.Fragment

class RechargeFragment : Fragment()
