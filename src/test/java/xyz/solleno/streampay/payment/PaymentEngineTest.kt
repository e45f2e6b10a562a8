/*
 * Tests PaymentEngine against ChainServer. It builds an x402 payment for one segment request and
 * decodes the two Base64 msgpack transactions to check each field. The chain server starts when
 * the test instance is created, before the wallet and engine exist. Fresh accounts supply the fee
 * payer and the payee. The first test re-signs the transfer and recomputes the group ID from the
 * decoded data to prove they match the submitted values; the second test removes the fee payer
 * from the facilitator's reply.
 */
package xyz.solleno.streampay.payment

import android.util.Base64
import com.algorand.algosdk.account.Account
import com.algorand.algosdk.crypto.Digest
import com.algorand.algosdk.transaction.SignedTransaction
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.transaction.TxGroup
import com.algorand.algosdk.util.Encoder
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.solleno.streampay.ChainServer
import xyz.solleno.streampay.wallet.WalletManager

@RunWith(RobolectricTestRunner::class)
class PaymentEngineTest {

    private val feePayer = Account().address.toString()
    private val chain = ChainServer(feePayer).start()
    private val wallet = WalletManager(RuntimeEnvironment.getApplication())
    private val engine = PaymentEngine(wallet, OkHttpClient())
    private val payTo = Account().address.toString()

    @After
    fun stop() = chain.server.shutdown()

    /**
     * Amount and asset are strings; 200000 base units of the six-decimal USDC asset is 0.2 USDC.
     */
    private fun request() = engine.parseSegmentRequest(
        JSONObject().put("sessionId", "s1").put("segmentIndex", 3).put("amount", "200000")
            .put("asset", "10458941").put("network", "algorand:testnet").put("payTo", payTo)
    )

    @Test
    fun `builds a group of the unsigned fee payer transaction and the wallet's signed transfer`() = runBlocking {
        val envelope = engine.buildPayment(request())

        assertEquals("x402-avm", envelope.getString("railId"))
        val payload = envelope.getJSONObject("paymentPayload")
        assertEquals(feePayer, payload.getString("feePayer"))
        val transactions = payload.getJSONArray("transactions")
        assertEquals(2, transactions.length())
        val feeTxn = Encoder.decodeFromMsgPack(Base64.decode(transactions.getString(0), Base64.NO_WRAP), Transaction::class.java)
        val signedBytes = Base64.decode(transactions.getString(1), Base64.NO_WRAP)
        val signed = Encoder.decodeFromMsgPack(signedBytes, SignedTransaction::class.java)
        // The fee payer pays both fees; the transfer has none (decoding reads an absent fee as the minimum)
        assertEquals(BigInteger.valueOf(2000), feeTxn.fee)
        assertFalse((Encoder.decodeFromMsgPack(signedBytes, Map::class.java)["txn"] as Map<*, *>).containsKey("fee"))
        // Resets the fee that decoding filled in, so re-signing below yields identical bytes.
        signed.tx.fee = BigInteger.ZERO

        assertEquals(feePayer, feeTxn.sender.toString())
        assertEquals(payTo, feeTxn.receiver.toString())
        assertEquals(wallet.address, signed.tx.sender.toString())
        assertEquals(payTo, signed.tx.assetReceiver.toString())
        assertEquals(BigInteger.valueOf(200000), signed.tx.assetAmount)
        assertEquals(BigInteger.valueOf(10458941), signed.tx.xferAsset)
        // Signing the decoded transfer again with the wallet's key must reproduce the submitted
        // bytes exactly.
        assertEquals(Encoder.encodeToMsgPack(wallet.account.signTransaction(signed.tx)).toList(), signedBytes.toList())
        val group = feeTxn.group
        assertEquals(group, signed.tx.group)
        // A group ID is computed over transactions whose group field is empty, so both fields are
        // cleared before recomputing.
        feeTxn.group = Digest()
        signed.tx.group = Digest()
        assertEquals(group, TxGroup.computeGroupID(feeTxn, signed.tx))

        val requirements = envelope.getJSONObject("paymentRequirements")
        // The asset is named by the network, then asa/, then the asset id.
        assertEquals("algorand:testnet/asa/10458941", requirements.getString("asset"))
        assertEquals(payTo, requirements.getString("payTo"))
        assertEquals("200000", requirements.getString("maxAmountRequired"))
        // At least two requests reached ChainServer while the payment was built.
        assertTrue(chain.server.requestCount >= 2)
    }

    @Test
    fun `a facilitator without a fee payer fails the payment`() {
        // With no testnet fee payer in /supported, buildPayment must throw IllegalStateException.
        chain.feePayer = null
        assertThrows(IllegalStateException::class.java) { runBlocking { engine.buildPayment(request()) } }
    }
}
