/*
 * Checks WalletManager against the Robolectric application context. The tests cover the following:
 * an account is created on first use and new instances reload it; importing a mnemonic replaces
 * the account and exporting returns it; an invalid mnemonic throws and leaves the account in
 * place; an asset opt-in runs off the main thread against the local chain server; and signatures
 * check out with both algosdk and BouncyCastle's Ed25519 verifier.
 */
package xyz.solleno.streampay.wallet

import com.algorand.algosdk.account.Account
import com.algorand.algosdk.crypto.Signature
import com.algorand.algosdk.transaction.SignedTransaction
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.util.Encoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.solleno.streampay.ChainServer
import xyz.solleno.streampay.waitUntil

@RunWith(RobolectricTestRunner::class)
class WalletManagerTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun `a new account is created once and reloaded`() {
        val wallet = WalletManager(context)
        assertFalse(wallet.hasAccount())
        // Reading address is what creates the account; hasAccount is false before it.
        val address = wallet.address
        assertTrue(wallet.hasAccount())
        assertEquals(address, WalletManager(context).address)
    }

    @Test
    fun `import replaces the account, export gives its mnemonic, an invalid one throws and keeps it`() {
        val imported = Account()
        val wallet = WalletManager(context)
        // Reading the address first ensures that an existing account is being replaced, not just a
        // first one created.
        wallet.address
        wallet.importAccount(imported.toMnemonic())
        assertEquals(imported.address.toString(), wallet.address)
        assertEquals(imported.toMnemonic(), WalletManager(context).getMnemonic())

        assertThrows(Exception::class.java) { wallet.importAccount("not a valid mnemonic") }
        assertEquals(imported.address.toString(), wallet.address)
        // The failed import changed neither the in-memory account nor the stored one.
        assertEquals(imported.address.toString(), WalletManager(context).address)
    }

    @Test
    fun `an opt-in started on the main thread leaves it free while the node is asked`() {
        val chain = ChainServer(null).start()
        try {
            val wallet = WalletManager(context)
            var txId: String? = null
            // Main.immediate starts the coroutine at once on the main thread. Because it is still
            // incomplete on the next line, optInAsset must have suspended rather than blocked
            // while waiting on the node.
            val optIn = CoroutineScope(Dispatchers.Main.immediate).launch { txId = wallet.optInAsset(10458941) }
            assertFalse(optIn.isCompleted)
            waitUntil { optIn.isCompleted }
            assertEquals("TX1", txId)
        } finally {
            chain.server.shutdown()
        }
    }

    @Test
    fun `signs bytes and transactions with the wallet key`() {
        val wallet = WalletManager(context)
        val data = "segment".toByteArray()
        // verifyBytes checks the signature against the wallet's own address.
        assertTrue(wallet.account.address.verifyBytes(data, Signature(wallet.signBytes(data))))

        val txn = Transaction.PaymentTransactionBuilder()
            .sender(wallet.address)
            .receiver(Account().address)
            .amount(1)
            .firstValid(1)
            .lastValid(100)
            .genesisHash(ByteArray(32))
            .build()
        // signTransaction returns msgpack-encoded bytes of a SignedTransaction, and the decoded
        // transaction must equal the one given.
        val signed = Encoder.decodeFromMsgPack(wallet.signTransaction(txn), SignedTransaction::class.java)
        assertEquals(txn, signed.tx)
        val verifier = Ed25519Signer().apply {
            // The 32 address bytes are the Ed25519 public key, so this checks the signature
            // without going through the wallet.
            init(false, Ed25519PublicKeyParameters(wallet.account.address.bytes, 0))
            txn.bytesToSign().let { update(it, 0, it.size) }
        }
        assertTrue(verifier.verifySignature(signed.sig.bytes))
    }
}
