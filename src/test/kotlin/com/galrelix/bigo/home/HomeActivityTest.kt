/*
 * Runs HomeActivity under Robolectric against a loopback RechargeServer and checks what it shows
 * and what it starts for each kind of reply. Each test writes a user into the same "auth"
 * preferences that Auth reads, starts a server and routes AndroidNetworking's OkHttp client to it.
 * launch() then waits for the update check before any assertion. The HTTP call runs on a real
 * thread, so waitFor sleeps while idling the paused main looper, which delivers the posted reply.
 * Every screen switch is followed by idle(300) before shown() reads the container.
 */
package com.galrelix.bigo.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.androidnetworking.AndroidNetworking
import com.galrelix.bigo.R
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.bigo.update.UpdateActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.mikepenz.materialdrawer.model.AbstractDrawerItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.Nameable
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import recharge.example.RechargeServer
import java.time.Duration

/**
 * Each test starts HomeActivity as the launcher does, against the stand-in backend on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private lateinit var server: RechargeServer

    @Before
    fun serveNewestVersionToAsha() {
        // With newest 12, the server answers update false for an iex of 12 or more.
        // olderVersionStartsUpdate raises this to 13, so the same app then gets true.
        serve(12)
        storeUser("t-asha")
    }

    @After
    fun stopServer() = server.stop()

    private fun serve(newest: Int) {
        // t-asha is verified and t-ravi is known but unverified. Any other token, or none, gets
        // the server's error reply.
        server = RechargeServer(mapOf("t-asha" to true, "t-ravi" to false), newest, listOf("Offer A", "Offer B")).start()
        val port = server.port
        AndroidNetworking.initialize(context, OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build())
    }

    private fun storeUser(token: String) {
        // The balance is stored as 12.75; opensHome expects the screen to show 12.
        prefs.edit().putString("name", "Asha").putString("balance", "12.75").putString("token", token).commit()
    }

    /** Launches Home and waits until the update check's reply or error has been handled. */
    private fun launch(): HomeActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // setup() runs create, start, postCreate, resume and visible before returning.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // ShadowLog keeps entries for the whole test, so a second launch in one test finds the
        // first launch's DASH entry and returns at once.
        waitFor { ShadowLog.getLogsForTag("DASH").isNotEmpty() }
        // Gives posted work, such as a delayed fragment load, 300 ms of looper time.
        idle(300)
        return activity
    }

    private fun waitFor(done: () -> Boolean) {
        // At most 400 polls 25 ms apart, about 10 s, before failing.
        repeat(400) {
            if (done()) return
            // This is a real sleep: OkHttp runs the call on its own thread, and the result only
            // reaches the listener once the main looper is idled.
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("timed out")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(activity: HomeActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The fragment in the container, its tag and its arguments. */
    private fun shown(activity: HomeActivity): String {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!
        // Keys are sorted so the text is stable. With type=1 this gives "RechargeFragment frag
        // [type=1]"; with no Bundle, the brackets are left out.
        val args = fragment.arguments?.let { b -> b.keySet().sorted().map { "$it=${b.get(it)}" } }
        return "${fragment.javaClass.simpleName} ${fragment.tag} ${args ?: ""}".trim()
    }

    private fun click(item: IDrawerItem<*, *>) =
        (item as AbstractDrawerItem<*, *>).onDrawerItemClickListener.onItemClick(null, 0, item)

    private fun drawerItem(activity: HomeActivity, name: String): IDrawerItem<*, *> =
        activity.drawer.drawerItems.flatMap { listOf(it) + ((it as? ExpandableDrawerItem)?.subItems ?: listOf()) }
            .first { (it as? Nameable<*>)?.name?.text == name }

    @Test
    fun opensHome() {
        val activity = launch()
        assertEquals("12", text(activity, R.id.balance))
        assertEquals("DashboardFragment frag", shown(activity))
        val header = activity.drawer.header
        // The header's name field holds the balance and its email field holds the user's name.
        assertEquals("12", header.findViewById<TextView>(R.id.material_drawer_account_header_name).text)
        assertEquals("Asha", header.findViewById<TextView>(R.id.material_drawer_account_header_email).text)
        assertEquals("Offer A\t|\tOffer B", text(activity, R.id.news))
        assertFalse(activity.isFinishing)
        // A push token is stored under fcm_token during launch.
        assertNotNull(prefs.getString("fcm_token", null))
    }

    @Test
    fun opensWithoutUserAndShowsTheServersWarning() {
        // Clearing the preferences leaves no token, which the server answers with the error
        // message checked below.
        prefs.edit().clear().commit()
        val activity = launch()
        assertEquals("", text(activity, R.id.balance))
        assertEquals("", activity.drawer.header.findViewById<TextView>(R.id.material_drawer_account_header_name).text)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unknown token: sign in again.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The dialog's only button finishes Home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(10)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun olderVersionStartsUpdate() {
        // The @Before server has to be stopped before server is replaced, since @After stops only
        // the current one.
        server.stop()
        serve(13)
        val activity = launch()
        assertEquals(UpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unverifiedUserStartsVerifyMobile() {
        // Overwrites the @Before token with t-ravi, whom the server reports as verified 0.
        storeUser("t-ravi")
        val activity = launch()
        assertEquals(VerifyMobileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun networkErrorIsOnlyLogged() {
        // The interceptor still targets the stopped server's port, so the call fails with an
        // IOException and is reported as connectionError.
        server.stop()
        val activity = launch()
        assertTrue(ShadowLog.getLogsForTag("DASH").single().msg.contains("connectionError"))
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bottomBarLoadsEachScreen() {
        val activity = launch()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, navigation.labelVisibilityMode)
        assertEquals(listOf("Home", "Prepaid", "DTH", "History"), (0 until 4).map { navigation.menu.getItem(it).title.toString() })
        for ((id, expected) in listOf(
            R.id.prepaid_recharge to "RechargeFragment frag [type=1]",
            R.id.dth_recharge to "RechargeFragment frag [type=4]",
            R.id.navigation_history to "RechargeHistoryFragment frag",
            R.id.navigation_home to "DashboardFragment frag"
        )) {
            navigation.selectedItemId = id
            idle(300)
            assertEquals(expected, shown(activity))
        }
        navigation.menu.add(0, 99, 0, "Other")
        // Home does not handle this id and refuses it, so the selection stays on Home, the last
        // item chosen above.
        navigation.selectedItemId = 99
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
    }

    @Test
    fun drawerItemsLoadEachScreen() {
        val activity = launch()
        for ((name, expected) in listOf(
            "Prepaid Recharge" to "RechargeFragment frag [type=1]",
            "DTH Recharge" to "RechargeFragment frag [type=4]",
            "General Recharge" to "RechargeFragment frag [type=2]",
            "Other Services" to "OtherServicesFragment frag [type=2]",
            "Ledgers" to "LedgerFragment frag",
            "Services History" to "RechargeHistoryFragment frag",
            "Received Transfers" to "TransferListFragment frag [transfer=false, url=received]",
            "Sent Transfers" to "TransferListFragment frag [transfer=true, url=transfer]",
            "Users" to "UsersFragment user",
            "Home" to "DashboardFragment frag"
        )) {
            click(drawerItem(activity, name))
            idle(300)
            assertEquals(expected, shown(activity))
        }
    }

    @Test
    fun logoutAndExit() {
        val home = launch()
        // Logout removes the stored token, so the second launch below runs with no user.
        click(drawerItem(home, "Logout"))
        assertNull(Auth.getUser())
        assertEquals("Logging out.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)

        val other = launch()
        click(drawerItem(other, "Exit"))
        assertTrue(other.isFinishing)
    }

    @Test
    fun footerCallsOnlyWithCallPermission() {
        val activity = launch()
        val footer = activity.drawer.stickyFooter as android.view.ViewGroup
        // The footer's child views carry their drawer items as tags, and exactly one must be
        // present.
        val call = (0 until footer.childCount).map { footer.getChildAt(it).tag }.filterIsInstance<IDrawerItem<*, *>>().single()
        click(call)
        // Without CALL_PHONE granted, the click starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE)
        click(call)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:+15550100000", intent.data.toString())
    }

    @Test
    fun balanceBroadcastSetsBalanceAndNews() {
        val activity = launch()
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // The balance extra is shown as sent; the news extra is a JSON array of objects with a
        // news field.
        broadcasts.sendBroadcast(Intent("balance").putExtra("balance", "40").putExtra("news", "[{\"news\":\"Flash sale\"}]"))
        idle(10)
        assertEquals("40", text(activity, R.id.balance))
        assertEquals("Flash sale", text(activity, R.id.news))
        // A missing balance extra clears the balance text, while an empty news string leaves the
        // old news in place.
        broadcasts.sendBroadcast(Intent("balance").putExtra("news", ""))
        idle(10)
        assertEquals("", text(activity, R.id.balance))
        assertEquals("Flash sale", text(activity, R.id.news))
    }

    @Test
    fun showNewsSeparatesItemsAndKeepsTextWhenEmpty() {
        val activity = launch()
        val news = activity.findViewById<TextView>(R.id.news)
        // Cleared first, so a true value afterwards can only come from showNews.
        news.isSelected = false
        activity.showNews(JSONArray("[{\"news\":\"A\"},{\"news\":\"B\"},{\"news\":\"C\"}]"))
        assertEquals("A\t|\tB\t|\tC", news.text.toString())
        assertTrue(news.isSelected)
        activity.showNews(JSONArray())
        assertEquals("A\t|\tB\t|\tC", news.text.toString())
    }

    @Test
    fun backClosesDrawerThenExitsOnSecondPress() {
        val activity = launch()
        // Passing false opens the drawer without animation, so it is fully open at once.
        activity.drawer.drawerLayout.openDrawer(GravityCompat.START, false)
        // Closing animates, so the looper clock runs on until the slide ends.
        activity.onBackPressed()
        idle(1000)
        activity.drawer.drawerLayout.computeScroll() // the frame that ends the closing slide
        idle(10)
        assertFalse(activity.drawer.isDrawerOpen)
        // The first back press with the drawer closed shows a snackbar instead of finishing.
        activity.onBackPressed()
        idle(10)
        assertNotNull(activity.findViewById(R.id.snackbar_text))
        // After 2.1 s the earlier press no longer counts. The next press only shows the prompt
        // again, and the press right after it finishes.
        idle(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = launch()
        // Away from the dashboard, one back press finishes at once.
        click(drawerItem(other, "Ledgers"))
        idle(300)
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }
}
