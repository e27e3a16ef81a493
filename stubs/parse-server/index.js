// The app's Parse backend on this machine: the real parse-server from npm, backed by Debian's
// PostgreSQL, on 127.0.0.1:1337. The app's cloud functions are in cloud/ (stand-ins written here,
// since the app's own cloud code is not in this repository). The ids and keys match
// src/main/res/values/settings.xml.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = 1337;
const HOST = '127.0.0.1';

async function main() {
  const config = {
    appId: 'imagenesconfrasestiernas',
    clientKey: 'imagenesconfrasestiernasClientKey',
    masterKey: process.env.MASTER_KEY || 'imagenesconfrasestiernasMasterKey',
    databaseURI: process.env.DATABASE_URI || 'postgres://parse:parsepw@127.0.0.1:5432/parsedb',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: `http://${HOST}:${PORT}/parse`,
    publicServerURL: `http://${HOST}:${PORT}/parse`,
    masterKeyIps: ['127.0.0.1', '::1'],
    allowClientClassCreation: true,
    // The app reads other users' rows (discovery, profiles, look-up by e-mail), as Parse allowed.
    enforcePrivateUsers: false,
    // The e-mail sign-up looks a user up by e-mail before creating one. Without the owner exemption
    // parse-server takes these fields as given, instead of adding its default (email) to them.
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: '' }),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  };
  const facebookAdapter = path.join(__dirname, 'facebook-auth-adapter.js');
  if (fs.existsSync(facebookAdapter)) {
    config.auth = { facebook: { module: require(facebookAdapter) } };
  }
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, HOST, () => console.log(`parse-server listening on http://${HOST}:${PORT}/parse`));
}
main().catch((e) => { console.error(e); process.exit(1); });
