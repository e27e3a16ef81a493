// Stand-in for the Pusher service (Pusher Channels), which is not served here: a small server that
// speaks the Pusher WebSocket protocol (version 7) to the app's pusher-java-client, on 127.0.0.1.
//
// Start it: cd stubs/pusher && npm install && node server.js (stubs/services.sh start does both).
// Everything is on one port, 6001 (PUSHER_PORT to change it):
//   ws://127.0.0.1:6001/app/<key>  the client connection: pusher:connection_established with a
//                                  socket_id, pusher:subscribe / pusher:unsubscribe, pusher:ping ->
//                                  pusher:pong, and presence channels with member_added and
//                                  member_removed.
//   POST /pusher/auth              the app's auth endpoint (form channel_name, socket_id; header
//                                  authToken = the Parse session token). It asks parse-server whose
//                                  session it is and signs socket_id:channel:channel_data with the
//                                  app secret (HMAC-SHA256, as Pusher does); the member is that
//                                  user (user_id = objectId, user_info.displayName).
//   POST /apps/<appId>/events      publish: JSON {"name", "channel" or "channels", "data"} (data a
//                                  string, or an object that is sent as its JSON), as Pusher's
//                                  HTTP API takes it, so a test can send "notification" events.
//                                  Answers {} , or 400 on a bad body.
//   GET /apps/<appId>/channels/<presence channel>/users
//                                  the users on a presence channel, {"users": [{"id"}]}, as
//                                  Pusher's HTTP API gives them.
// The key matches pusher_app_key in src/main/res/values/settings_notify.xml; the parse-server
// address and ids match values/settings.xml.
const crypto = require('crypto');
const http = require('http');
const { WebSocketServer } = require('ws');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PUSHER_PORT || 6001);
const APP_ID = process.env.PUSHER_APP_ID || 'imagenesconfrasestiernas';
const APP_KEY = process.env.PUSHER_APP_KEY || 'imagenesconfrasestiernasPusherKey';
const APP_SECRET = process.env.PUSHER_APP_SECRET || 'imagenesconfrasestiernasPusherSecret';
const PARSE_URL = process.env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
const PARSE_APP_ID = process.env.PARSE_APP_ID || 'imagenesconfrasestiernas';
const PARSE_CLIENT_KEY = process.env.PARSE_CLIENT_KEY || 'imagenesconfrasestiernasClientKey';
const ACTIVITY_TIMEOUT = 120;

// channel name -> Map(socket -> member {user_id, user_info} or null for non-presence channels)
const channels = new Map();
let nextSocket = 1;

function sign(text) {
  return crypto.createHmac('sha256', APP_SECRET).update(text).digest('hex');
}

function send(socket, event, data, channel) {
  const message = { event, data: typeof data === 'string' ? data : JSON.stringify(data) };
  if (channel) {
    message.channel = channel;
  }
  socket.send(JSON.stringify(message));
}

function sendError(socket, message, code) {
  send(socket, 'pusher:error', { message, code });
}

// The distinct users on a presence channel, each with the info of their first connection.
function presenceMembers(subscribers) {
  const hash = {};
  for (const member of subscribers.values()) {
    if (member && !(member.user_id in hash)) {
      hash[member.user_id] = member.user_info;
    }
  }
  return hash;
}

function subscribe(socket, data) {
  const name = data.channel;
  if (typeof name !== 'string' || !name) {
    return sendError(socket, 'Missing channel name', 4009);
  }
  let member = null;
  if (name.startsWith('presence-')) {
    const expected = `${APP_KEY}:${sign(`${socket.id}:${name}:${data.channel_data}`)}`;
    const given = String(data.auth || '');
    if (given.length !== expected.length
        || !crypto.timingSafeEqual(Buffer.from(given), Buffer.from(expected))) {
      return sendError(socket, `Invalid signature for ${name}`, 4009);
    }
    try {
      const channelData = JSON.parse(data.channel_data);
      member = { user_id: String(channelData.user_id), user_info: channelData.user_info };
    } catch (e) {
      return sendError(socket, 'Invalid channel_data', 4009);
    }
  }

  if (!channels.has(name)) {
    channels.set(name, new Map());
  }
  const subscribers = channels.get(name);
  const alreadyMember = member && Object.prototype.hasOwnProperty.call(presenceMembers(subscribers), member.user_id);
  subscribers.set(socket, member);
  socket.channels.add(name);

  if (member) {
    const hash = presenceMembers(subscribers);
    const ids = Object.keys(hash);
    send(socket, 'pusher_internal:subscription_succeeded', { presence: { ids, hash, count: ids.length } }, name);
    if (!alreadyMember) {
      for (const other of subscribers.keys()) {
        if (other !== socket) {
          send(other, 'pusher_internal:member_added', member, name);
        }
      }
    }
  } else {
    send(socket, 'pusher_internal:subscription_succeeded', {}, name);
  }
}

function unsubscribe(socket, name) {
  const subscribers = channels.get(name);
  if (!subscribers || !subscribers.has(socket)) {
    return;
  }
  const member = subscribers.get(socket);
  subscribers.delete(socket);
  socket.channels.delete(name);
  if (member && !Object.prototype.hasOwnProperty.call(presenceMembers(subscribers), member.user_id)) {
    for (const other of subscribers.keys()) {
      send(other, 'pusher_internal:member_removed', { user_id: member.user_id }, name);
    }
  }
  if (subscribers.size === 0) {
    channels.delete(name);
  }
}

