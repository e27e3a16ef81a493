/*
 * Stand-in for the house-ads server that com.renriza.customads calls (AdConfig, AdItem through
 * requests/HttpRequest). Plain Node http module, no framework, no npm packages.
 *
 * Listens on 127.0.0.1:8093 (HOUSE_ADS_PORT overrides it); the app reads the address from the
 * string resource house_ads_server_url (src/main/res/values/settings_ads.xml).
 *
 *   GET  /ads?count=N   {"ads": [...]}: the first N ads of ads.json (all when N is missing), in
 *                       the shape AdItem.fromJson reads; addresses starting with "/" are
 *                       answered as http://127.0.0.1:<port>/...
 *   GET  /ads?page=P    the same, page P (from 1) of the ads list, PAGE_SIZE ads a page
 *   POST /clicks        body {"adId", "package"}, gzip-compressed when Content-Encoding is gzip
 *   POST /impressions   (HttpRequest compresses every request with a body); each is recorded
 *   GET  /clicks        the recorded clicks, [{"adId", "package", "time"}], for tests
 *   GET  /impressions   the recorded impressions, same shape
 *   GET  /images/<f>    the placeholder images under images/
 *   GET  /apps/<id>, /recommended   plain pages the ads open in the browser
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.HOUSE_ADS_PORT || '8093', 10);
const ORIGIN = 'http://' + HOST + ':' + PORT;
const DATA_FILE = path.join(__dirname, 'ads.json');
const PAGE_SIZE = 20;

const recorded = { clicks: [], impressions: [] };

function absolute(ad) {
  const out = {};
  for (const key of Object.keys(ad)) {
    const value = ad[key];
    out[key] = typeof value === 'string' && value.startsWith('/') ? ORIGIN + value : value;
  }
  return out;
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

function sendJson(res, status, value) {
  send(res, status, 'application/json; charset=utf-8', JSON.stringify(value));
}

function readBody(req, callback) {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const raw = Buffer.concat(chunks);
    if (req.headers['content-encoding'] === 'gzip') {
      zlib.gunzip(raw, (err, text) => callback(err, text));
    } else {
      callback(null, raw);
    }
  });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, ORIGIN);
  const route = url.pathname;

  if (req.method === 'GET' && route === '/ads') {
    // Read on every request, so a test can change the data file while the server runs.
    const ads = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8')).ads;
    const count = parseInt(url.searchParams.get('count') || String(ads.length), 10);
    const page = parseInt(url.searchParams.get('page') || '0', 10);
    const from = page > 0 ? (page - 1) * PAGE_SIZE : 0;
    sendJson(res, 200, { ads: ads.slice(from, page > 0 ? from + PAGE_SIZE : count).map(absolute) });
  } else if (req.method === 'POST' && (route === '/clicks' || route === '/impressions')) {
    readBody(req, (err, body) => {
      let event;
      try {
        if (err) throw err;
        event = JSON.parse(body.toString('utf8'));
      } catch (e) {
        sendJson(res, 400, { error: 'invalid body: ' + e.message });
        return;
      }
      if (!event.adId) {
        sendJson(res, 400, { error: 'adId is required' });
        return;
      }
      recorded[route.slice(1)].push({ adId: event.adId, package: event.package, time: new Date().toISOString() });
      sendJson(res, 201, { ok: true });
    });
  } else if (req.method === 'GET' && (route === '/clicks' || route === '/impressions')) {
    sendJson(res, 200, recorded[route.slice(1)]);
  } else if (req.method === 'GET' && route.startsWith('/images/')) {
    const file = path.join(__dirname, 'images', path.basename(route));
    fs.readFile(file, (err, data) => {
      if (err) send(res, 404, 'text/plain', 'not found');
      else send(res, 200, 'image/png', data);
    });
  } else if (req.method === 'GET' && (route.startsWith('/apps/') || route === '/recommended')) {
    send(res, 200, 'text/html; charset=utf-8', '<html><body><h1>' + route + '</h1></body></html>');
  } else {
    send(res, 404, 'text/plain', 'not found');
  }
});

server.listen(PORT, HOST, () => {
  console.log('house-ads stand-in on ' + ORIGIN);
});
