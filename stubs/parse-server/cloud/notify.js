// Cloud functions of the notifications (services/CloudFunctions.java): the unseen count behind the
// toolbar badge, marking a user's notifications seen, and the receipt and open reports of pushes.
// Notification rows (model/AppNotification.java): "target" is the user notified, "user" the one
// who caused it, "seen" whether the target has seen it.

// The user the call speaks for: the caller's session (sent by the SDK), or else the session whose
// token is "authToken"; it must be the user "userId".
async function notifiedUser(request) {
  const { userId, authToken } = request.params;
  let user = request.user;
  if (!user && authToken) {
    const session = await new Parse.Query('_Session')
      .equalTo('sessionToken', authToken)
      .first({ useMasterKey: true });
    if (session && (!session.get('expiresAt') || session.get('expiresAt') > new Date())) {
      user = session.get('user');
    }
  }
  if (!user || user.id !== userId) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session for this user');
  }
  return user;
}

function unseenNotifications(user) {
  return new Parse.Query('Notification')
    .equalTo('target', Parse.User.createWithoutData(user.id))
    .notEqualTo('seen', true);
}

Parse.Cloud.define('countUnseenNotifications', async (request) => {
  const user = await notifiedUser(request);
  return unseenNotifications(user).count({ useMasterKey: true });
});

// Answers how many notifications it marked, as text.
Parse.Cloud.define('updateNotificationsAsSeen', async (request) => {
  const user = await notifiedUser(request);
  const marked = [];
  await unseenNotifications(user).each((notification) => {
    notification.set('seen', true);
    marked.push(notification);
  }, { useMasterKey: true });
  await Parse.Object.saveAll(marked, { useMasterKey: true });
  return String(marked.length);
});

// One PushReport row per push and installation, holding when the push arrived ("receivedAt") and
// when it was tapped ("openedAt"); only the master key reads them. A device without a saved
// installation gets a row of its own for each report. Answers the row's id.
async function reportPush(request, field) {
  const { installationId, pushId } = request.params;
  if (!pushId) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'pushId is required');
  }
  let report;
  let installation;
  if (installationId) {
    installation = await new Parse.Query(Parse.Installation).get(installationId, { useMasterKey: true });
    report = await new Parse.Query('PushReport')
      .equalTo('pushId', pushId)
      .equalTo('installation', installation)
      .first({ useMasterKey: true });
  }
  if (!report) {
    report = new Parse.Object('PushReport');
    report.set('pushId', pushId);
    if (installation) {
      report.set('installation', installation);
    }
    report.setACL(new Parse.ACL());
  }
  if (!report.get(field)) {
    report.set(field, new Date());
  }
  await report.save(null, { useMasterKey: true });
  return report.id;
}

Parse.Cloud.define('pushReceived', (request) => reportPush(request, 'receivedAt'));

Parse.Cloud.define('pushOpened', (request) => reportPush(request, 'openedAt'));
