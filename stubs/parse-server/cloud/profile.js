// Profile part of the local parse-server's cloud code (a stand-in for the app's backend, which is
// not in this repository): keeps the counters a profile shows, the user's followersCount and
// profilePhotosCount, in step with the Follower and Photo rows, and the places discovery matches
// users on. The app's client cannot write another user's row, so these are written with the
// master key.

async function recountFollowers(target) {
  if (!target) return;
  const count = await new Parse.Query('Follower')
    .equalTo('target', target)
    .count({ useMasterKey: true });
  target.set('followersCount', count);
  await target.save(null, { useMasterKey: true });
}

// Counted as AppUser.findProfilePhotos lists them: profile photos of the user, not hidden.
async function recountProfilePhotos(photo) {
  const user = photo.get('user');
  if (!user || photo.get('type') !== 'profile') return;
  const count = await new Parse.Query('Photo')
    .equalTo('type', 'profile')
    .equalTo('user', user)
    .notEqualTo('hidden', true)
    .count({ useMasterKey: true });
  user.set('profilePhotosCount', count);
  await user.save(null, { useMasterKey: true });
}

Parse.Cloud.afterSave('Follower', (request) => recountFollowers(request.object.get('target')));
Parse.Cloud.afterDelete('Follower', (request) => recountFollowers(request.object.get('target')));

// The only Photo afterSave (one per class and event): the news feed's photo posts are made here too.
const { createPhotoFeedPost } = require('./newsfeed.js');
Parse.Cloud.afterSave('Photo', async (request) => {
  await recountProfilePhotos(request.object);
  await createPhotoFeedPost(request.object, request.original !== undefined);
});
Parse.Cloud.afterDelete('Photo', (request) => recountProfilePhotos(request.object));

// Discovery (AppUser.querySuggestions) matches other users on the countryCode, country and city of
// their _User row, while the app stores the places on the user's own Location row (DataCache),
// which only that user can read: the places are copied onto the user's row, which others read.
Parse.Cloud.afterSave('Location', async (request) => {
  const location = request.object;
  const user = location.get('user');
  if (!user) return;
  await user.fetch({ useMasterKey: true });
  for (const key of ['country', 'countryCode', 'city']) {
    if (location.get(key) !== undefined) user.set(key, location.get(key));
    else if (user.has(key)) user.unset(key);
  }
  await user.save(null, { useMasterKey: true });
});
