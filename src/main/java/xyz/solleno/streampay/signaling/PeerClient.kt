/*
 * Wraps one WebRTC peer connection for the answering side. createPeerConnection builds the factory
 * and the connection, and the observer forwards each event of interest to a replaceable callback
 * property. The three suspend methods turn SdpObserver callbacks into coroutine results through
 * sdpObserver, so a caller can run setRemoteDescription, then createAnswer, then
 * setLocalDescription in sequence. createPeerConnection must run first: until it does, the suspend
 * methods throw NullPointerException and addIceCandidate silently drops candidates.
 */
package xyz.solleno.streampay.signaling

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The viewer's WebRTC peer: answers the provider's offer and hands its tracks, ICE state, data
 * channel and local candidates to the callbacks, which are read when each event comes.
 */
class PeerClient(private val context: Context) {

    /**
     * The defaults do nothing, so an event that fires before its callback is set is lost.
     */
    var onTrack: (RtpTransceiver) -> Unit = {}
    var onIceConnectionChange: (PeerConnection.IceConnectionState) -> Unit = {}
    var onDataChannel: (DataChannel) -> Unit = {}
    var onIceCandidate: (IceCandidate) -> Unit = {}

    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null

    fun createPeerConnection() {
        // Initializes the native WebRTC library on every call, before the factory is built from
        // it.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        val pcFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        factory = pcFactory
        // The empty server list configures no STUN or TURN servers for ICE.
        val config = PeerConnection.RTCConfiguration(emptyList())
        // Only ICE state, ICE candidates, data channels and tracks are forwarded; the other
        // observer events are ignored.
        peerConnection = pcFactory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) =
                this@PeerClient.onIceConnectionChange(state)
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(candidate: IceCandidate) = this@PeerClient.onIceCandidate(candidate)
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel) = this@PeerClient.onDataChannel(channel)
            override fun onRenegotiationNeeded() {}
            override fun onTrack(transceiver: RtpTransceiver) = this@PeerClient.onTrack(transceiver)
        })
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    suspend fun setRemoteDescription(sdp: SessionDescription) {
        // Suspends until WebRTC reports the outcome. The null success value is discarded, and a
        // failure is rethrown as IllegalStateException.
        suspendCoroutine<SessionDescription?> { cont -> peerConnection!!.setRemoteDescription(sdpObserver(cont), sdp) }
    }

    suspend fun createAnswer(): SessionDescription? =
        suspendCoroutine { cont -> peerConnection!!.createAnswer(sdpObserver(cont), MediaConstraints()) }

    suspend fun setLocalDescription(sdp: SessionDescription) {
        suspendCoroutine<SessionDescription?> { cont -> peerConnection!!.setLocalDescription(sdpObserver(cont), sdp) }
    }

    /**
     * Disposes the connection before the factory that created it. Afterwards addIceCandidate does
     * nothing and the suspend methods throw, until createPeerConnection runs again.
     */
    fun destroy() {
        peerConnection?.dispose()
        factory?.dispose()
        peerConnection = null
        factory = null
    }

    /** Turns WebRTC's callbacks into a resumed call: a created description, or null once set. */
    private fun sdpObserver(cont: Continuation<SessionDescription?>) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = cont.resume(sdp)
        override fun onSetSuccess() = cont.resume(null)
        override fun onCreateFailure(error: String?) = cont.resumeWithException(IllegalStateException(error))
        override fun onSetFailure(error: String?) = cont.resumeWithException(IllegalStateException(error))
    }
}
