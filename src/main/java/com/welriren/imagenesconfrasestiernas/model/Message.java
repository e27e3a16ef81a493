/*
 * Models chat messages in the Message class. Text messages are staged with initTextMessage.
 * sendPhoto and sendVideo first save an Attachment and then save a message that points to it, and
 * every message ACL comes from buildChatAcl. isReadBy and isHiddenInChat compare the message's
 * creation time with timestamps kept on the Chat, then scan the readBy and hiddenFor user lists.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

@ParseClassName("Message")
public class Message extends ParseObject {
    public Message(){
        super();
    }

    public void initTextMessage(Chat chat, String body){
        setUser(AppUser.getCurrent());
        setChat(chat);
        setBody(body);
        setACL(buildChatAcl(chat));
    }

    /**
     * Grants read and write to each user in chat.getUsers and nothing to the public, so a chat
     * with no users yields an ACL that names nobody; users added to the chat later are absent from
     * ACLs built earlier.
     */
    public static ParseACL buildChatAcl(Chat chat) {
        ParseACL acl = new ParseACL();
        for (AppUser user : chat.getUsers()){
            acl.setReadAccess(user, true);
            acl.setWriteAccess(user, true);
        }

        return acl;
    }

    public void setChat(Chat value){
        put("chat", value);
    }

    public Chat getChat(){
        return (Chat)get("chat");
    }

    public void setUser(AppUser value){
        put("user", value);
    }

    public AppUser getUser(){
        return (AppUser)getParseUser("user");
    }

    public void setBody(String value){
        put("body", value);
    }

    public String getBody(){
        return getString("body");
    }

    public void setAttachment(Attachment value){
        put("attachment", value);
    }

    public Attachment getAttachment(){
        return (Attachment)getParseObject("attachment");
    }

    public List<AppUser> getReadBy(){
        return getList("readBy");
    }

    public List<AppUser> getHiddenFor(){
        return getList("hiddenFor");
    }

    // True once the message counts as read by the given user.
    public boolean isReadBy(Chat chat, AppUser user) {
        // A message created before the user's last-read time on the chat counts as read. Created
        // at 10:00 with lastReadAt 10:05, it is read; created at 10:06, it falls through to the
        // list check below.
        if (chat.getLastReadAt(user)!=null && getCreatedAt()!=null && getCreatedAt().before(chat.getLastReadAt(user))){
            return true;
        }

        if (getReadBy()!=null){
            for(AppUser target : getReadBy()){
                if (target.isSameUser(user)){
                    // Appearing in readBy does not count for the message's own author, so the loop
                    // moves on instead of returning true.
                    if (user.isSameUser(getUser())){
                        continue;
                    }else{
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isSameAs(Message message){
        if (message!=null){
            return getObjectId().equals(message.getObjectId());
        }else{
            return false;
        }
    }

    public boolean isHiddenInChat(Chat chat) {
        // Messages created before the chat's last-hidden time are hidden whatever the hiddenFor
        // list holds; that list is then checked against the current user, not a passed-in one.
        if (chat.getLastMessageHiddenAt()!=null && getCreatedAt()!=null && getCreatedAt().before(chat.getLastMessageHiddenAt())){
            return true;
        }

        if (getHiddenFor()!=null){
            if (getHiddenFor()!=null){
                for(AppUser target : getHiddenFor()){
                    if (target.isSameUser(AppUser.getCurrent())){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void fetchById(String id, final GetCallback<Message> callback){
        ParseQuery query = ParseQuery.getQuery("Message");
        // Including user loads the author together with the message, so getUser on the result has
        // its fields filled.
        query.include("user");
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException error) {
                callback.done((Message)object, error);
            }
        });
    }

    /**
     * Runs two saves in sequence: the attachment is saved first, and only on success is the
     * message built and saved. An attachment failure reports null with that error; a message save
     * failure reports the message object with the save error.
     */
    public static void sendPhoto(final Chat chat, final Photo photo, final GetCallback<Message> callback){
        final Attachment attachment = new Attachment();
        attachment.initPhotoAttachment(photo, buildChatAcl(chat));
        attachment.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                if (error==null){
                    final Message message = new Message();
                    message.setUser(AppUser.getCurrent());
                    message.setChat(chat);
                    message.setAttachment(attachment);
                    message.setACL(buildChatAcl(chat));
                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            callback.done(message, e);
                        }
                    });
                }else{
                    callback.done(null, error);
                }
            }
        });
    }

    /**
     * Uses the same two-step save as sendPhoto, with an attachment built from both the photo and
     * the video.
     */
    public static void sendVideo(final Chat chat, final Photo photo, final Video video, final GetCallback<Message> callback){
        final Attachment attachment = new Attachment();
        attachment.initVideoAttachment(photo, video, buildChatAcl(chat));
        attachment.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                if (error==null){
                    final Message message = new Message();
                    message.setUser(AppUser.getCurrent());
                    message.setChat(chat);
                    message.setAttachment(attachment);
                    message.setACL(buildChatAcl(chat));
                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            callback.done(message, e);
                        }
                    });
                }else{
                    callback.done(null, error);
                }
            }
        });
    }
}
