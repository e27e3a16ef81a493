// Cloud functions of log-in and sign-up (services/CloudFunctions.createEmailProfile and
// createFacebookProfile, called by views/login/email/EmailSignUpManager and
// views/login/facebook/FacebookLoginHelper once the user is signed up or logged in).
//
// Both give the logged-in user (request.user) the profile the app reads from _User: the chosen
// language (parameter languageId), the settings row (UserSettings: the discovery filters, chat and
// notification switches) and lastActiveAt. A user who has a settings row keeps it, so calling again
// on every Facebook log-in only updates the language. The answer is a map of strings (the app
// takes it as HashMap<String, String>).
//
// The e-mail sign-up has already saved name, gender, birthday and age from the app. A Facebook
// user's name, gender and birthday would come from Facebook's Graph API, which is not rebuilt
// here, so they stay unset.

async function createUserProfile(request) {
  const user = request.user;
  if (!user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A logged-in user is required');
  }
  const languageId = request.params.languageId;
  if (!languageId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'languageId is required');
  }
  const language = await new Parse.Query('Language').get(languageId, { useMasterKey: true });

  await user.fetch({ useMasterKey: true });

  let settings = user.get('settings');
  if (settings) {
    await settings.fetch({ useMasterKey: true });
  } else {
    settings = new Parse.Object('UserSettings');
    settings.set('user', user);
    // Discovery shows men and women of the user's country; chat videos are streamed, not
    // downloaded; the notification switches are on, as UserSettings reads them when missing.
    settings.set('discoveryShowMen', true);
    settings.set('discoveryShowWomen', true);
    settings.set('discoverySearchLocation', 'country');
    settings.set('chatVideoAutoDownload', false);
    settings.set('vibrate', true);
    settings.set('feedPostNotification', true);
    const acl = new Parse.ACL(user);
    settings.setACL(acl);
    await settings.save(null, { useMasterKey: true });
  }

  user.set('language', language);
  user.set('settings', settings);
  user.set('lastActiveAt', new Date());
  await user.save(null, { useMasterKey: true });

  return {
    userId: user.id,
    languageId: language.id,
    settingsId: settings.id,
  };
}

Parse.Cloud.define('createEmailUserProfile', createUserProfile);

Parse.Cloud.define('createFacebookUserProfile', createUserProfile);
