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
import com.galrelix.bigo.auth.Auth
import com.galrelix.bigo.auth.LoginActivity
import com.galrelix.bigo.auth.VerifyMobileActivity
import com.galrelix.bigo.dashboard.DashboardFragment
import com.galrelix.bigo.update.UpdateActivity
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
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: RechargeServer

    @Before
    fun serveNewestVersion() = serve(12)

    @After
    fun stopServer() = server.stop()

    private fun serve(newest: Int) {
        server = RechargeServer(mapOf("t-asha" to true, "t-ravi" to false), newest, listOf("Offer A", "Offer B")).start()
        val port = server.port
        AndroidNetworking.initialize(context, OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build())
    }

    private fun storeUser(token: String) {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("name", "Asha").putString("balance", "12.75").putString("token", token).commit()
    }

    /** Launches Home and waits until the update check's reply or error has been handled. */
    private fun launch(): HomeActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        waitFor { ShadowLog.getLogsForTag("DASH").isNotEmpty() }
        idle(300)
        return activity
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("timed out")
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(activity: HomeActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The fragment in the container, its tag and its arguments. */
    private fun shown(activity: HomeActivity): String {
        val fragment = activity.supportFragmentManager.findFragmentById(com.galrelix.bigo.R.id.container)!!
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
        storeUser("t-asha")
        val activity = launch()
        assertEquals("12", text(activity, com.galrelix.bigo.R.id.balance))
        assertEquals("DashboardFragment frag", shown(activity))
        val header = activity.drawer.header
        assertEquals("12", header.findViewById<TextView>(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name).text)
        assertEquals("Asha", header.findViewById<TextView>(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_email).text)
        assertFalse(activity.isFinishing)
        assertNotNull(context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("fcm_token", null))
    }
}
