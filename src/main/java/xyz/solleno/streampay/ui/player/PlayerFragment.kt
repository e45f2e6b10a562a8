/*
 * Plays a paid WebRTC stream and pays the provider for each segment it asks for over a
 * DataChannel. onViewCreated reads the sessionId, autoPay and budgetCap arguments, sets up the
 * renderer and launches connectToStream. That method opens signaling, links the wallet, fetches
 * the provider's offer, answers it and trades ICE candidates. The provider's DataChannel goes
 * through wireDCHandler to handleDCMessage, which passes segment:request messages to
 * handlePaymentRequest; that either asks for consent or checks the budget before
 * buildAndSendPayment signs and returns a payload. autoPay, budgetCap, consentGiven, totalSpent
 * and segmentsPaid are shared across these callbacks, and totalSpent is read and changed under a
 * lock on the fragment.
 */
package xyz.solleno.streampay.ui.player

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import xyz.solleno.streampay.R
import xyz.solleno.streampay.auth.FidoAuth
import xyz.solleno.streampay.databinding.FragmentPlayerBinding
import xyz.solleno.streampay.payment.PaymentEngine
import xyz.solleno.streampay.signaling.PeerClient
import xyz.solleno.streampay.signaling.SignalClient
import xyz.solleno.streampay.wallet.WalletManager

class PlayerFragment : Fragment() {

    companion object {
        private const val TAG = "PlayerFragment"
        /**
         * Read again from the system property on every access, with a built-in default when the
         * property is unset.
         */
        private val AUTH_URL get() = System.getProperty("streampay.signal_url", "https://signal.example")
    }

    private var _binding: FragmentPlayerBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView; code that can run late reads
     * _binding instead.
     */
    private val binding get() = _binding!!

    private val httpClient = OkHttpClient()
    private lateinit var wallet: WalletManager
    private lateinit var fidoAuth: FidoAuth
    private lateinit var paymentEngine: PaymentEngine
    private var eglBase: EglBase? = null

    var signalClient: SignalClient? = null
    var peerClient: PeerClient? = null

    private var autoPay = true
    /**
     * Kept as text in base units and parsed only when a payment is checked, so any value typed in
     * the dialog is stored unchanged.
     */
    private var budgetCap = "200000"
    /**
     * Base units of every payment counted so far, including payments still being built;
     * updateStats shows it divided by 1,000,000.
     */
    private var totalSpent = 0L
    private var segmentsPaid = 0
    /**
     * Set only by the approve button in the consent dialog; until then every payment request opens
     * the dialog.
     */
    private var consentGiven = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wallet = WalletManager(requireContext())
        fidoAuth = FidoAuth(httpClient)
        paymentEngine = PaymentEngine(wallet, httpClient)

        // Without a sessionId nothing else is set up: no buttons, no renderer and no connection.
        val sessionId = arguments?.getString("sessionId") ?: return

        // When the arguments omit these keys, auto-pay defaults to on and the cap to the same
        // value as the field.
        autoPay = arguments?.getBoolean("autoPay", true) ?: true
        budgetCap = arguments?.getString("budgetCap") ?: "200000"

        // Update auto-pay toggle
        binding.playerAutopayToggle.isChecked = autoPay
        binding.playerAutopayToggle.setOnCheckedChangeListener { _, checked ->
            autoPay = checked
        }

        // Disconnect button
        binding.btnDisconnect.setOnClickListener {
            disconnect()
        }

        // Initialize WebRTC
        eglBase = EglBase.create()
        // The renderer must share this EGL context before onTrack adds it as a sink for the remote
        // video.
        binding.videoRenderer.init(eglBase!!.eglBaseContext, null)
        binding.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        binding.videoRenderer.setMirror(false)

        setStatus("Connecting...", "waiting")
        log("Session: $sessionId", "info")

