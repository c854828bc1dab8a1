/*
 * Hosts the app's main screen: a fragment container switched by a bottom navigation bar and a side
 * drawer, a toolbar balance label and a scrolling news line. onCreate builds the toolbar first,
 * since the balance receiver and the drawer toggle both use the lateinit toolbar, then loads the
 * start fragment, builds the drawer and sends the update check. Balance and news arrive through a
 * local broadcast with action "balance" or through the update-check response. Both paths feed
 * showNews. The back button closes the drawer first and asks for a second press within two seconds
 * before leaving the dashboard.
 */
package com.galrelix.bigo.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import c.b.f.c_2
import co.zsmb.materialdrawerkt.builders.accountHeader
import co.zsmb.materialdrawerkt.builders.drawer
import co.zsmb.materialdrawerkt.builders.footer
import co.zsmb.materialdrawerkt.draweritems.badgeable.primaryItem
import co.zsmb.materialdrawerkt.draweritems.badgeable.secondaryItem
import co.zsmb.materialdrawerkt.draweritems.divider
import co.zsmb.materialdrawerkt.draweritems.expandable.expandableItem
import co.zsmb.materialdrawerkt.draweritems.profile.profile
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.bigo.dashboard.DashboardFragment
import com.galrelix.bigo.ledger.LedgerFragment
import com.galrelix.bigo.recharge.history.RechargeHistoryFragment
import com.galrelix.bigo.recharge.mobile.RechargeFragment
import com.galrelix.bigo.update.UpdateActivity
import com.galrelix.bigo.users.UsersFragment
import com.galrelix.bigo.utils.FragmentUtils
import com.galrelix.bigo.utils.ParamUtils
import com.galrelix.bigo.wallet.transfer.TransferListFragment
import com.galrelix.extra.services.OtherServicesFragment
import com.galrelix.kikpay.recharge.R
import com.mikepenz.materialdrawer.Drawer
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    /**
     * Assigned only in setupDrawer, which onCreate calls, so onBackPressed would throw if it ran
     * before onCreate finished.
     */
    lateinit var drawer: Drawer

    /**
     * True during the two seconds after a first back press on the dashboard; cleared by the
     * delayed reset and on logout.
     */
    var backPressedOnce: Boolean = false
    lateinit var toolbar: Toolbar

    /**
     * LABEL_VISIBILITY_LABELED shows the text label under every bottom-bar item, not only the
     * selected one, whatever the item count.
     */
    @SuppressLint("RestrictedApi")
    fun setupNavigation(view: BottomNavigationView) {
        view.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    /**
     * Held in a field so the same listener instance is attached in onCreate; it just forwards to
     * handleNavigationItem.
     */
    private val navigationListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item -> handleNavigationItem(item) }

    /**
     * Registered in onCreate for action "balance" and unregistered in onDestroy, so it only fires
     * while this activity exists.
     */
    private val balanceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // A broadcast without a "balance" extra sets null, which leaves the label empty.
                toolbar.findViewById<TextView>(com.galrelix.bigo.R.id.balance).text = intent.getStringExtra("balance")
                // News must be a JSON array text; an empty string is skipped, so an update can
                // change the balance without touching the news line.
                if (intent.hasExtra("news") && intent.getStringExtra("news") != null) {
                    val news = intent.getStringExtra("news")
                    if (news != "") {
                        showNews(JSONArray(news ?: ""))
                    }
                }
            }
        }
    }

    /**
     * Returning true makes the bottom bar mark the item as selected; any id not listed returns
     * false and the selection stays where it was.
     */
    private fun handleNavigationItem(item: MenuItem): Boolean {
        val tag = "frag"

        val params = Bundle()
        val fragment: Fragment
        when (item.itemId) {
            R.id.navigation_home -> {
                fragment = DashboardFragment()
                FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
                return true
            }
            R.id.prepaid_recharge -> {
                // The "type" argument picks the recharge kind inside RechargeFragment: 1 here for
                // prepaid, 4 for DTH below, and the drawer also uses 2.
                params.putInt("type", 1)
                fragment = RechargeFragment()
                fragment.arguments = params
                FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
                return true
            }
            R.id.dth_recharge -> {
                params.putInt("type", 4)
                fragment = RechargeFragment()
                fragment.arguments = params
                FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
                return true
            }
            R.id.navigation_history -> {
                fragment = RechargeHistoryFragment()
                FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
                return true
            }
            else -> return false
        }
    }

    /**
     * Called from the delayed Handler post in onBackPressed, ending the two-second window for a
     * second press.
     */
    private fun resetBackPressedFlag(activity: HomeActivity) {
        activity.backPressedOnce = false
    }

    /**
     * Receives the result of FirebaseMessaging's asynchronous token fetch; only a successful
     * task's token is stored through Auth, and failures are logged without a retry.
     */
    private fun onFcmTokenComplete(task: Task<String>) {
        if (task.isSuccessful) {
            Auth.saveFcmToken(task.result)
        } else {
            Log.w("FBE", "Fetching FCM registration token failed", task.exception)
        }
    }

    /**
     * Builds the drawer with the materialdrawerkt DSL. Every onClick returns false so the click is
     * not consumed, and the drawer then closes because closeOnClick is true.
     */
    private fun setupDrawer() {
        drawer = drawer {
            closeOnClick = true
            accountHeader {
                translucentStatusBar = true
                backgroundScaleType = ImageView.ScaleType.FIT_END
                background = R.drawable.nav_header
                // With no logged-in user no profile is added; the balance is cut to a whole
                // number, so 123.75 becomes 123.75f, then 123, shown as "123".
                Auth.getUser()?.let { user ->
                    profile(user.balance.toFloat().toInt().toString(), user.name) {}
                }
                profileImagesClickable = false
                textColorRes = android.R.color.black
                selectionListEnabledForSingleProfile = false
            }

            primaryItem("Home") {
                supportActionBar?.setTitle("Acmepay Recharge")
                onClick {
                    val fragment = DashboardFragment()
                    FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                    supportActionBar?.setTitle("Acmepay Recharge")
                    false
                }
            }

            expandableItem("Services") {
                secondaryItem("Prepaid Recharge") {
                    onClick {
                        val fragment = RechargeFragment()
                        // Same recharge fragment as the bottom bar, with type 1 for prepaid; DTH
                        // uses 4 and General Recharge uses 2.
                        fragment.arguments = bundleOf("type" to 1)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("DTH Recharge") {
                    onClick {
                        val fragment = RechargeFragment()
                        fragment.arguments = bundleOf("type" to 4)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("General Recharge") {
                    onClick {
                        val fragment = RechargeFragment()
                        fragment.arguments = bundleOf("type" to 2)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("Other Services") {
                    onClick {
                        val fragment = OtherServicesFragment()
                        // OtherServicesFragment also receives type 2, the same value as General
                        // Recharge.
                        fragment.arguments = bundleOf("type" to 2)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("Ledgers") {
                    onClick {
                        val fragment = LedgerFragment()
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }
            }

            divider {}

            expandableItem("History") {
                secondaryItem("Services History") {
                    onClick {
                        val fragment = RechargeHistoryFragment()
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("Received Transfers") {
                    onClick {
                        val fragment = TransferListFragment()
                        // The two transfer entries share one fragment: "received" with
                        // transfer=false lists incoming transfers, and "transfer" with
                        // transfer=true lists sent ones.
                        fragment.arguments = bundleOf("url" to "received", "transfer" to false)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }

                secondaryItem("Sent Transfers") {
                    onClick {
                        val fragment = TransferListFragment()
                        fragment.arguments = bundleOf("url" to "transfer", "transfer" to true)
                        FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "frag", 250)
                        false
                    }
                }
            }

            divider {}

            primaryItem("Users") {
                onClick {
                    val fragment = UsersFragment()
                    // Loaded under tag "user" where every other screen uses "frag".
                    FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, "user", 250)
                    false
                }
            }

            divider {}

            primaryItem("Logout") {
                onClick {
                    // finishAffinity closes this activity and those below it in the task, so
                    // pressing back on the login screen cannot return to a logged-out home.
                    Auth.logout()
                    toast("Logging out.")
                    val intent = Intent(this@HomeActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                    backPressedOnce = false
                    false
                }
            }

            primaryItem("Exit") {
                onClick {
                    // Only this activity is finished, unlike Logout, and the stored session is
                    // left untouched.
                    finish()
                    false
                }
            }

            divider {}

            footer {
                primaryItem {
                    icon = R.drawable.ic_supervisor_account_black_24dp
                    onClick {
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:" + "+15550100000")
                        // ACTION_CALL needs CALL_PHONE at runtime; without it the click returns
                        // early, placing no call and asking for no permission.
                        if (ActivityCompat.checkSelfPermission(
                                this@HomeActivity,
                                Manifest.permission.CALL_PHONE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return@onClick false
                        }
                        startActivity(intent)
                        false
                    }
                }
            }
        }
        // Links the drawer to the toolbar's navigation button; toolbar must already be assigned,
        // which onCreate does before calling this.
        drawer.actionBarDrawerToggle = ActionBarDrawerToggle(
            this, drawer.drawerLayout,
            toolbar, R.string.drawer_open, R.string.drawer_closed
        )
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for every layout this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up indicator is replaced with a menu icon so the toolbar button reads as the drawer
        // opener.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        val tag = "frag"

        // Shows the stored user's balance as a whole number right away; later broadcasts overwrite
        // it with the string they carry.
        toolbar.findViewById<TextView>(com.galrelix.bigo.R.id.balance).text =
            Auth.getUser()?.balance?.toFloat()?.toInt()?.toString()
        // Registered after toolbar is assigned because the receiver writes straight into the
        // toolbar.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            balanceReceiver, IntentFilter("balance"))
        if ("acmepay" == "otherbrand") {
            val params = Bundle()
            params.putInt("type", 1)
            val fragment = RechargeFragment()
            fragment.arguments = params
            FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
        } else {
            val fragment = DashboardFragment()
            FragmentUtils.loadFragment(fragment, this@HomeActivity, R.id.container, tag, 250)
        }
        val navigation = findViewById<BottomNavigationView>(com.galrelix.bigo.R.id.navigation)
        setupNavigation(navigation)
        setupDrawer()
        // The token arrives asynchronously; onFcmTokenComplete stores it whenever the task
        // finishes.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                onFcmTokenComplete(task)
            }
        findViewById<BottomNavigationView>(com.galrelix.bigo.R.id.navigation)
            .setOnNavigationItemSelectedListener(navigationListener)
        // Sent last, so a response that opens UpdateActivity or VerifyMobileActivity replaces a
        // screen that is already fully built.
        checkForUpdate()
    }

    /**
     * Posts the fixed pair iex=12 to the update endpoint under key "update", which selects the
     * update branch in requestApi's response handler.
     */
    fun checkForUpdate() {
        val keys = arrayListOf<String>("iex")
        val values = arrayListOf<String>("12")
        requestApi("ajax/update/check", "update", keys, values)
    }

    override fun onBackPressed() {
        // An open drawer takes the first back press, whatever fragment is showing.
        if (drawer.isDrawerOpen) {
            drawer.closeDrawer()
        } else {
            // The fragment currently in the container is compared by simple class name, so only
            // the dashboard gets the double-press guard.
            val f = supportFragmentManager.findFragmentById(R.id.container)
            val name = f?.javaClass?.simpleName
            if (name == DashboardFragment::class.java.simpleName) {
                // A second press inside the window finishes the activity; the lines below still
                // run, setting the flag and showing the snackbar once more.
                if (backPressedOnce) {
                    finish()
                }
                backPressedOnce = true
                Snackbar.make(
                    findViewById<RelativeLayout>(com.galrelix.bigo.R.id.home_layout), "Please click BACK again to exit",
                        Snackbar.LENGTH_SHORT).show()
                // The no-argument Handler posts to the calling thread's looper, here the main
                // thread, and clears the flag 2000 ms later.
                Handler().postDelayed({ resetBackPressedFlag(this@HomeActivity) }, 2000)
            } else {
                // On any other fragment the default behavior applies, which pops the back stack or
                // finishes the activity.
                super.onBackPressed()
            }
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver)
    }

    /**
     * names and params are parallel lists merged by ParamUtils.toParams into the POST body; key
     * only selects how the response is handled, and only "update" is handled.
     */
    fun requestApi(
        url: String,
        key: String,
        names: ArrayList<String>,
        params: ArrayList<String>
    ) {
        AndroidNetworking.post("https://recharge.example/api/" + url)
            .addBodyParameter(ParamUtils.toParams(names, params))
            .addHeaders("token", Auth.getUser()?.token)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Network and HTTP errors are only logged, with no retry and nothing shown to the
                // user.
                override fun onError(anError: ANError?) {
                    Log.w("DASH", anError?.errorDetail.toString() + '\n' + anError?.errorBody.toString())
                }

                override fun onResponse(response: JSONObject) {
                    // A response arriving after the activity began finishing is dropped so it
                    // cannot start activities or show UI on a closing screen.
                    if (!isFinishing) {
                        Log.w("DASH", response.toString())
                        if (key == "update") {
                            // optBoolean defaults to true, so a response without an "error" field
                            // goes to the warning branch.
                            if (!response.optBoolean("error", true)) {
                                if (response.has("news")) {
                                    showNews(response.optJSONArray("news"))
                                }
                                // The update and verification checks are independent: a response
                                // with update true and verified 0 starts both activities,
                                // UpdateActivity first.
                                if (response.optBoolean("update")) {
                                    startActivity<UpdateActivity>()
                                    finish()
                                }
                                // A missing "verified" counts as 0 and sends the user to mobile
                                // verification.
                                if (response.optInt("verified", 0) == 0) {
                                    startActivity<VerifyMobileActivity>()
                                    finish()
                                }
                            } else {
                                // In the error branch the response's "message" string is handed to
                                // the c_2 built here, and the lambda supplied with "Ok" finishes
                                // this activity.
                                val dialog = c_2(this@HomeActivity)
                                    .s(ContextCompat.getColor(this@HomeActivity, R.color.color_orange))
                                    .p(R.drawable.ic_warning)
                                    .r("Warning...!")
                                dialog.v(resources.getColor(R.color.black))
                                dialog.x(resources.getColor(R.color.black))
                                dialog.w("Ok") { finish() }
                                dialog.q(response.optString("message"))
                                dialog.t()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Joins each entry's "news" string with "\t|\t" between entries and none after the last, so
     * [{"news":"A"},{"news":"B"}] becomes "A\t|\tB"; an empty array leaves the current text
     * unchanged.
     */
    fun showNews(news: JSONArray) {
        if (news.length() > 0) {
            var listNews = ""
            for (i in 0 until news.length()) {
                listNews += if (i < news.length() - 1) {
                    // optString gives "" for an entry without a "news" field, so such an entry
                    // leaves an empty slot between separators.
                    news.optJSONObject(i).optString("news") + "\t|\t"
                } else {
                    news.optJSONObject(i).optString("news")
                }
            }
            findViewById<TextView>(com.galrelix.bigo.R.id.news)
                .text = listNews
            // A TextView configured for marquee scrolling only scrolls while selected, so the news
            // line is selected after its text is set.
            findViewById<TextView>(com.galrelix.bigo.R.id.news)
                .isSelected = true
        }
    }
}
