// Starts the stand-ins on 127.0.0.1 (signaling :3000, algod :443, facilitator :4020, the provider
// behind signaling); then runs the command given after it, if any, and stops when it ends:
//   node stubs/servers/start.js mvn -q test -Dtest=RunApp
const { spawn } = require('child_process');
const algod = require('./algod');
const facilitator = require('./facilitator');
const provider = require('./provider');
const signaling = require('./signaling');

const SIGNAL_URL = 'http://127.0.0.1:3000';
const FACILITATOR_URL = 'http://127.0.0.1:4020';

(async () => {
  await algod.start(443);
  await facilitator.start(4020, 'http://127.0.0.1:443');
  await signaling.start(3000, (session, wallet) => provider.join(session, wallet, SIGNAL_URL, FACILITATOR_URL));
  console.log(`stand-ins up: signaling ${SIGNAL_URL}, algod http://127.0.0.1:443, facilitator ${FACILITATOR_URL}`);
  const [command, ...args] = process.argv.slice(2);
  if (command) spawn(command, args, { stdio: 'inherit' }).on('exit', (code) => process.exit(code ?? 1));
})();
