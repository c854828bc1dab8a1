/*
 * Shown with type 2 for the Other Services drawer item.
 */
package com.galrelix.extra.services

import androidx.fragment.app.Fragment

class OtherServicesFragment : Fragment()
