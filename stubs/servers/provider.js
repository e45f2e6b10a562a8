// Stand-in for the stream provider peer. It takes the other side of every session that a wallet
// links: it answers `request-offer` with an offer (a video and a data channel section) and a host
// candidate naming its TCP port on 127.0.0.1, and serves the data channel over that port in the
// carrier of the WebRTC stand-in (stubs/webrtc): its first line is the channel's label, then each
// line is one JSON message. It asks for each segment's payment, checks each envelope for real, has
// the facilitator settle it, and answers with the receipt and the segment's key, or a rejection.
const crypto = require('crypto');
const net = require('net');
const readline = require('readline');
const algosdk = require('algosdk');
const { io } = require('socket.io-client');
const { signatureValid, groupValid } = require('./algod');

const USDC = 10458941n;
const AMOUNT = 50000n; // 0.05 USDC a segment
const SEGMENTS = 3;
const SEGMENT_SECONDS = 2;
const NETWORK = 'algorand:testnet';
const payTo = algosdk.generateAccount().addr.toString();
const OFFER = ['v=0', 'o=- 1 2 IN IP4 127.0.0.1', 's=-', 't=0 0',
  'm=video 9 UDP/TLS/RTP/SAVPF 96', 'a=mid:0', 'a=sendonly',
  'm=application 9 UDP/DTLS/SCTP webrtc-datachannel', 'a=mid:1', ''].join('\r\n');

/** Why the envelope does not pay the asked amount from the linked wallet, or null when it does. */
function rejection(envelope, wallet, feePayer) {
  const encoded = envelope.paymentPayload.transactions;
  if (encoded.length !== 2) return 'expected two transactions';
  const feeTxn = algosdk.decodeUnsignedTransaction(Buffer.from(encoded[0], 'base64'));
  const paid = algosdk.decodeSignedTransaction(Buffer.from(encoded[1], 'base64'));
  const transfer = paid.txn.assetTransfer;
  if (feeTxn.sender.toString() !== feePayer) return 'first transaction is not from the fee payer';
  if (paid.txn.type !== 'axfer' || paid.txn.sender.toString() !== wallet) return 'no transfer from the linked wallet';
  if (transfer.receiver.toString() !== payTo || transfer.assetIndex !== USDC || transfer.amount !== AMOUNT) {
    return 'transfer does not match the request';
  }
  if (!groupValid([feeTxn, paid.txn])) return 'transactions are not one group';
  if (!signatureValid(paid)) return 'invalid signature';
  return null;
}

/** Serves one session's data channel on a fresh port; resolves with the port. */
function serveChannel(sessionId, wallet, facilitatorUrl) {
  const server = net.createServer((socket) => {
    server.close();
    const send = (msg) => socket.write(`${JSON.stringify(msg)}\n`);
    let index = 0;
    const ask = () => send({
      type: 'segment:request', sessionId, segmentIndex: index, amount: AMOUNT.toString(), asset: USDC.toString(),
      network: NETWORK, payTo, gatingMode: 'partial-time', segmentDuration: SEGMENT_SECONDS,
    });
    socket.write('payments\n');
    ask();
    readline.createInterface({ input: socket }).on('line', async (line) => {
      const msg = JSON.parse(line);
      if (msg.type !== 'segment:payment' || msg.segmentIndex !== index) return;
      if (msg.payload === null) {
        send({ type: 'segment:rejected', segmentIndex: index, reason: 'payment denied' });
        return;
      }
      const supported = await (await fetch(`${facilitatorUrl}/supported`)).json();
      const reason = rejection(msg.payload, wallet, supported.x402Version1[NETWORK].feePayer);
      const settled = reason ? { success: false, errorReason: reason } : await (await fetch(`${facilitatorUrl}/settle`, {
        method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(msg.payload),
      })).json();
      if (!settled.success) {
        send({ type: 'segment:rejected', segmentIndex: index, reason: settled.errorReason });
        return;
      }
      send({ type: 'segment:accepted', segmentIndex: index, receipt: { txId: settled.transaction, network: NETWORK } });
      send({ type: 'segment:key', segmentIndex: index, key: crypto.randomBytes(16).toString('hex') });
      index += 1;
      if (index < SEGMENTS) {
        setTimeout(ask, SEGMENT_SECONDS * 1000);
      } else {
        send({ type: 'session:terminate', sessionId });
        socket.end();
      }
    });
    socket.on('error', () => {});
  });
  return new Promise((resolve) => server.listen(0, '127.0.0.1', () => resolve(server.address().port)));
}

/** Takes the other side of a session that a wallet has linked. */
function join(sessionId, wallet, signalUrl, facilitatorUrl) {
  const socket = io(signalUrl, { transports: ['websocket'] });
  socket.on('connect', () => socket.emit('link', { requestId: sessionId }));
  socket.on('request-offer', async () => {
    const port = await serveChannel(sessionId, wallet, facilitatorUrl);
    socket.emit('offer-description', OFFER);
    socket.emit('offer-candidate', { candidate: `candidate:1 1 tcp 2122260223 127.0.0.1 ${port} typ host`, sdpMid: '0', sdpMLineIndex: 0 });
  });
  socket.on('answer-description', () => console.log(`provider: session ${sessionId} answered`));
}

module.exports = { join };
