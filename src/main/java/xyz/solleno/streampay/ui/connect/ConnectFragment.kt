/*
 * Drives the connect screen. It shows the wallet address, fetches ALGO and USDC balances from
 * algod, opens faucet pages, opts the wallet in to assets through a dialog, and fills the session
 * field from a QR scan. It then navigates to the player with the session settings as arguments.
 * Network calls run in coroutines on the view's lifecycle scope, so they stop with the view and
 * update the binding on the main thread. onCreateView sets the binding and onViewCreated sets the
 * wallet, and every click handler relies on both.
 */
package xyz.solleno.streampay.ui.connect

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.v2.client.common.AlgodClient
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.solleno.streampay.R
import xyz.solleno.streampay.databinding.DialogAddAssetBinding
import xyz.solleno.streampay.databinding.FragmentConnectBinding
import xyz.solleno.streampay.wallet.WalletManager

class ConnectFragment : Fragment() {

    companion object {
        // USDC ASA ID on testnet
        private const val USDC_TESTNET_ASA = 10458941L
    }

    private var _binding: FragmentConnectBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var wallet: WalletManager

    /**
     * Registered while the fragment is constructed, because activity-result launchers must exist
     * before the fragment starts. A cancelled scan returns null contents and leaves the field
     * unchanged.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { binding.sessionInput.setText(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConnectBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wallet = WalletManager(requireContext())
        binding.walletAddress.text = wallet.address

        binding.btnRefreshBalance.setOnClickListener { refreshBalance() }
        binding.btnAlgoFaucet.setOnClickListener { openUrl(getString(R.string.algo_faucet_url)) }
        binding.btnUsdcFaucet.setOnClickListener { openUrl(getString(R.string.usdc_faucet_url)) }
        binding.btnAddAsset.setOnClickListener { showAddAssetDialog() }
        binding.btnScanQr.setOnClickListener {
            scanLauncher.launch(ScanOptions().setPrompt("Scan the session QR code").setBeepEnabled(false))
        }
        binding.btnConnect.setOnClickListener { connect() }
    }

    private fun refreshBalance() {
        binding.statusText.text = "Refreshing balance..."
        // Bound to the view's lifecycle, so the coroutine is cancelled when the view is destroyed
        // and never writes to a nulled binding.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    // Always uses port 443 and an empty API token, whatever ALGOD_URL holds. A
                    // non-success reply becomes an exception, and its message lands in the status
                    // text.
                    val response = AlgodClient(WalletManager.ALGOD_URL, 443, "").AccountInformation(Address(wallet.address)).execute()
                    if (!response.isSuccessful) throw Exception(response.message())
                    response.body()
                }
                // ALGO has six decimals (microAlgos), and so does USDC.
                val usdc = info.assets?.firstOrNull { it.assetId == USDC_TESTNET_ASA }?.amount?.toLong() ?: 0L
                // For example, 2500000 microAlgos divided by one million gives 2.500000 ALGO.
                binding.algoBalance.text = "${String.format("%.6f", info.amount / 1_000_000.0)} ALGO"
                binding.usdcBalance.text = "${String.format("%.6f", usdc / 1_000_000.0)} USDC"
                binding.statusText.text = "Balance updated"
            } catch (e: Exception) {
                binding.statusText.text = "Balance error: ${e.message}"
            }
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun showAddAssetDialog() {
        val dialogBinding = DialogAddAssetBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(requireContext(), R.style.Theme_StreamPay)
            .setView(dialogBinding.root)
            .create()

        // Shared by the by-id and USDC buttons. The status shows either the returned transaction
        // id or the failure message, and each press launches a separate opt-in.
        fun optIn(assetId: Long) {
            dialogBinding.optinStatus.text = "Opting in to ASA $assetId..."
            viewLifecycleOwner.lifecycleScope.launch {
                dialogBinding.optinStatus.text = try {
                    "Opted in to ASA $assetId: tx ${wallet.optInAsset(assetId)}"
                } catch (e: Exception) {
                    "Opt-in failed: ${e.message}"
                }
            }
        }

        dialogBinding.btnOptin.setOnClickListener {
            // Spaces are trimmed, so " 31566704 " opts in to 31566704. Blank or non-numeric input
            // gives null, and no request is sent.
            val assetId = dialogBinding.asaIdInput.text?.toString()?.trim()?.toLongOrNull()
            if (assetId == null) {
                dialogBinding.optinStatus.text = "Enter a numeric ASA ID"
            } else {
                optIn(assetId)
            }
        }
        dialogBinding.btnOptinUsdc.setOnClickListener { optIn(USDC_TESTNET_ASA) }
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun connect() {
        // A null or whitespace-only field becomes empty, and the method stops before navigating.
        val sessionId = binding.sessionInput.text?.toString()?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            binding.statusText.text = "Enter a session ID or scan its QR code"
            return
        }
        val args = Bundle().apply {
            putString("sessionId", sessionId)
            putBoolean("autoPay", binding.autopayToggle.isChecked)
            // The budget cap is passed on as raw text, possibly empty; this screen does not parse
            // it.
            putString("budgetCap", binding.budgetCapInput.text?.toString().orEmpty())
        }
        findNavController().navigate(R.id.action_connect_to_player, args)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the destroyed view. Until the next onCreateView, binding throws.
        _binding = null
    }
}
