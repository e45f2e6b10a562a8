/*
 * Runs MainActivity under Robolectric, with ChainServer serving algod and the facilitator, and
 * drives the connect screen through its real views. Each test starts from a freshly set up
 * activity. @After tears the activity down and then always shuts the server down. Clicks run on
 * the test thread, while waitUntil awaits network replies by running the main looper until the
 * screen shows the result.
 */
package xyz.solleno.streampay.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.algorand.algosdk.account.Account
import com.algorand.algosdk.transaction.SignedTransaction
import com.algorand.algosdk.util.Encoder
import com.google.zxing.client.android.Intents
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import xyz.solleno.streampay.ChainServer
import xyz.solleno.streampay.MainActivity
import xyz.solleno.streampay.R
import xyz.solleno.streampay.waitUntil

@RunWith(RobolectricTestRunner::class)
class ConnectFragmentTest {

    /**
     * Declared first, so the server starts and sets its properties before the activity below is
     * built.
     */
    private val chain = ChainServer(Account().address.toString()).start()
    private var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    @After
    fun stop() {
        try {
            // The finally block shuts the server down even if tearing down the activity throws.
            controller.pause().stop().destroy()
        } finally {
            chain.server.shutdown()
        }
    }

    /**
     * These helpers look views up by id and fail at once if the id is absent from that root.
     */
    private fun text(id: Int, root: Activity = activity) = root.requireViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.requireViewById<TextView>(id).performClick()
    private fun Dialog.click(id: Int) = requireViewById<TextView>(id).performClick()
    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun `starts on the connect screen with a wallet address that survives a restart`() {
        // These fixed numeric ids must keep resolving to these resource entry names.
        assertEquals("btn_connect", activity.resources.getResourceEntryName(0x7f08006d))
        assertEquals("action", activity.resources.getResourceEntryName(0x7f030002))
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.connectFragment, navController.currentDestination!!.id)
        val address = text(R.id.wallet_address)
        // An Algorand address is 58 characters long.
        assertEquals(58, address.length)

        // Destroys and rebuilds the activity; the new WalletManager must load the same address.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(address, text(R.id.wallet_address))
    }

    @Test
    fun `refresh shows the balances that algod gives, and its failure in the status`() {
        click(R.id.btn_refresh_balance)
        waitUntil { text(R.id.status_text) == "Balance updated" }
        // ChainServer reports 2500000 microAlgos and 1750000 USDC units, each divided by one
        // million for display.
        assertEquals("2.500000 ALGO", text(R.id.algo_balance))
        assertEquals("1.750000 USDC", text(R.id.usdc_balance))

        // Account lookups now get a 500 reply, which the screen reports in its status text.
        chain.failAccounts = true
        click(R.id.btn_refresh_balance)
        waitUntil { text(R.id.status_text).startsWith("Balance error") }
    }

    @Test
    fun `faucet buttons open their pages`() {
        click(R.id.btn_algo_faucet)
        val algo = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, algo.action)
        assertEquals(activity.getString(R.string.algo_faucet_url), algo.dataString)
        click(R.id.btn_usdc_faucet)
        assertEquals(activity.getString(R.string.usdc_faucet_url), shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun `add asset opts in by id and to USDC, refuses an empty id, and cancels`() {
        click(R.id.btn_add_asset)
        val dialog = ShadowDialog.getLatestDialog()
        // With the id field empty, no transaction is submitted.
        dialog.click(R.id.btn_optin)
        assertEquals("Enter a numeric ASA ID", dialog.text(R.id.optin_status))
        assertTrue(chain.submitted.isEmpty())

        dialog.requireViewById<TextView>(R.id.asa_id_input).text = "31566704"
        dialog.click(R.id.btn_optin)
        // TX1 and TX2 are ChainServer's ids for the first and second submissions.
        waitUntil { dialog.text(R.id.optin_status).endsWith("tx TX1") }
        dialog.click(R.id.btn_optin_usdc)
        waitUntil { dialog.text(R.id.optin_status).endsWith("tx TX2") }

        val wallet = text(R.id.wallet_address)
        val optIns = chain.submitted.map { Encoder.decodeFromMsgPack(it, SignedTransaction::class.java).tx }
        // Submissions arrive in click order: the typed id first, then the USDC asset.
        assertEquals(listOf(BigInteger.valueOf(31566704), BigInteger.valueOf(10458941)), optIns.map { it.xferAsset })
        // Each opt-in is an asset transfer from the wallet to itself.
        assertTrue(optIns.all { it.sender.toString() == wallet && it.assetReceiver.toString() == wallet })

        dialog.click(R.id.btn_cancel)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `a scanned code fills the session field`() {
        click(R.id.btn_scan_qr)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        // Delivers a scan result to the registered launcher, as the scanner activity would.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "session-42"))
        assertEquals("session-42", text(R.id.session_input))
    }

    @Test
    fun `connect refuses an empty session and opens the player with its arguments`() {
        // Points signaling at a port with no listener before the player screen opens.
        System.setProperty("streampay.signal_url", "http://127.0.0.1:1")
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        click(R.id.btn_connect)
        assertEquals("Enter a session ID or scan its QR code", text(R.id.status_text))
        assertEquals(R.id.connectFragment, navController.currentDestination!!.id)

        activity.requireViewById<TextView>(R.id.session_input).text = "session-7"
        activity.requireViewById<TextView>(R.id.budget_cap_input).text = "300000"
        // One click leaves autoPay false, so the toggle starts checked.
        click(R.id.autopay_toggle)
        click(R.id.btn_connect)
        // Runs the looper until the player is the current destination.
        waitUntil { navController.currentDestination!!.id == R.id.playerFragment }
        val args = navController.currentBackStackEntry!!.arguments!!
        assertEquals("session-7", args.getString("sessionId"))
        assertFalse(args.getBoolean("autoPay"))
        assertEquals("300000", args.getString("budgetCap"))
    }
}
