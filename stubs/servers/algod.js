// Stand-in for algod, the Algorand node's REST API, at 127.0.0.1:443 (the app keeps port 443).
// An in-memory ledger: a new account starts with 10 ALGO and a new asset holding with 10 units
// of six decimals, so that a fresh wallet can pay. Submitted transactions are decoded, their
// signatures and group checked, and applied; nothing else of the network is kept.
const http = require('http');
const algosdk = require('algosdk');
const nacl = require('tweetnacl');
const { decodeMulti, IntMode } = require('algorand-msgpack');

const GENESIS_ID = 'testnet-v1.0';
const GENESIS_HASH = 'SGO1GKSzyE7IEPItTxCByw9x8FmnrCDexi9/cOUJOiI=';
const FUNDS = 10_000_000n;
const accounts = new Map();
let round = 1000n;

function account(address) {
  if (!accounts.has(address)) accounts.set(address, { amount: FUNDS, assets: new Map() });
  return accounts.get(address);
}

function holding(address, asset) {
  const assets = account(address).assets;
  if (!assets.has(asset)) assets.set(asset, FUNDS);
  return assets;
}

function signatureValid(stxn) {
  return !!stxn.sig && nacl.sign.detached.verify(stxn.txn.bytesToSign(), stxn.sig, stxn.txn.sender.publicKey);
}

/** True when the transactions carry one group id and it is the one computed over them. */
function groupValid(txns) {
  const group = txns[0].group;
  if (!group || txns.some((t) => Buffer.compare(Buffer.from(t.group || []), Buffer.from(group)) !== 0)) return false;
  const ungrouped = txns.map((t) => algosdk.decodeUnsignedTransaction(algosdk.encodeUnsignedTransaction(t)));
  ungrouped.forEach((t) => { t.group = undefined; });
  return Buffer.compare(Buffer.from(algosdk.computeGroupID(ungrouped)), Buffer.from(group)) === 0;
}

function debit(balance, amount, what) {
  if (balance < amount) throw new Error(`overspend: ${what}`);
  return balance - amount;
}

function applyTxn(txn) {
  const sender = txn.sender.toString();
  if (txn.genesisID !== GENESIS_ID) throw new Error(`wrong genesis ${txn.genesisID}`);
  const from = account(sender);
  from.amount = debit(from.amount, txn.fee, `fee of ${sender}`);
  if (txn.type === 'pay') {
    const { receiver, amount } = txn.payment;
    from.amount = debit(from.amount, amount, `payment of ${sender}`);
    account(receiver.toString()).amount += amount;
  } else if (txn.type === 'axfer') {
    const { receiver, amount, assetIndex } = txn.assetTransfer;
    const to = receiver.toString();
    const assets = holding(sender, assetIndex);
    if (to !== sender) {
      assets.set(assetIndex, debit(assets.get(assetIndex), amount, `asset ${assetIndex} of ${sender}`));
      const toAssets = holding(to, assetIndex);
      toAssets.set(assetIndex, toAssets.get(assetIndex) + amount);
    }
  } else {
    throw new Error(`unsupported transaction type ${txn.type}`);
  }
}

/** Applies signed transactions (concatenated msgpack) all or none; returns the first one's id. */
function submit(bytes) {
  const stxns = [...decodeMulti(bytes, { intMode: IntMode.BIGINT })]
    .map((obj) => algosdk.decodeSignedTransaction(algosdk.msgpackRawEncode(obj)));
  stxns.forEach((s) => { if (!signatureValid(s)) throw new Error(`invalid signature on ${s.txn.txID()}`); });
  if ((stxns.length > 1 || stxns[0].txn.group) && !groupValid(stxns.map((s) => s.txn))) throw new Error('invalid group');
  const saved = new Map([...accounts].map(([a, v]) => [a, { amount: v.amount, assets: new Map(v.assets) }]));
  try {
    stxns.forEach((s) => applyTxn(s.txn));
  } catch (e) {
    accounts.clear();
    saved.forEach((v, a) => accounts.set(a, v));
    throw e;
  }
  round += 1n;
  return stxns[0].txn.txID();
}

function accountJson(address) {
  const acct = account(address);
  const assets = [...acct.assets].map(([id, amount]) => ({ 'asset-id': Number(id), amount: Number(amount), 'is-frozen': false }));
  return {
    address, amount: Number(acct.amount), 'amount-without-pending-rewards': Number(acct.amount),
    'min-balance': 100000 * (1 + assets.length), 'pending-rewards': 0, rewards: 0, round: Number(round), status: 'Offline',
    'total-apps-opted-in': 0, 'total-assets-opted-in': assets.length, 'total-created-apps': 0, 'total-created-assets': 0, assets,
  };
}

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function start(port = 443) {
  const server = http.createServer((req, res) => {
    const path = req.url.split('?')[0];
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      try {
        if (req.method === 'GET' && path === '/v2/transactions/params') {
          reply(res, 200, { 'consensus-version': 'future', fee: 0, 'genesis-hash': GENESIS_HASH, 'genesis-id': GENESIS_ID, 'last-round': Number(round), 'min-fee': 1000 });
        } else if (req.method === 'POST' && path === '/v2/transactions') {
          reply(res, 200, { txId: submit(new Uint8Array(Buffer.concat(chunks))) });
        } else if (req.method === 'GET' && path.startsWith('/v2/accounts/') && algosdk.isValidAddress(path.slice(13))) {
          reply(res, 200, accountJson(path.slice(13)));
        } else {
          reply(res, 404, { message: `no route ${req.method} ${path}` });
        }
      } catch (e) {
        reply(res, 400, { message: e.message });
      }
    });
  });
  return new Promise((resolve) => server.listen(port, '127.0.0.1', () => resolve(server)));
}

module.exports = { start, signatureValid, groupValid };
