// Stand-in for parse-server's Facebook auth adapter, which checks the access token against
// Facebook's Graph API; Facebook's service is not rebuilt here. It accepts the auth data that the
// Facebook SDK and ParseFacebookUtils send on log-in (id, access_token, expiration_date) when the
// id and the token are there, and refuses it otherwise, with the error the real adapter gives.
//
// The server must be given it in its options (stubs/parse-server/index.js):
//   auth: { facebook: { module: require('./facebook-auth-adapter.js') } }
// Without appIds in those options, parse-server does not call validateAppId.

const Parse = require('parse/node');

function validateAuthData(authData) {
  if (!authData || typeof authData.id !== 'string' || !authData.id ||
      typeof authData.access_token !== 'string' || !authData.access_token) {
    return Promise.reject(
      new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  }
  return Promise.resolve();
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = {
  validateAuthData,
  validateAppId,
};
