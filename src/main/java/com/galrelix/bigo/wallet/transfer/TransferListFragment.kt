/*
 * Shown with a Boolean transfer argument and a url argument, either received or transfer.
 */
package com.galrelix.bigo.wallet.transfer

import androidx.fragment.app.Fragment

class TransferListFragment : Fragment()
