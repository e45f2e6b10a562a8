package xyz.solleno.streampay.wallet

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.algorand.algosdk.account.Account
import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.util.Encoder
import com.algorand.algosdk.v2.client.common.AlgodClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.Security

/**
 * Manages wallet creation, mnemonic storage, and signing.
 *
 * Registers BouncyCastle as a JCA provider to enable Ed25519 key support.
 */
class WalletManager(private val context: Context) {

    companion object {
        private const val TAG = "WalletManager"
        private const val PREFS_NAME = "streampay_wallet"
        private const val KEY_MNEMONIC = "account_mnemonic"
        // The algod server (setting streampay.algod_url); the clients keep port 443
        internal val ALGOD_URL get() = System.getProperty("streampay.algod_url", "https://testnet-api.algonode.cloud")

        init {
            // Replace any existing BC provider with the bundled BouncyCastle at top priority
            Security.removeProvider("BC")
            // Position 1 gives this provider precedence over any platform provider for algorithms
            // both supply.
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private var _account: Account? = null

    val account: Account
        get() {
            // The account is created or loaded lazily on first use; with no stored mnemonic a
            // fresh key is generated and persisted, so later reads return the same account.
            if (_account == null) {
                val stored = prefs.getString(KEY_MNEMONIC, null)
                if (stored != null) {
                    _account = Account(stored)
                } else {
                    _account = Account()
                    // apply() writes asynchronously, so the in-memory account is already set even
                    // if the write has not reached disk yet.
                    prefs.edit().putString(KEY_MNEMONIC, _account!!.toMnemonic()).apply()
                    Log.d(TAG, "Created new account: ${_account!!.address}")
                }
            }
            return _account!!
        }

    val address: String
        get() = account.address.toString()

    /**
     * Sign arbitrary bytes.
     */
    fun signBytes(data: ByteArray): ByteArray {
        return account.signBytes(data).bytes
    }

    /**
     * Sign an Algorand transaction and return the msgpack-encoded signed bytes.
     */
    fun signTransaction(txn: Transaction): ByteArray {
        val signedTxn = account.signTransaction(txn)
        return Encoder.encodeToMsgPack(signedTxn)
    }

    /**
     * Get the mnemonic for backup/display.
     */
    fun getMnemonic(): String {
        return account.toMnemonic()
    }

    fun hasAccount(): Boolean {
        // Checks storage rather than _account, so it stays false until the account getter or
        // importAccount has stored a mnemonic.
        return prefs.getString(KEY_MNEMONIC, null) != null
    }

    fun importAccount(mnemonic: String) {
        // Parsing the mnemonic first means an invalid phrase throws before the stored one or the
        // cached account is replaced.
        val acct = Account(mnemonic)
        prefs.edit().putString(KEY_MNEMONIC, acct.toMnemonic()).apply()
        // Replaces the cached account so later signing uses the imported key without rereading
        // storage.
        _account = acct
        Log.d(TAG, "Imported account: ${acct.address}")
    }

    /**
     * Opt the wallet into an ASA.
     * Sends a 0-amount ASA transfer to self, which is the opt-in transaction. The node calls block,
     * so they run on the IO dispatcher whatever the caller's.
     */
    suspend fun optInAsset(assetId: Long): String {
        val algodClient = AlgodClient(ALGOD_URL, 443, "")

        val responseTxnParams = withContext(Dispatchers.IO) { algodClient.TransactionParams().execute() }
        if (!responseTxnParams.isSuccessful) throw Exception(responseTxnParams.message())
        val txnParams = responseTxnParams.body()

        // ASA opt-in = 0-amount asset transfer from self to self
        val optInTxn = Transaction.AssetAcceptTransactionBuilder()
            .sender(Address(address))
            .assetIndex(assetId)
            .suggestedParams(txnParams)
            .build()

        val signedTxn = account.signTransaction(optInTxn)
        val encodedBytes = Encoder.encodeToMsgPack(signedTxn)

        // The opt-in is signed locally and submitted as raw msgpack bytes; a rejected submission
        // surfaces as an exception carrying the HTTP message.
        val response = withContext(Dispatchers.IO) { algodClient.RawTransaction().rawtxn(encodedBytes).execute() }
        if (response.isSuccessful) {
            val txId = response.body().txId
            Log.d(TAG, "Asset opt-in tx: $txId (ASA $assetId)")
            return txId!!
        } else {
            throw Exception(response.message())
        }
    }
}
