package com.ixravio.healthelife_android.presenter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ServerReplacement
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class WellnessRegistrationTest {
    private val server = ServerReplacement.start()

    @After
    fun stop() = server.close()

    @Test
    fun aFailedWellnessRegistrationSaysSoAndHomeRestartsTheApp() {
        val site = PortalScreenSupport(server)
        val broadcasts = mutableListOf<String>()
        LocalBroadcastManager.getInstance(site.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }, IntentFilter("restartApp"))

        val activity = site.open(realmId = null) { putExtra("isWellnessApp", true) } // an app without its own sign-in
        site.settle()
        assertEquals("We are unable to log you in right now. Go back home and try again.",
            activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        val home = activity.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals("Home", home.text.toString())
        home.performClick()
        site.settle()
        assertEquals(listOf("restartApp"), broadcasts)
        assertTrue(activity.isFinishing)
    }
}
