/*
 * The one screen the test expects under tag user, not frag.
 */
package com.galrelix.bigo.users

import androidx.fragment.app.Fragment

class UsersFragment : Fragment()
