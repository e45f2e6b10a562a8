// Stand-in for the x402 facilitator, at 127.0.0.1:4020: GET /supported names its fee payer;
// POST /settle signs the fee payer's transaction of a payment envelope and submits the group,
// with the viewer's signed transfer, to algod.
const http = require('http');
const algosdk = require('algosdk');

const feePayer = algosdk.generateAccount();

async function settle(envelope, algodUrl) {
  const [feeTxn, transfer] = envelope.paymentPayload.transactions.map((b64) => Buffer.from(b64, 'base64'));
  const txn = algosdk.decodeUnsignedTransaction(feeTxn);
  if (txn.sender.toString() !== feePayer.addr.toString()) throw new Error('fee payer transaction is not ours');
  const signed = algosdk.signTransaction(txn, feePayer.sk).blob;
  const res = await fetch(`${algodUrl}/v2/transactions`, {
    method: 'POST', headers: { 'Content-Type': 'application/x-binary' }, body: Buffer.concat([signed, transfer]),
  });
  const body = await res.json();
  if (!res.ok) throw new Error(body.message);
  return body.txId;
}

function start(port = 4020, algodUrl = 'http://127.0.0.1:443') {
  const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', async () => {
      let status = 200;
      let body;
      if (req.method === 'GET' && req.url === '/supported') {
        body = { x402Version1: { 'algorand:testnet': { feePayer: feePayer.addr.toString() } } };
      } else if (req.method === 'POST' && req.url === '/settle') {
        try {
          body = { success: true, transaction: await settle(JSON.parse(Buffer.concat(chunks)), algodUrl) };
        } catch (e) {
          body = { success: false, errorReason: e.message };
        }
      } else {
        status = 404;
        body = { message: 'not found' };
      }
      res.writeHead(status, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(body));
    });
  });
  return new Promise((resolve) => server.listen(port, '127.0.0.1', () => resolve(server)));
}

module.exports = { start };
