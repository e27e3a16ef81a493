// News feed part of the local parse-server's cloud code (a stand-in for the app's backend, which is
// not in this repository): sharing a feed post to one's profile and taking the share back
// (services/CloudFunctions.createFeedPostShare and removeFeedPostShare, called through
// AppUser.shareFeedPost and unshareFeedPost), the count of users online in a language
// (CloudFunctions.countOnlineUsers, shown by libs/onlineusers/OnlineUsersBar), and the feed post
// that a photo uploaded from the feed becomes (NewsFeedAdapter saves a Photo of type "feedPost").
//
// A share is a FeedPost of type "action" and action "share" by the sharing user, whose
// feedPostParent is the shared post (AppUser.isFeedPostShared looks it up so); the shared post's
// sharesCount counts its shares. The feed queries (AppUser.queryFeed, FeedPost.getFeedPage) keep
// posts whose action is "none" or "share" and whose hidden, main and mainProfilePhoto are not true.

// The feed's queries match "app" and "language" (the app's own posts carry them). On PostgreSQL a
// query on a column the class does not have matches no row at all, so the class gets both columns
// when its first post is saved.
let feedColumnsReady = false;
async function ensureFeedColumns() {
  if (feedColumnsReady) return;
  const schema = new Parse.Schema('FeedPost');
  const existing = await schema.get().catch(() => null);
  const fields = existing ? existing.fields : {};
  if (!fields.app) schema.addPointer('app', 'App');
  if (!fields.language) schema.addPointer('language', 'Language');
  if (!fields.app || !fields.language) await (existing ? schema.update() : schema.save());
  feedColumnsReady = true;
}

// Feed posts start with the values the feed queries filter on. On PostgreSQL a notEqualTo on a
// column the class does not have yet matches no row, so the flags are stored as false.
Parse.Cloud.beforeSave('FeedPost', async (request) => {
  const post = request.object;
  if (request.original) return;
  await ensureFeedColumns();
  if (post.get('action') === undefined) post.set('action', 'none');
  for (const flag of ['hidden', 'deleted', 'main', 'mainProfilePhoto']) {
    if (post.get(flag) === undefined) post.set(flag, false);
  }
  const user = post.get('user');
  if (post.get('language') === undefined && user) {
    await user.fetch({ useMasterKey: true });
    if (user.get('language')) post.set('language', user.get('language'));
  }
});

// A photo posted from the feed (Photo.initFeedPost) is shown as a FeedPost of type "photo" of the
// same user, readable and writable as the photo is. Called from the one afterSave('Photo') trigger
// (profile.js): parse-server keeps a single trigger per class and event.
async function createPhotoFeedPost(photo, existed) {
  if (existed || photo.get('type') !== 'feedPost' || !photo.get('user')) return;
  const post = new Parse.Object('FeedPost');
  post.set('type', 'photo');
  post.set('user', photo.get('user'));
  post.set('photo', photo);
  if (photo.getACL()) post.setACL(photo.getACL());
  await post.save(null, { useMasterKey: true });
}

async function recountShares(parent) {
  const count = await new Parse.Query('FeedPost')
    .equalTo('feedPostParent', parent)
    .equalTo('action', 'share')
    .count({ useMasterKey: true });
  parent.set('sharesCount', count);
  await parent.save(null, { useMasterKey: true });
  return count;
}

function requireUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A logged-in user is required');
  }
  return request.user;
}

async function findShare(parent, user) {
  return new Parse.Query('FeedPost')
    .equalTo('feedPostParent', parent)
    .equalTo('user', user)
    .equalTo('action', 'share')
    .first({ useMasterKey: true });
}

// Parameter feedPostId: the post to share. Sharing a post twice gives back the first share.
// The answer is a map of strings (the app takes it as HashMap<String, String>).
Parse.Cloud.define('createFeedPostActionShare', async (request) => {
  const user = requireUser(request);
  const parent = await new Parse.Query('FeedPost').get(request.params.feedPostId, { useMasterKey: true });
  if (parent.get('type') === 'action') {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'A share cannot be shared');
  }

  let share = await findShare(parent, user);
  if (!share) {
    share = new Parse.Object('FeedPost');
    share.set('type', 'action');
    share.set('action', 'share');
    share.set('user', user);
    share.set('feedPostParent', parent);
    const acl = new Parse.ACL(user);
    acl.setPublicReadAccess(true);
    share.setACL(acl);
    await share.save(null, { useMasterKey: true });
  }
  const sharesCount = await recountShares(parent);

  return { feedPostId: share.id, feedPostParentId: parent.id, sharesCount: String(sharesCount) };
});

// Parameter feedPostId: the user's share (the card's header menu passes it), or the shared post.
Parse.Cloud.define('removeFeedPostActionShare', async (request) => {
  const user = requireUser(request);
  const post = await new Parse.Query('FeedPost').get(request.params.feedPostId, { useMasterKey: true });

  let share = post;
  if (post.get('action') !== 'share') {
    share = await findShare(post, user);
  }
  if (!share || !share.get('user') || share.get('user').id !== user.id) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No share of this post by this user');
  }

  const parent = share.get('feedPostParent');
  await share.destroy({ useMasterKey: true });
  const sharesCount = await recountShares(parent);

  return { feedPostId: share.id, feedPostParentId: parent.id, sharesCount: String(sharesCount) };
});

// Parameter languageId: users of that language whose online flag is set (AppUser.goOnline and
// goOffline keep it). The answer is the count.
Parse.Cloud.define('countUsersOnline', async (request) => {
  const languageId = request.params.languageId;
  if (!languageId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'languageId is required');
  }
  const language = Parse.Object.extend('Language').createWithoutData(languageId);
  return new Parse.Query(Parse.User)
    .equalTo('online', true)
    .equalTo('language', language)
    .count({ useMasterKey: true });
});

module.exports = { createPhotoFeedPost };