        // Start connection flow
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception thrown by the connection steps, including a null answer from
            // createAnswer, ends here as a failed status.
            try {
                connectToStream(sessionId)
            } catch (e: Exception) {
                Log.e(TAG, "Connection failed", e)
                log("Error: ${e.message}", "error")
                setStatus("Connection failed", "error")
            }
        }
    }

    private suspend fun connectToStream(sessionId: String) {
        setStatus("Authenticating...", "waiting")
        log("Authenticating with Liquid Auth...", "info")

        // WebSocket signaling
        signalClient = SignalClient(AUTH_URL, httpClient)
        // connect starts the socket and waitForOpen suspends until it is open, so every later send
        // has a live connection.
        signalClient!!.connect(sessionId)
        signalClient!!.waitForOpen()
        log("WebSocket connected", "ok")

        // Create WebRTC peer
        setStatus("Setting up WebRTC...", "waiting")
        val pc = PeerClient(requireContext())
        peerClient = pc

        // Video sinks are added on the UI thread because they touch the renderer view; audio
        // tracks only need enabling.
        pc.onTrack = { transceiver ->
            val track = transceiver.receiver.track()
            if (track is VideoTrack) {
                log("Video track received", "ok")
                requireActivity().runOnUiThread {
                    track.addSink(binding.videoRenderer)
                    binding.statusOverlay.visibility = View.GONE
                }
            } else if (track is AudioTrack) {
                log("Audio track received", "ok")
                track.setEnabled(true)
            }
        }

        // Only CONNECTED, DISCONNECTED and FAILED change the status; other ICE states are just
        // logged.
        pc.onIceConnectionChange = { state ->
            Log.d(TAG, "ICE state: $state")
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    requireActivity().runOnUiThread { setStatus("Connected", "active") }
                    log("ICE connected", "ok")
                }
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED -> {
                    requireActivity().runOnUiThread { setStatus("Disconnected", "error") }
                    log("ICE ${state.name.lowercase()}", "error")
                }
                else -> {}
            }
        }

        // Payment DataChannel is opened by the provider
        pc.onDataChannel = { dc ->
            log("DataChannel received: ${dc.label()}", "ok")
            wireDCHandler(dc)
        }

        // Create PeerConnection and handle signaling
        pc.createPeerConnection()

        // Provider sends offer-candidate as trickle ICE
        signalClient!!.on("offer-candidate") { data ->
            if (data != null) {
                // Missing fields fall back to empty strings and line index 0 rather than failing.
                val candidate = IceCandidate(
                    data.optString("sdpMid", ""),
                    data.optInt("sdpMLineIndex", 0),
                    data.optString("candidate", "")
                )
                // Goes through the field, so candidates that arrive after disconnect clears it are
                // dropped.
                peerClient?.addIceCandidate(candidate)
            }
        }

        // Send our ICE candidates back to provider
        pc.onIceCandidate = { candidate ->
            signalClient?.let { sig ->
                val data = JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }
                // Candidates are sent as soon as WebRTC finds them, so the provider may get some
                // before the answer.
                sig.send("answer-candidate", data)
            }
        }

        // Send link before requesting the offer
        val linkData = JSONObject().apply {
            put("requestId", sessionId)
            put("wallet", wallet.address)
        }
        // The link pairs this session id with the wallet address and is sent before the offer is
        // requested.
        signalClient!!.send("link", linkData)
        log("Sent link (wallet: ${wallet.address.take(8)}...)", "info")

        // Give the provider time before requesting the offer
        log("Waiting for provider...", "info")
        // A fixed 1500 ms wait; no readiness message from the provider is awaited.
        delay(1500)

        // Request the offer from the provider and wait for its description, listening before
        // the request goes out so that a quick answer is not missed
        val offerSdp = suspendCoroutine<String> { cont ->
            signalClient!!.once("offer-description") { data ->
                val sdp = data?.optString("_value") ?: data?.toString() ?: ""
                // The SDP is taken from the _value field, or else the whole JSON text; the once
                // listener fires a single time, so the continuation is resumed only once.
                cont.resume(sdp)
            }
            signalClient!!.send("request-offer", JSONObject())
            log("Requested offer from provider", "info")
        }
        log("Got offer SDP from provider", "ok")

        // Set remote description and create/send answer
        val offer = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
        // The remote offer must be set before createAnswer, which builds the answer from it, and
        // the answer must become the local description before it is sent.
        peerClient!!.setRemoteDescription(offer)

        val answer = peerClient!!.createAnswer()!!
        peerClient!!.setLocalDescription(answer)

        // Send raw SDP string as answer-description
        signalClient!!.send("answer-description", answer.description)
        log("Sent answer SDP", "ok")
    }

    /**
     * Observer callbacks run on a WebRTC thread, so UI work is posted to the main thread; every
     * message is decoded as UTF-8 whether or not it is marked binary.
     */
    fun wireDCHandler(dc: DataChannel) {
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                Log.d(TAG, "DC state: ${dc.state()}")
                if (dc.state() == DataChannel.State.OPEN) {
                    requireActivity().runOnUiThread {
                        log("DataChannel open", "ok")
                        setStatus("Stream active", "active")
                    }
                } else if (dc.state() == DataChannel.State.CLOSED) {
                    requireActivity().runOnUiThread {
                        log("DataChannel closed", "warn")
                        setStatus("Ended", "error")
                    }
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer?) {
                val data = buffer?.data ?: return
                // Copies only the bytes left between the buffer's position and limit.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                val msgStr = String(bytes, Charsets.UTF_8)
                handleDCMessage(dc, msgStr)
            }
        })
    }

    /**
     * Each message must carry a type string; bad JSON, a missing type or a missing required field
     * is caught and logged as a parse error.
     */
    fun handleDCMessage(dc: DataChannel, msgStr: String) {
        try {
            val msg = JSONObject(msgStr)
            val type = msg.getString("type")

            when (type) {
                "segment:request" -> {
                    // Read here, so that a missing field ends in the catch block below
                    val summary = "Payment: ${msg.getString("amount")} ${msg.getString("asset")} (segment ${msg.getInt("segmentIndex")})"
                    requireActivity().runOnUiThread {
                        log(summary, "warn")
                        setStatus("Awaiting payment...", "waiting")
                    }
                    // Runs on the DataChannel thread; handlePaymentRequest posts its own UI work.
                    handlePaymentRequest(dc, msg)
                }

                "segment:accepted" -> {
                    requireActivity().runOnUiThread {
                        val receipt = msg.optJSONObject("receipt")
                        val txId = receipt?.optString("txId") ?: "?"
                        log("Receipt: txId=$txId", "ok")
                        // Counted only on a receipt from the provider, not when a payment is sent,
                        // and changed on the UI thread only.
                        segmentsPaid++
                        updateStats()
                        setStatus("Stream active", "active")
                        binding.statusOverlay.visibility = View.GONE
                    }
                }

                "segment:key" -> {
                    // -1 when the index is missing; the key is only logged.
                    val segmentIndex = msg.optInt("segmentIndex", -1)
                    requireActivity().runOnUiThread {
                        log("Decryption key for segment $segmentIndex", "info")
                    }
                }

                "segment:rejected" -> {
                    requireActivity().runOnUiThread {
                        val reason = msg.optString("reason", "unknown")
                        log("Rejected: $reason", "error")
                        setStatus("Payment rejected", "error")
                    }
                }

                "session:terminate" -> {
                    requireActivity().runOnUiThread {
                        log("Session terminated", "warn")
                        setStatus("Ended", "error")
                    }
                }

                else -> {
                    requireActivity().runOnUiThread {
                        log("Unknown: $type", "info")
                    }
                }
            }
        } catch (e: Exception) {
            requireActivity().runOnUiThread {
                log("Parse error: ${e.message}", "error")
            }
        }
    }

    private fun handlePaymentRequest(dc: DataChannel, request: JSONObject) {
        // With consent given and auto-pay on, requests are paid without asking; turning the player
        // toggle off brings the dialog back for every later request.
        val needsConsent = !consentGiven || !autoPay

        if (needsConsent) {
            requireActivity().runOnUiThread {
                showConsentDialog(dc, request)
            }
        } else {
            // Auto-pay within budget
            val amount = request.getString("amount").toLong()
            val newTotal = synchronized(this) { totalSpent } + amount
            // A cap that is not a whole number counts as no cap at all, so every payment then
            // passes.
            val cap = budgetCap.toLongOrNull() ?: Long.MAX_VALUE

            // The cap is checked against the running total plus this request, so a cap of 200000
            // with 150000 spent rejects a 60000 request. When the cap is exceeded nothing is sent
            // back to the provider, so this request is left unanswered. The running total includes
            // payments still being built.
            if (newTotal > cap) {
                requireActivity().runOnUiThread {
                    log("Budget exceeded!", "error")
                    setStatus("Budget exceeded", "error")
                }
                return
            }

            buildAndSendPayment(dc, request)
        }
    }

    /**
     * Runs on the UI thread and needs amount, asset and network in the request; gatingMode
     * defaults to partial-time.
     */
    private fun showConsentDialog(dc: DataChannel, request: JSONObject) {
        val amount = request.getString("amount")
        val asset = request.getString("asset")
        val network = request.getString("network")
        val gatingMode = request.optString("gatingMode", "partial-time")

        // For the two listed asset ids the amount is shown as USDC with six decimals, so "2500000"
        // shows as "2.5 USDC"; any other asset shows the raw amount and its id.
        val amountDisplay = if (asset == "10458941" || asset == "31566704") {
            val usdc = amount.toLong() / 1_000_000.0
            "$usdc USDC"
        } else {
            "$amount ASA#$asset"
        }

        // Whole-stream gating is shown as a single fee; otherwise segmentDuration, default 30,
        // gives for example "per 30s segment".
        val modeLabel = if (gatingMode == "whole-stream") {
            "one-time access fee"
        } else {
            "per ${request.optInt("segmentDuration", 30)}s segment"
        }

        val view = layoutInflater.inflate(R.layout.dialog_consent, null)
        val amountText: TextView = view.requireViewById(R.id.consent_amount)
        val networkText: TextView = view.requireViewById(R.id.consent_network)
        val autopaySwitch: MaterialSwitch = view.requireViewById(R.id.consent_autopay)
        val budgetInput: TextInputEditText = view.requireViewById(R.id.consent_budget)

        amountText.text = "$amountDisplay $modeLabel"
        networkText.text = network
        autopaySwitch.isChecked = autoPay
        budgetInput.setText(budgetCap)
        // The budget can be edited only while auto-pay is on in the dialog.
        budgetInput.isEnabled = autoPay

        autopaySwitch.setOnCheckedChangeListener { _, checked ->
            budgetInput.isEnabled = checked
        }

        // For whole-stream gating both controls are hidden, but approving still reads their
        // values.
        if (gatingMode == "whole-stream") {
            autopaySwitch.visibility = View.GONE
            budgetInput.visibility = View.GONE
        }

        // Not cancelable, so only the approve or deny buttons close the dialog and answer the
        // request.
        val dialog = AlertDialog.Builder(requireContext(), R.style.Theme_StreamPay)
            .setView(view)
            .setCancelable(false)
            .create()

        view.requireViewById<View>(R.id.btn_approve).setOnClickListener {
            autoPay = autopaySwitch.isChecked
            // Taken as typed; text that is not a whole number later means no cap.
            budgetCap = budgetInput.text?.toString() ?: budgetCap
            consentGiven = true
            // Keeps the player toggle in step with the dialog; its listener writes the same value
            // back into autoPay.
            binding.playerAutopayToggle.isChecked = autoPay
            dialog.dismiss()

            log("Consent approved (auto-pay: $autoPay)", "ok")
            // The approved request is paid directly without the budget comparison in
            // handlePaymentRequest.
            buildAndSendPayment(dc, request)
        }

        view.requireViewById<View>(R.id.btn_deny).setOnClickListener {
            dialog.dismiss()
            log("Consent denied", "error")
            // Send denial
            val paymentMsg = JSONObject().apply {
                // A denial uses the same message type as a payment, with the same session and
                // segment index and a JSON null payload.
                put("type", "segment:payment")
                put("sessionId", request.getString("sessionId"))
                put("segmentIndex", request.getInt("segmentIndex"))
                put("payload", JSONObject.NULL)
            }
            sendDC(dc, paymentMsg.toString())
            setStatus("Payment denied", "error")
        }

        dialog.show()
    }

    private fun buildAndSendPayment(dc: DataChannel, request: JSONObject) {
        // Payment building runs on the IO dispatcher; the coroutine is cancelled when the view is
        // destroyed. It starts on the calling thread, so the amount is counted before the next
        // request is checked.
        viewLifecycleOwner.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Stays 0 if parsing the request fails, so the catch block then subtracts nothing.
            var counted = 0L
            try {
                requireActivity().runOnUiThread {
                    log("Building payment...", "info")
                }

                val paymentReq = paymentEngine.parseSegmentRequest(request)
                // Counted before the build; a failed build takes it back
                counted = paymentReq.amount.toLong()
                // With 150000 already counted, a 40000 request raises the total to 190000 before
                // signing, so a request checked meanwhile sees 190000.
                synchronized(this@PlayerFragment) { totalSpent += counted }
                // Signing runs on the IO dispatcher; the rest of the coroutine goes back to the
                // lifecycle scope's main thread.
                val payload = withContext(Dispatchers.IO) {
                    paymentEngine.buildPayment(paymentReq)
                }

                // Send payment envelope over DataChannel
                val envelope = JSONObject().apply {
                    put("type", "segment:payment")
                    put("sessionId", request.getString("sessionId"))
                    put("segmentIndex", request.getInt("segmentIndex"))
                    put("payload", payload)
                }
                sendDC(dc, envelope.toString())

                requireActivity().runOnUiThread {
                    log("Payment signed & sent (x402-avm)", "ok")
                    updateStats()
                }
            } catch (e: Exception) {
                // Takes back this payment's amount on any failure or cancellation, so in the
                // example above the total returns to 150000.
                synchronized(this@PlayerFragment) { totalSpent -= counted }
                // Leaving the screen cancels the build; there is nothing left to report it on
                if (e is CancellationException) throw e
                Log.e(TAG, "Payment failed", e)
                requireActivity().runOnUiThread {
                    log("Payment error: ${e.message}", "error")
                    setStatus("Payment failed", "error")
                }
            }
        }
    }

    /**
     * The false flag sends the bytes as a text message, matching the UTF-8 JSON the provider
     * receives.
     */
    fun sendDC(dc: DataChannel, message: String) {
        val data = message.toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.wrap(data)
        dc.send(DataChannel.Buffer(buffer, false))
    }

    fun updateStats() {
        binding.segmentsPaid.text = "$segmentsPaid segments"
        // Fixed at six decimals, so a total of 2500000 shows as "2.500000 USDC" whatever asset was
        // paid.
        binding.totalSpent.text = "${String.format("%.6f", totalSpent / 1_000_000.0)} USDC"
    }

    /**
     * Only the "active", "error" and "waiting" types change colours; any other type just sets the
     * text. "active" and "waiting" also hide or show the overlay. Does nothing once the view is
     * destroyed, as WebRTC callbacks may still post it then.
     */
    fun setStatus(text: String, type: String) {
        // Uses a local copy of _binding so a late call after onDestroyView returns instead of
        // throwing.
        val binding = _binding ?: return
        binding.streamStatusBadge.text = text
        when (type) {
            "active" -> {
                // Only "active" resets the badge background; "error" and "waiting" change just the
                // text colour.
                binding.streamStatusBadge.setBackgroundResource(R.drawable.badge_bg)
                binding.streamStatusBadge.setTextColor(Color.parseColor("#66FF66"))
                binding.statusOverlay.visibility = View.GONE
            }
            "error" -> {
                binding.streamStatusBadge.setTextColor(Color.parseColor("#FF6666"))
            }
            "waiting" -> {
                binding.streamStatusBadge.setTextColor(Color.parseColor("#66CCFF"))
                binding.statusOverlay.visibility = View.VISIBLE
                binding.statusLabel.text = text
            }
        }
    }

    /**
     * Colours by type: ok green, error red, warn amber, and any other type the info blue.
     */
    fun log(message: String, type: String = "info") {
        // Returns early when the fragment is detached, so callbacks that arrive late do not crash
        // on requireActivity; the posted block does nothing once the view is destroyed.
        if (!isAdded) return
        requireActivity().runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            val color = when (type) {
                "ok" -> Color.parseColor("#66FF66")
                "error" -> Color.parseColor("#FF6666")
                "warn" -> Color.parseColor("#FFCC66")
                else -> Color.parseColor("#66CCFF")
            }

            val spannable = SpannableString(message + "\n")
            spannable.setSpan(
                ForegroundColorSpan(color),
                0, spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.paymentLog.append(spannable)

            // Scrolling is posted so it runs after the appended text has been laid out, keeping
            // the newest line in view.
            binding.logScroll.post {
                binding.logScroll.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    /**
     * Clears both clients after closing them so later callbacks that use them through safe calls
     * do nothing, then leaves the screen.
     */
    private fun disconnect() {
        peerClient?.destroy()
        signalClient?.close()
        peerClient = null
        signalClient = null
        findNavController().popBackStack()
    }

    /**
     * After disconnect the clients are already null and these calls do nothing; the renderer is
     * released before the EGL context it was set up with, and _binding is cleared last.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        peerClient?.destroy()
        signalClient?.close()
        binding.videoRenderer.release()
        eglBase?.release()
        _binding = null
    }
}
