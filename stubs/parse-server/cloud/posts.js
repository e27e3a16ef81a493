// Posts part of the local parse-server's cloud code (a stand-in for the app's backend, which is
// not in this repository): keeps the counters that the posts screens show, likesCount and
// commentsCount of the liked or commented row, in step with the Like and Comment rows. A Like or
// Comment points at one target (post, feedPost or wallpaper, see model/Like.java and
// model/Comment.java); the app's client cannot write another user's row, so the counts are written
// with the master key. These are the only Like and Comment triggers: they serve every target.

const TARGET_KEYS = ['post', 'feedPost', 'wallpaper'];

function targetOf(row) {
  for (const key of TARGET_KEYS) {
    const target = row.get(key);
    if (target) return { key, target };
  }
  return null;
}

async function recountLikes(like) {
  const found = targetOf(like);
  if (!found) return;
  const count = await new Parse.Query('Like')
    .equalTo(found.key, found.target)
    .count({ useMasterKey: true });
  found.target.set('likesCount', count);
  await found.target.save(null, { useMasterKey: true });
}

// Counted as the comment lists show them: the target's comments that are not hidden. Taken as all
// minus the hidden ones, since on PostgreSQL a notEqualTo on a column the class does not have yet
// matches no row.
async function recountComments(comment) {
  const found = targetOf(comment);
  if (!found) return;
  const all = await new Parse.Query('Comment')
    .equalTo(found.key, found.target)
    .count({ useMasterKey: true });
  const hidden = await new Parse.Query('Comment')
    .equalTo(found.key, found.target)
    .equalTo('hidden', true)
    .count({ useMasterKey: true });
  found.target.set('commentsCount', all - hidden);
  await found.target.save(null, { useMasterKey: true });
}

Parse.Cloud.afterSave('Like', (request) => recountLikes(request.object));
Parse.Cloud.afterDelete('Like', (request) => recountLikes(request.object));

// A new comment starts as not hidden: the comment lists keep the comments whose hidden is not true,
// and on PostgreSQL that filter leaves out every row while the class has no hidden column.
Parse.Cloud.beforeSave('Comment', (request) => {
  if (!request.original && request.object.get('hidden') === undefined) request.object.set('hidden', false);
});

Parse.Cloud.afterSave('Comment', (request) => recountComments(request.object));
Parse.Cloud.afterDelete('Comment', (request) => recountComments(request.object));