function publish(name, event, data) {
  const subscribers = channels.get(name);
  if (!subscribers) {
    return 0;
  }
  for (const socket of subscribers.keys()) {
    send(socket, event, data, name);
  }
  return subscribers.size;
}

// Asks parse-server whose session the token is; resolves to the user or null.
async function userOfSession(sessionToken) {
  if (!sessionToken) {
    return null;
  }
  const response = await fetch(`${PARSE_URL}/users/me`, {
    headers: {
      'X-Parse-Application-Id': PARSE_APP_ID,
      'X-Parse-Client-Key': PARSE_CLIENT_KEY,
      'X-Parse-Session-Token': sessionToken,
    },
  });
  return response.ok ? response.json() : null;
}

function readBody(request) {
  return new Promise((resolve, reject) => {
    let body = '';
    request.setEncoding('utf8');
    request.on('data', (chunk) => { body += chunk; });
    request.on('end', () => resolve(body));
    request.on('error', reject);
  });
}

function answer(response, status, body) {
  response.writeHead(status, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify(body));
}

async function authorize(request, response) {
  const form = new URLSearchParams(await readBody(request));
  const socketId = form.get('socket_id');
  const channel = form.get('channel_name');
  if (!socketId || !channel) {
    return answer(response, 400, { error: 'socket_id and channel_name are required' });
  }
  const user = await userOfSession(request.headers.authtoken);
  if (!user) {
    return answer(response, 403, { error: 'Invalid session' });
  }
  if (channel.startsWith('presence-')) {
    const channelData = JSON.stringify({ user_id: user.objectId, user_info: { displayName: user.displayName } });
    return answer(response, 200, {
      auth: `${APP_KEY}:${sign(`${socketId}:${channel}:${channelData}`)}`,
      channel_data: channelData,
    });
  }
  return answer(response, 400, { error: 'Only presence channels need authorisation' });
}

async function trigger(request, response) {
  let body;
  try {
    body = JSON.parse(await readBody(request));
  } catch (e) {
    return answer(response, 400, { error: 'Body must be JSON' });
  }
  const names = body.channels || (body.channel ? [body.channel] : []);
  if (!body.name || names.length === 0 || body.data === undefined) {
    return answer(response, 400, { error: 'name, channel(s) and data are required' });
  }
  for (const name of names) {
    publish(name, body.name, body.data);
  }
  return answer(response, 200, {});
}

async function users(request, response) {
  const name = decodeURIComponent(request.url.split('?')[0].split('/')[4]);
  if (!name.startsWith('presence-')) {
    return answer(response, 400, { error: 'Only presence channels have users' });
  }
  const subscribers = channels.get(name);
  const ids = subscribers ? Object.keys(presenceMembers(subscribers)) : [];
  return answer(response, 200, { users: ids.map((id) => ({ id })) });
}

const server = http.createServer((request, response) => {
  const path = request.url.split('?')[0];
  let handler = null;
  if (request.method === 'POST' && path === '/pusher/auth') {
    handler = authorize;
  } else if (request.method === 'POST' && path === `/apps/${APP_ID}/events`) {
    handler = trigger;
  } else if (request.method === 'GET' && /^\/apps\/[^/]+\/channels\/[^/]+\/users$/.test(path)
      && path.split('/')[2] === APP_ID) {
    handler = users;
  }
  if (!handler) {
    return answer(response, 404, { error: 'Not found' });
  }
  handler(request, response).catch((e) => answer(response, 500, { error: String(e.message || e) }));
});

const wss = new WebSocketServer({ noServer: true });

server.on('upgrade', (request, socket, head) => {
  const path = request.url.split('?')[0];
  if (path !== `/app/${APP_KEY}`) {
    socket.destroy();
    return;
  }
  wss.handleUpgrade(request, socket, head, (ws) => wss.emit('connection', ws, request));
});

wss.on('connection', (socket) => {
  socket.id = `${process.pid}.${nextSocket++}`;
  socket.channels = new Set();
  send(socket, 'pusher:connection_established', { socket_id: socket.id, activity_timeout: ACTIVITY_TIMEOUT });

  socket.on('message', (raw) => {
    let message;
    try {
      message = JSON.parse(raw.toString());
    } catch (e) {
      return sendError(socket, 'Invalid JSON', 4200);
    }
    let data = message.data;
    if (typeof data === 'string') {
      try {
        data = JSON.parse(data);
      } catch (e) {
        // client events may carry plain text
      }
    }
    if (message.event === 'pusher:ping') {
      send(socket, 'pusher:pong', {});
    } else if (message.event === 'pusher:subscribe') {
      subscribe(socket, data || {});
    } else if (message.event === 'pusher:unsubscribe') {
      unsubscribe(socket, (data || {}).channel);
    }
  });

  socket.on('close', () => {
    for (const name of [...socket.channels]) {
      unsubscribe(socket, name);
    }
  });
});

server.listen(PORT, HOST, () => console.log(`pusher stand-in listening on ${HOST}:${PORT} (ws /app/${APP_KEY})`));
