/*
 * Parse model for a conversation, stored as a "users" pointer array, a lastMessage pointer and
 * several maps keyed by user objectId (unread counts, last read and hidden dates as Parse date
 * objects, and favorite flags). Static methods find, load or create chats; getOrCreateChat reuses
 * the most recently updated "normal" chat holding both users before it creates a new one. Most
 * instance reads are relative to AppUser.getCurrent(), so a signed-in current user is required.
 * Favoriting and hiding go through CloudFunctions. Query and cloud results are passed unchanged to
 * caller callbacks.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Chat")
public class Chat extends ParseObject{

    /**
     * Client-only value, never saved to Parse; -1 means nothing has been cached. Only the getter
     * and setter below touch it.
     */
    private int cachedUnreadCount = -1;

    /**
     * Gives type "normal" and an ACL that grants read and write to the two users and to no one
     * else; the caller must still save.
     */
    public void initNormalChat(AppUser user1, AppUser user2) {
        setType("normal");
        addUser(user1);
        addUser(user2);
        setACL(buildAcl(user1, user2));
    }

    private ParseACL buildAcl(AppUser user1, AppUser user2) {
        ParseACL acl = new ParseACL();
        acl.setReadAccess(user1, true);
        acl.setReadAccess(user2,true);
        acl.setWriteAccess(user1, true);
        acl.setWriteAccess(user2,true);
        return acl;
    }

    private void addUser(AppUser user) {
        // addUnique keeps the array free of duplicates if the same user is added twice.
        addUnique("users", user);

    }

    private void setType(String type) {
        put("type", type);
    }

    /**
     * Returns the first member who is not the current user, or null when the list is missing or
     * holds only the current user.
     */
    public AppUser getOtherUser() {
        if (getUsers()!=null) {
            for (AppUser user: getUsers()) {
                if (!AppUser.getCurrent().isSameUser(user)) {
                    return user;
                }
            }
            return null;
        } else {
            return null;
        }

    }

    public List<AppUser> getUsers() {
        return getList("users");
    }

    public void fetchUnreadCount(final CountCallback callback) {
        // A stored count of 0 or more is used directly without a query; for example {"abc": 3} for
        // current user "abc" returns 3 at once.
        if (getUnreadMessagesCount() > -1) {
            callback.done(getUnreadMessagesCount(), null);
        } else {
            // One-element list holding the current user's id, matched against the objectId of the
            // pointers in the hiddenFor and readBy arrays.
            List<String> userIds = new ArrayList<>();
            userIds.add(AppUser.getCurrent().getObjectId());
            ParseQuery<Message> countUnreadMessageQuery = ParseQuery.getQuery(Message.class);
            // Messages sent by the current user never count as unread.
            countUnreadMessageQuery.whereNotEqualTo("user", AppUser.getCurrent());

            // With a hidden cutoff only later messages count; without one, messages whose
            // hiddenFor array names the current user are left out.
            if (getLastMessageHiddenAt() != null) {
                countUnreadMessageQuery.whereGreaterThan("createdAt", getLastMessageHiddenAt());
            } else {
                countUnreadMessageQuery.whereNotContainedIn("hiddenFor.objectId", userIds);
            }
            // The read cutoff works the same way. When both dates exist, both createdAt conditions
            // go on the same key, so the later of the two is the one kept.
            if (getLastMessageReadAt() != null) {
                countUnreadMessageQuery.whereGreaterThan("createdAt", getLastMessageHiddenAt() != null && getLastMessageHiddenAt().after(getLastMessageReadAt()) ? getLastMessageHiddenAt() : getLastMessageReadAt());
            } else {
                countUnreadMessageQuery.whereNotContainedIn("readBy.objectId", userIds);
            }
            // Limits the count to messages of this chat.
            countUnreadMessageQuery.whereEqualTo("chat", this);

            countUnreadMessageQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    callback.done(i, e);
                }
            });
        }
    }

    public Message getLastMessage() {
        return (Message) getParseObject("lastMessage");
    }

    private int getUnreadMessagesCount() {
        // Returns -1 when the map, the user's key or a numeric value is missing; that value makes
        // fetchUnreadCount run its query.
        JSONObject object = getJSONObject("unreadMessagesCount");
        int unreadMessagesCount = -1;
        if (object != null && object.has(AppUser.getCurrent().getObjectId())) {
            try {
                unreadMessagesCount = object.getInt(AppUser.getCurrent().getObjectId());
            } catch (JSONException e) {

            }
        }
        return unreadMessagesCount;
    }

    public Date getLastMessageHiddenAt() {
        try {
            // Reads the shape {"<userId>": {"iso": "..."}}; a missing level anywhere throws, and
            // the catch turns it into null.
            String dateString = getJSONObject("lastMessageHiddenAt").getJSONObject(AppUser.getCurrent().getObjectId()).getString("iso");
            return new DateTime(dateString, DateTimeZone.UTC).toDate();
        } catch (Exception e) {
            return null;
        }

    }

    public Date getLastMessageReadAt() {
        try {
            String dateString = getJSONObject("lastMessageReadAt").getJSONObject(AppUser.getCurrent().getObjectId()).getString("iso");
            return new DateTime(dateString, DateTimeZone.UTC).toDate();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Same lookup as getLastMessageReadAt, but for any given user such as the other member, not
     * just the current one.
     */
    public Date getLastReadAt(AppUser user) {

        JSONObject jsonLastReadAt = getJSONObject("lastMessageReadAt");

        try {
            String dateString = jsonLastReadAt.getJSONObject(user.getObjectId()).getString("iso");
            return new DateTime(dateString, DateTimeZone.UTC).toDate();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static form that needs only the chat id, so no Chat object has to be loaded first.
     */
    public static void favoriteById(String chatObjectId, final FunctionCallback<String> callback) {
        CloudFunctions.favoriteChat(chatObjectId, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                callback.done(result, e);
            }
        });

    }

    public void favorite(final FunctionCallback<String> callback) {
        CloudFunctions.favoriteChat(getObjectId(), new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                callback.done(result, e);
            }
        });

    }

    public void unfavorite(final FunctionCallback<String> callback) {
        CloudFunctions.unfavoriteChat(getObjectId(), new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                callback.done(result, e);
            }
        });
    }

    /**
     * A missing map, a missing key or a non-boolean value all throw inside the try, so each of
     * them reads as not favorite.
     */
    public boolean isFavoriteForCurrentUser() {
        try {
            JSONObject favoriteForJSON = getJSONObject("favoriteFor");
            if (favoriteForJSON.getBoolean(AppUser.getCurrent().getObjectId())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void hideMessages(FunctionCallback<String> callback) {
        CloudFunctions.hideChatMessages(getObjectId(), new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {
                callback.done(s, e);
            }
        });
    }

    /**
     * Pages hold 20 messages, newest first: page 1 returns the 21st to 40th newest. Only the
     * hidden cutoff applies here; read state does not filter messages.
     */
    public void getMessagePage(int page, final FindCallback<Message> callback) {
        List<String> userIds = new ArrayList<>();
        userIds.add(AppUser.getCurrent().getObjectId());
        ParseQuery<Message> parseQuery = ParseQuery.getQuery("Message");
        parseQuery.setSkip(page * 20);
        parseQuery.setLimit(20);
        parseQuery.orderByDescending("createdAt");
        parseQuery.whereEqualTo("chat", this);

        if (getLastMessageHiddenAt() != null) {
            parseQuery.whereGreaterThan("createdAt", getLastMessageHiddenAt());
        } else {
            parseQuery.whereNotContainedIn("hiddenFor.objectId", userIds);
        }
        parseQuery.include("chat");
        parseQuery.include("user");
        parseQuery.include("attachment");
        parseQuery.include("attachment.photo");

        parseQuery.findInBackground(new FindCallback<Message>() {
            @Override
            public void done(List<Message> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    /**
     * Compares objectIds, so this chat must already be saved; a null argument gives false.
     */
    public boolean isSameChat(Chat chat) {
        return chat != null && getObjectId().equals(chat.getObjectId());
    }

    /**
     * whereContainsAll also matches chats that have these two users plus others; the most recently
     * updated match comes first.
     */
    public static void findNormalChat(final AppUser user1, final AppUser user2, final GetCallback<Chat> callback) {
        List<AppUser> users = new ArrayList<>();
        users.add(user1);
        users.add(user2);
        ParseQuery<Chat> chatQuery = ParseQuery.getQuery(Chat.class);
        chatQuery.whereEqualTo("type", "normal");
        chatQuery.orderByDescending("updatedAt");
        chatQuery.whereContainsAll("users", users);
        chatQuery.include("users");
        chatQuery.getFirstInBackground(new GetCallback<Chat>() {
            @Override
            public void done(Chat object, ParseException e) {
               callback.done(object, e);
            }
        });
    }

    /**
     * Passing the same user twice fails at once with code 0 and runs no query. Any lookup that
     * yields no chat, a failed lookup included, leads to creating and saving a new chat.
     */
    public static void getOrCreateChat(final AppUser user1, final AppUser user2, final GetCallback<Chat> callback) {
        if (user1.getObjectId().equals(user2.getObjectId())) {
            callback.done(null, new ParseException(0, "Users must be different"));
        } else {
            findNormalChat(user1, user2, new GetCallback<Chat>() {
                @Override
                public void done(Chat object, ParseException e) {
                    if (object == null) {
                        final Chat newChat = new Chat();
                        newChat.initNormalChat(user1, user2);
                        newChat.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The new chat is passed even when the save fails, together with
                                // that error.
                                callback.done(newChat, e);
                            }
                        });
                    } else {
                        callback.done(object, e);
                    }
                }



            });
        }
    }

    /**
     * Includes lastMessage, the users and their profile photos, so all of them come back already
     * fetched.
     */
    public static void fetchById(final String id, final GetCallback<Chat> callback) {
        ParseQuery<Chat> chatQuery = ParseQuery.getQuery(Chat.class);
        chatQuery.include("lastMessage");
        chatQuery.include("users");
        chatQuery.include("users.profilePhoto");
        chatQuery.getInBackground(id, new GetCallback<Chat>() {
            @Override
            public void done(Chat object, ParseException e) {
                callback.done(object, e);
            }
        });
    }


    /**
     * Lighter load that includes only the users, without lastMessage or profile photos.
     */
    public static void fetchByIdWithUsers(final String id, final GetCallback<Chat> callback) {
        ParseQuery<Chat> chatQuery = ParseQuery.getQuery(Chat.class);
        chatQuery.include("users");
        chatQuery.getInBackground(id, new GetCallback<Chat>() {
            @Override
            public void done(Chat object, ParseException e) {
                callback.done(object, e);
            }
        });
    }

    public void setCachedUnreadCount(int count) {
        cachedUnreadCount = count;
    }

    public int getCachedUnreadCount() {
        return cachedUnreadCount;
    }
}
