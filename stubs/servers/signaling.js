// Stand-in for the Liquid Auth signaling server (a sign-in service, so only its relay is here), at
// 127.0.0.1:3000: a Socket.IO relay. A socket that sends `link` with {requestId} joins that
// session; every other event goes to the other side of its session. When a wallet links (its link
// names its wallet), onWalletLink hands the session to the provider stand-in.
const http = require('http');
const { Server } = require('socket.io');

function start(port = 3000, onWalletLink = () => {}) {
  const httpServer = http.createServer();
  const io = new Server(httpServer);
  io.on('connection', (socket) => {
    let session = null;
    socket.onAny((event, ...args) => {
      if (event === 'link') {
        session = args[0] && args[0].requestId;
        if (!session) return;
        socket.join(session);
        if (args[0].wallet) onWalletLink(session, args[0].wallet);
      } else if (session) {
        socket.to(session).emit(event, ...args);
      }
    });
  });
  return new Promise((resolve) => httpServer.listen(port, '127.0.0.1', () => resolve(io)));
}

module.exports = { start };
