package xyz.solleno.streampay.payment

import android.util.Base64
import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.transaction.TxGroup
import com.algorand.algosdk.util.Encoder
import com.algorand.algosdk.v2.client.common.AlgodClient
import com.algorand.algosdk.v2.client.model.TransactionParametersResponse
import java.math.BigInteger
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import ru.gildor.coroutines.okhttp.await
import xyz.solleno.streampay.wallet.WalletManager

/**
 * Payment Engine
 *
 * Builds x402-avm payment envelopes using algosdk-java for:
 * 1. Atomic group construction (fee payer sponsors client)
 * 2. Client signing via the WalletManager account
 * 3. Wire-format x402-avm envelope construction
 *
 * AVM Pattern:
 * - Transaction 0: Fee payer pays 0 ALGO to the recipient, and the fees of both transactions
 * - Transaction 1: Client transfers the ASA to recipient
 * - Both transactions are grouped atomically via group ID
 * - Client partially signs: only their ASA transfer
 */
class PaymentEngine(
    private val wallet: WalletManager,
    private val httpClient: OkHttpClient
) {
    companion object {
        private const val TAG = "PaymentEngine"
        // USDC ASA ID on testnet
        private const val USDC_TESTNET_ASA = 10458941L
        private val ALGOD_URL get() = WalletManager.ALGOD_URL
        /**
         * The facilitator URL can be overridden through a system property and is read again on
         * each access.
         */
        private val FACILITATOR_URL get() = System.getProperty("streampay.facilitator_url", "https://facilitator.example")
    }

    // Cached algod client and fee payer address
    private var algodClient: AlgodClient? = null
    private var feePayer: String? = null

    /**
     * Fetch fee payer from facilitator /supported endpoint.
     */
    suspend fun fetchFeePayer(): String {
        // Once fetched, the fee payer address is reused for the life of this engine without
        // another request.
        if (feePayer != null) return feePayer!!

        val request = Request.Builder()
            .url("$FACILITATOR_URL/supported")
            .get()
            .build()

        val response = httpClient.newCall(request).await()
        // The body can be read only once. A non-JSON body or a missing x402Version1 key throws
        // JSONException.
        val json = JSONObject(response.body!!.string())
        val x402Version1 = json.getJSONObject("x402Version1")
        val networkKeys = x402Version1.keys()
        // Only the first network entry under x402Version1 is read. If there is none, feePayer
        // stays null and the call below throws.
        if (networkKeys.hasNext()) {
            val networkData = x402Version1.getJSONObject(networkKeys.next())
            feePayer = networkData.getString("feePayer")
        }

        return feePayer ?: throw IllegalStateException("No fee payer found from facilitator")
    }

    /**
     * Get suggested transaction params from Algod; the blocking call runs on the IO dispatcher.
     */
    private suspend fun getSuggestedParams(): TransactionParametersResponse {
        if (algodClient == null) {
            // The client is created lazily and reused, with port 443 and an empty API token.
            algodClient = AlgodClient(ALGOD_URL, 443, "")
        }
        val response = withContext(Dispatchers.IO) { algodClient!!.TransactionParams().execute() }
        if (!response.isSuccessful) throw Exception(response.message())
        return response.body()
    }

    /**
     * Build an atomic transaction group for x402-avm payment.
     *
     * Group structure:
     * [0] Fee payer txn: PaymentTransaction, 0 ALGO -> payTo
     * [1] Client txn:    AssetTransferTransaction, asset -> payTo
     *
     * @param request Incoming segment payment request
     * @return JSON envelope for the payment response
     */
    suspend fun buildPayment(request: PaymentRequest): JSONObject {
        val feePayerAddress = fetchFeePayer()
        val params = getSuggestedParams()

        // [0] Fee payer transaction: 0 ALGO payment
        val feePayerTxn = Transaction.PaymentTransactionBuilder()
            .sender(Address(feePayerAddress))
            .receiver(Address(request.payTo))
            .amount(0)
            .suggestedParams(params)
            .build()

        // [1] Client ASA transfer transaction
        val assetId = request.asset.toLong()
        // toLong() throws NumberFormatException if amount or asset is not a whole number. The same
        // amount string is echoed as maxAmountRequired.
        val assetTxn = Transaction.AssetTransferTransactionBuilder()
            .sender(Address(wallet.address))
            .assetReceiver(Address(request.payTo))
            .assetAmount(request.amount.toLong())
            .assetIndex(assetId)
            .suggestedParams(params)
            .build()

        // The fee payer pools the group's fees: the client's transfer carries none
        feePayerTxn.fee = feePayerTxn.fee.add(assetTxn.fee)
        // Both fee changes must happen before assignGroupID, because the group ID covers each
        // transaction's contents, including its fee.
        assetTxn.fee = BigInteger.ZERO

        // Assign group ID (atomic)
        val txns = TxGroup.assignGroupID(feePayerTxn, assetTxn)

        // Sign ONLY the client's transaction; feePayerTxn is left unsigned.
        val signedAssetTxnObj = wallet.account.signTransaction(txns[1])
        val signedAssetTxnBytes = Encoder.encodeToMsgPack(signedAssetTxnObj)
        // Unsigned fee payer: send as raw msgpack bytes (no signature field)
        val unsignedFeePayerBytes = Encoder.encodeToMsgPack(txns[0])

        // Build wire-format x402-avm envelope
        val paymentPayload = JSONObject().apply {
            // Array order must match group order: index 0 is the fee payer transaction, index 1 is
            // the client's signed transfer.
            put("transactions", JSONArray().apply {
                put(Base64.encodeToString(unsignedFeePayerBytes, Base64.NO_WRAP))
                put(Base64.encodeToString(signedAssetTxnBytes, Base64.NO_WRAP))
            })
            put("feePayer", feePayerAddress)
        }

        val paymentRequirements = JSONObject().apply {
            put("scheme", "exact")
            put("network", request.network)
            put("payTo", request.payTo)
            put("maxAmountRequired", request.amount)
            // For example, "algorand:testnet" gives "testnet". A network string with no colon is
            // used whole.
            val networkSuffix = request.network.split(":").lastOrNull() ?: "testnet"
            put("asset", "algorand:$networkSuffix/asa/$assetId")
            put("extra", JSONObject().apply {
                put("name", "USDC")
                put("version", "1.0")
            })
        }

        val payment = JSONObject().apply {
            put("railId", "x402-avm")
            put("version", 1)
            // A fresh random nonce is generated for every envelope, so building the same request
            // twice gives different envelopes.
            put("nonce", UUID.randomUUID().toString())
            put("paymentPayload", paymentPayload)
            put("paymentRequirements", paymentRequirements)
        }

        return payment
    }

    /**
     * Parse a segment payment request from the server.
     */
    fun parseSegmentRequest(json: JSONObject): PaymentRequest {
        // payFrom always comes from the local wallet, never from the server JSON. Any missing
        // field throws JSONException.
        return PaymentRequest(
            sessionId = json.getString("sessionId"),
            segmentIndex = json.getInt("segmentIndex"),
            amount = json.getString("amount"),
            asset = json.getString("asset"),
            network = json.getString("network"),
            payTo = json.getString("payTo"),
            payFrom = wallet.address
        )
    }

    /**
     * Data class for incoming payment requests.
     */
    data class PaymentRequest(
        val sessionId: String,
        val segmentIndex: Int,
        val amount: String,
        val asset: String,
        val network: String,
        val payTo: String,
        val payFrom: String
    )
}
