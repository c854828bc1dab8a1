/*
 * Shown under tag frag, with no arguments, for the Ledgers drawer item.
 */
package com.galrelix.bigo.ledger

import androidx.fragment.app.Fragment

class LedgerFragment : Fragment()
