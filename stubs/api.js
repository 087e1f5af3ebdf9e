#!/usr/bin/env node
// Stand-in for the game's web API (the launcher's Api class and Installer's /launcher/mods).
// Not the real server: a small Node http server that computes every reply from api-data.json
// (accounts, maintenance, max players, first notes, mods folder) and from the requests so far.
// Usage: node stubs/api.js [port, default 3000] [data file, default stubs/api-data.json]
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const port = Number(process.argv[2] || 3000);
const dataFile = path.resolve(process.argv[3] || path.join(__dirname, 'api-data.json'));
const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const modsDir = path.resolve(path.dirname(dataFile), data.modsDir);
const notes = data.notes.slice();
const sessions = new Map();   // jeton de session -> compte
const inGame = new Map();     // username -> jeton de jeu

const username = a => `${a.firstName}_${a.lastName}`;
const accountOf = a => ({ username: username(a), firstName: a.firstName, lastName: a.lastName, gender: a.gender });
const newToken = () => crypto.randomBytes(24).toString('hex');
const sha1 = f => crypto.createHash('sha1').update(fs.readFileSync(f)).digest('hex');
const modNames = () => fs.readdirSync(modsDir).filter(n => n.endsWith('.jar')).sort();

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}
const fail = (res, status, message) => reply(res, status, { message });

function bearer(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return m ? m[1] : '';
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://localhost');
  const p = url.pathname.split('/').map(decodeURIComponent);   // ['', 'launcher', ...]
  const route = `${req.method} /${p[1] || ''}/${p[2] || ''}`;
  const me = sessions.get(bearer(req));
  let json = {};
  try { json = body ? JSON.parse(body) : {}; } catch { return fail(res, 400, 'Requête illisible.'); }

  if (req.method === 'GET' && url.pathname === '/status') {
    if (data.maintenance.enabled) return reply(res, 200, { status: 'maintenance', message: data.maintenance.message });
    return reply(res, 200, { status: 'online', players: { online: inGame.size, max: data.maxPlayers } });
  }
  switch (route) {
    case 'GET /launcher/maintenance': {
      const a = data.accounts.find(x => username(x).toLowerCase() === (p[3] || '').toLowerCase());
      const allowed = !!a && (a.admin || data.maintenance.allowed.some(u => u.toLowerCase() === username(a).toLowerCase()));
      return reply(res, 200, { maintenance: data.maintenance.enabled, message: data.maintenance.message, allowed });
    }
    case 'GET /launcher/news':
      return reply(res, 200, { notes });
    case 'POST /launcher/login': {
      const a = data.accounts.find(x => x.firstName.toLowerCase() === String(json.firstName || '').toLowerCase()
        && x.lastName.toLowerCase() === String(json.lastName || '').toLowerCase());
      if (!a || a.password !== json.password) return fail(res, 401, 'Prénom, nom ou mot de passe incorrect.');
      const token = newToken();
      sessions.set(token, a);
      return reply(res, 200, { token, account: accountOf(a), vip: a.vip });
    }
    case 'GET /launcher/me':
      if (!me) return fail(res, 401, 'Session expirée : reconnectez-vous.');
      return reply(res, 200, { account: accountOf(me), admin: me.admin, vip: me.vip });
    case 'POST /launcher/logout':
      sessions.delete(bearer(req));
      return reply(res, 200, {});
    case 'POST /launcher/game-token': {
      if (!me) return fail(res, 401, 'Session expirée : reconnectez-vous.');
      const token = newToken();
      inGame.set(username(me), token);
      return reply(res, 200, { token });
    }
    case 'POST /launcher/patchnotes':
    case 'DELETE /launcher/patchnotes': {
      if (!me) return fail(res, 401, 'Session expirée : reconnectez-vous.');
      if (!me.admin) return fail(res, 403, 'Réservé aux administrateurs du launcher.');
      if (req.method === 'DELETE') {
        const i = notes.findIndex(n => n.version === p[3]);
        if (i < 0) return fail(res, 404, `Note ${p[3]} introuvable.`);
        notes.splice(i, 1);
        return reply(res, 200, {});
      }
      const version = String(json.version || '').trim();
      const items = Array.isArray(json.items) ? json.items.map(String).filter(s => s.trim()) : [];
      if (!version || !items.length) return fail(res, 400, 'La version et au moins un élément sont requis.');
      const i = notes.findIndex(n => n.version === version);
      if (i >= 0) notes.splice(i, 1);
      notes.unshift({ version, date: new Date().toISOString().slice(0, 10), items });
      return reply(res, 200, {});
    }
    case 'GET /launcher/mods':
      if (p.length === 3) return reply(res, 200, { mods: modNames().map(name => ({ name, sha1: sha1(path.join(modsDir, name)) })) });
      if (p.length === 4 && modNames().includes(p[3])) {
        res.writeHead(200, { 'Content-Type': 'application/java-archive' });
        return res.end(fs.readFileSync(path.join(modsDir, p[3])));
      }
      return fail(res, 404, 'Mod introuvable.');
  }
  fail(res, 404, 'Introuvable.');
}

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', c => { body += c; });
  req.on('end', () => {
    try { handle(req, res, body); } catch (e) { fail(res, 500, 'Erreur interne : ' + e.message); }
    console.log(`${req.method} ${req.url} -> ${res.statusCode}`);
  });
}).listen(port, '127.0.0.1', () => console.log(`API stand-in on http://127.0.0.1:${port} (${dataFile})`));
