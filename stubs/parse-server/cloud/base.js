// Cloud functions the app's start calls (services/CloudFunctions.java).

// The server's clock in milliseconds, against which the app measures "time ago".
Parse.Cloud.define('serverTime', () => String(Date.now()));

// The cache URL that the app puts in front of file URLs; set it with the master key in the
// server's config (parameter "cacheUrl"). An empty answer leaves the file URLs as they are.
Parse.Cloud.define('cacheUrl', async () => {
  const config = await Parse.Config.get({ useMasterKey: true });
  return config.get('cacheUrl') || '';
});
