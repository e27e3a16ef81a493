// Cloud functions and triggers of the chats (services/CloudFunctions.java, model/Chat.java,
// model/Message.java). Per-user state of a chat lives in maps keyed by the user's objectId:
// unreadMessagesCount, lastMessageReadAt, lastMessageHiddenAt and favoriteFor; a message keeps the
// users who read it in readBy and those who hid it in hiddenFor. Favorite rows (type "chat",
// chatId) list a user's favorite chats.

// A new chat or message starts with empty per-user lists and maps. The app filters on them
// ("not in hiddenFor", "favoriteFor.<id> not true"), and on PostgreSQL such a filter leaves out
// every row whose list or map is missing.
Parse.Cloud.beforeSave('Chat', (request) => {
  const chat = request.object;
  if (request.original) return;
  if (chat.get('hiddenFor') === undefined) chat.set('hiddenFor', []);
  if (chat.get('favoriteFor') === undefined) chat.set('favoriteFor', {});
  if (chat.get('unreadMessagesCount') === undefined) chat.set('unreadMessagesCount', {});
  if (chat.get('messagesCount') === undefined) chat.set('messagesCount', 0);
});

Parse.Cloud.beforeSave('Message', (request) => {
  const message = request.object;
  if (request.original) return;
  if (message.get('readBy') === undefined) message.set('readBy', []);
  if (message.get('hiddenFor') === undefined) message.set('hiddenFor', []);
});

// The app filters chats and messages on the ids in a list of users ("users.objectId",
// "hiddenFor.objectId", "readBy.objectId"), a form this parse-server cannot run on PostgreSQL; the
// same filter on the list of user pointers takes its place.
function beforeFindChatOrMessage(request) {
  const where = request.query._where;
  Object.keys(where).forEach((key) => {
    const match = key.match(/^(users|hiddenFor|readBy)\.objectId$/);
    if (!match || !where[key] || typeof where[key] !== 'object') return;
    const condition = {};
    Object.keys(where[key]).forEach((op) => {
      const ids = where[key][op];
      condition[op] = Array.isArray(ids)
        ? ids.map((id) => ({ __type: 'Pointer', className: '_User', objectId: id })) : ids;
    });
    where[match[1]] = Object.assign({}, where[match[1]], condition);
    delete where[key];
  });
}

Parse.Cloud.beforeFind('Chat', beforeFindChatOrMessage);
Parse.Cloud.beforeFind('Message', beforeFindChatOrMessage);

// The app sends its user id and session token as parameters: both must name the same live session,
// and that user must be one of the chat's users.
async function chatOfSessionUser(request) {
  const { userId, chatId, authToken } = request.params;
  if (!userId || !chatId || !authToken) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'userId, chatId and authToken are required');
  }
  if (request.user && request.user.id !== userId) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'userId does not match the session');
  }
  const session = await new Parse.Query('_Session')
    .equalTo('sessionToken', authToken)
    .first({ useMasterKey: true });
  const expiresAt = session && session.get('expiresAt');
  if (!session || !session.get('user') || session.get('user').id !== userId ||
      (expiresAt && expiresAt < new Date())) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session');
  }
  const chat = await new Parse.Query('Chat').get(chatId, { useMasterKey: true });
  if (!(chat.get('users') || []).some((user) => user.id === userId)) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not a user of this chat');
  }
  return { chat, user: session.get('user') };
}

// Sets one user's entry of a map field of the chat, keeping the other users' entries.
function setUserEntry(chat, field, userId, value) {
  const map = Object.assign({}, chat.get(field));
  map[userId] = value;
  chat.set(field, map);
}

// Adds the user to a list field of every message of the chat that passes the filter.
async function addUserToMessages(chat, field, user, filter) {
  let count = 0;
  const messages = [];
  await new Parse.Query('Message').equalTo('chat', chat).each((message) => {
    const users = message.get(field) || [];
    if (filter(message) && !users.some((u) => u.id === user.id)) {
      message.addUnique(field, user);
      messages.push(message);
      count += 1;
    }
  }, { useMasterKey: true });
  await Parse.Object.saveAll(messages, { useMasterKey: true });
  return count;
}

// Opening a chat: the other users' messages count as read by this user from now on.
Parse.Cloud.define('updateChatMessagesAsRead', async (request) => {
  const { chat, user } = await chatOfSessionUser(request);
  const now = new Date();
  const count = await addUserToMessages(chat, 'readBy', user,
    (message) => message.get('user') && message.get('user').id !== user.id);
  setUserEntry(chat, 'unreadMessagesCount', user.id, 0);
  setUserEntry(chat, 'lastMessageReadAt', user.id, now);
  await chat.save(null, { useMasterKey: true });
  return String(count);
});

// Clearing a chat: its messages so far are hidden for this user only.
Parse.Cloud.define('updateChatMessagesAsHidden', async (request) => {
  const { chat, user } = await chatOfSessionUser(request);
  const now = new Date();
  const count = await addUserToMessages(chat, 'hiddenFor', user, () => true);
  setUserEntry(chat, 'lastMessageHiddenAt', user.id, now);
  setUserEntry(chat, 'unreadMessagesCount', user.id, 0);
  await chat.save(null, { useMasterKey: true });
  return String(count);
});

Parse.Cloud.define('createFavoriteChat', async (request) => {
  const { chat, user } = await chatOfSessionUser(request);
  let favorite = await new Parse.Query('Favorite')
    .equalTo('user', user).equalTo('type', 'chat').equalTo('chatId', chat.id)
    .first({ useMasterKey: true });
  if (!favorite) {
    favorite = new Parse.Object('Favorite');
    const acl = new Parse.ACL();
    acl.setReadAccess(user.id, true);
    acl.setWriteAccess(user.id, true);
    favorite.setACL(acl);
    await favorite.save({ user, type: 'chat', chatId: chat.id }, { useMasterKey: true });
  }
  setUserEntry(chat, 'favoriteFor', user.id, true);
  await chat.save(null, { useMasterKey: true });
  return favorite.id;
});

Parse.Cloud.define('removeFavoriteChat', async (request) => {
  const { chat, user } = await chatOfSessionUser(request);
  const favorites = await new Parse.Query('Favorite')
    .equalTo('user', user).equalTo('type', 'chat').equalTo('chatId', chat.id)
    .find({ useMasterKey: true });
  await Parse.Object.destroyAll(favorites, { useMasterKey: true });
  setUserEntry(chat, 'favoriteFor', user.id, false);
  await chat.save(null, { useMasterKey: true });
  return String(favorites.length);
});

// A new message becomes its chat's last message, and counts as unread for the chat's other users.
// The chats list shows only chats with messages (messagesCount), newest first
// (lastMessageReceivedAt).
Parse.Cloud.afterSave('Message', async (request) => {
  const message = request.object;
  if (request.original || !message.get('chat')) return;
  const chat = await new Parse.Query('Chat').get(message.get('chat').id, { useMasterKey: true });
  const senderId = message.get('user') && message.get('user').id;
  const unread = Object.assign({}, chat.get('unreadMessagesCount'));
  (chat.get('users') || []).forEach((user) => {
    unread[user.id] = (unread[user.id] || 0) + (user.id !== senderId ? 1 : 0);
  });
  chat.set('unreadMessagesCount', unread);
  chat.set('lastMessage', message);
  chat.set('lastMessageReceivedAt', message.createdAt);
  chat.increment('messagesCount');
  await chat.save(null, { useMasterKey: true });
});
