// Profile part of the local parse-server's cloud code (a stand-in for the app's backend, which is
// not in this repository): keeps the counters a profile shows, the user's followersCount and
// profilePhotosCount, in step with the Follower and Photo rows. The app's client cannot write
// another user's row, so the counts are written with the master key.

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
