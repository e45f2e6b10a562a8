/*
 * Stand-in for the org.webrtc classes that the app calls: the native WebRTC library cannot load on
 * the JVM that hosts the app here. Only the members that the app uses are here. It draws no video:
 * the offer's video and audio sections become tracks, and a VideoTrack only keeps its sinks. Its data
 * channel runs over its own plain carrier: once it has the remote description and a remote host
 * candidate, it connects a TCP socket to that candidate's address; the peer's first line is the
 * channel's label, then each line either way is one UTF-8 text message; the end of the stream closes
 * the channel.
 */
package org.webrtc

import android.util.AttributeSet
import android.view.View
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import android.content.Context as AndroidContext

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: AndroidContext) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration and its ICE servers are ignored here, unlike WebRTC, which uses them to
     * gather candidates.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun dispose() {}

    companion object {
        /**
         * This does nothing here, while WebRTC loads and starts its native library in this call.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private class Section(val mLine: String, val mid: String)

    // Descriptions and candidates are handled in order on one thread, as WebRTC's signaling thread does.
    private val signaling = Executors.newSingleThreadExecutor()
    private var remoteSdp: String? = null
    private var remoteHost: InetSocketAddress? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var openChannel: DataChannel? = null
    @Volatile private var disposed = false

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = signaling.execute {
        remoteSdp = sdp.description
        for (section in sections(sdp.description)) {
            val track = when (section.mLine.substringBefore(' ')) {
                "video" -> VideoTrack()
                "audio" -> AudioTrack()
                else -> null
            }
            if (track != null) notify { observer.onTrack(RtpTransceiver(RtpReceiver(track))) }
        }
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val offer = remoteSdp ?: return@execute sdpObserver.onCreateFailure("No remote description")
        // This answer holds only m-lines, mids and recvonly, without the ICE credentials and DTLS
        // fingerprint that WebRTC's answer carries.
        val answer = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (section in sections(offer)) {
            answer.append("m=${section.mLine}\r\na=mid:${section.mid}\r\n")
            if (!section.mLine.startsWith("application")) answer.append("a=recvonly\r\n")
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, answer.toString()))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = signaling.execute {
        sdpObserver.onSetSuccess()
        // This side connects out, so its one host candidate is an active TCP one with the discard port.
        val mid = sections(sdp.description).firstOrNull()?.mid ?: "0"
        notify { observer.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 tcp 2122260223 127.0.0.1 9 typ host tcptype active")) }
    }

    /** Takes a host candidate (`candidate:... <ip> <port> typ host`); any other kind is refused. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val parts = candidate.sdp.removePrefix("a=").split(" ")
        val typ = parts.indexOf("typ")
        val port = parts.getOrNull(typ - 1)?.toIntOrNull()
        // A candidate is taken here even before any remote description, and only host ones are
        // accepted. WebRTC refuses candidates until the remote description is set, and takes srflx
        // and relay ones too.
        if (typ < 2 || parts.getOrNull(typ + 1) != "host" || port == null) return false
        signaling.execute {
            remoteHost = InetSocketAddress(parts[typ - 2], port)
            connectIfReady()
        }
        return true
    }

    fun dispose() {
        // As in WebRTC, closing ends the data channel: its observer hears CLOSED on the signaling
        // thread before dispose returns.
        signaling.submit {
            openChannel?.takeIf { it.state() != DataChannel.State.CLOSED }?.changeState(DataChannel.State.CLOSED)
        }.get()
        disposed = true
        signaling.shutdown()
        socket?.close()
    }

    private fun connectIfReady() {
        val address = remoteHost ?: return
        if (remoteSdp == null || socket != null || disposed) return
        val sock = Socket()
        socket = sock
        thread(name = "webrtc-stand-in") { carry(sock, address) }
    }

    private fun carry(sock: Socket, address: InetSocketAddress) {
        notify { observer.onIceConnectionChange(IceConnectionState.CHECKING) }
        try {
            sock.connect(address, 5000)
        } catch (e: IOException) {
            notify { observer.onIceConnectionChange(IceConnectionState.FAILED) }
            return
        }
        notify { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
        var channel: DataChannel? = null
        try {
            val reader = sock.getInputStream().bufferedReader(Charsets.UTF_8)
            val label = reader.readLine()
            if (label != null) {
                channel = DataChannel(label, sock.getOutputStream())
                openChannel = channel
                notify { observer.onDataChannel(channel) }
                notify { channel.changeState(DataChannel.State.OPEN) }
                while (true) {
                    val line = reader.readLine() ?: break
                    notify { channel.receive(line) }
                }
            }
        } catch (e: IOException) {
            // A reset ends the channel as the end of the stream does.
        }
        notify { channel?.changeState(DataChannel.State.CLOSED) }
        notify { observer.onIceConnectionChange(IceConnectionState.DISCONNECTED) }
    }

    /** No callback reaches the app once the connection is disposed. */
    private inline fun notify(callback: () -> Unit) {
        if (!disposed) callback()
    }

    private fun sections(sdp: String): List<Section> {
        val result = mutableListOf<Section>()
        var mLine: String? = null
        var mid: String? = null
        for (line in sdp.lines().map { it.trim() } + "m=") {
            if (line.startsWith("m=")) {
                mLine?.let { result.add(Section(it, mid ?: result.size.toString())) }
                mLine = line.removePrefix("m=").ifEmpty { null }
                mid = null
            } else if (line.startsWith("a=mid:")) {
                mid = line.removePrefix("a=mid:")
            }
        }
        return result
    }
}

class DataChannel internal constructor(private val label: String, private val output: OutputStream) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Buffer(val data: ByteBuffer, val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer?)
    }

    private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING

    fun label() = label

    fun state() = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    /** Writes the message as one line; false once the carrier is gone. */
    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        return try {
            synchronized(output) {
                output.write(bytes + '\n'.code.toByte())
                output.flush()
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    internal fun changeState(newState: State) {
        state = newState
        observer?.onStateChange()
    }

    internal fun receive(message: String) {
        observer?.onMessage(Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false))
    }
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints

class MediaStream

open class MediaStreamTrack {
    private var enabled = true

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class VideoTrack : MediaStreamTrack() {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }
}

class AudioTrack : MediaStreamTrack()

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpTransceiver(val receiver: RtpReceiver)

interface VideoSink

class EglBase private constructor() {
    class Context

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

/** A plain view in the renderer's place: nothing is drawn on it. */
class SurfaceViewRenderer(context: AndroidContext, attrs: AttributeSet?) : View(context, attrs), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    fun release() {}
}
