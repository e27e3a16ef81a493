// Cloud code of the local parse-server: a stand-in for the app's cloud functions, which are not in
// this repository. Each other file in this folder defines the functions of one part of the app.
const fs = require('fs');
const path = require('path');

fs.readdirSync(__dirname)
  .filter((name) => name.endsWith('.js') && name !== 'main.js')
  .sort()
  .forEach((name) => require(path.join(__dirname, name)));
