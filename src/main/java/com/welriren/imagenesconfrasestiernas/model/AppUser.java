/*
 * Wraps the Parse "_User" class as the app's user model. It reads and writes profile fields by
 * string keys, and it builds asynchronous ParseQuery requests for photos, likes, follows, chats,
 * notifications, discovery and feeds. Every query result or error is passed to a caller-supplied
 * callback. Like, follow and visit records are made with the same steps: count the existing
 * records for the current user, then save a new one only when the count is zero. Suggestion paging
 * shares one static snapshot of the current user, which is fetched with its settings and location
 * and reused for pages after the first.
 */
package com.welriren.imagenesconfrasestiernas.model;

import android.provider.Settings;

import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The annotation ties this subclass to the Parse class named "_User", so
 * ParseQuery.getQuery(AppUser.class) below queries user records.
 */
@ParseClassName("_User")
public class AppUser extends ParseUser {

    /**
     * Static, so one value is shared across every AppUser instance. It is assigned only in
     * findSuggestions, with a user fetched with settings and location included, and
     * querySuggestions reads from it on later pages.
     */
    private static AppUser cachedUser;

    /**
     * The cast assumes the SDK returns AppUser instances for the current user. The result is null
     * when nobody is logged in, and many methods below dereference getCurrent() directly, so they
     * need a logged-in user.
     */
    public static AppUser getCurrent() {
        return (AppUser) ParseUser.getCurrentUser();
    }

    public static boolean isLoggedIn() {
        return getCurrent() != null;
    }

    /**
     * Anyone may read, but only the current user may write. Because the ACL is built from
     * getCurrent(), call this while a user is logged in.
     */
    public static ParseACL publicAcl() {
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess( true );
        acl.setWriteAccess( getCurrent(), true );
        return acl;
    }

    /**
     * Both read and write are limited to the current user, and no public access is granted.
     */
    public static ParseACL privateAcl() {
        ParseACL acl = new ParseACL();
        acl.setReadAccess( getCurrent(), true );
        acl.setWriteAccess( getCurrent(), true );
        return acl;
    }

    @Override
    public void setEmail( String email ) {
        put( "email", email );
    }

    @Override
    public String getEmail() {
        return getString( "email" );
    }

    /**
     * Reads whatever is stored under the "password" key through getString.
     */
    public String getPassword() {
        return getString( "password" );
    }

    public void setProfilePhoto( Photo photo ) {
        put( "profilePhoto", photo );
    }

    /**
     * Checks only that the pointer is set, not that the Photo's data has been fetched.
     */
    public boolean hasProfilePhoto() {
        return getParseObject( "profilePhoto" ) != null;
    }

    /**
     * Compares by objectId rather than by reference, so a separately loaded copy of the same Photo
     * still matches. A null photo or a missing profile photo gives false.
     */
    public boolean isProfilePhoto( Photo photo ) {
        return hasProfilePhoto() && photo != null && ( (Photo) getParseObject( "profilePhoto" ) ).getObjectId().equals( photo.getObjectId() );
    }

    /**
     * When no pointer is set, the callback runs at once on the calling thread with a null photo
     * and a ParseException with code 0. Otherwise fetchIfNeededInBackground loads the Photo only
     * if its data is not already present.
     */
    public void fetchProfilePhoto( final GetCallback<Photo> callback ) {
        if( getParseObject( "profilePhoto" ) == null )
            callback.done( null, new ParseException( 0, "User not has profile photo" ) );
        else
            ( (Photo) getParseObject( "profilePhoto" ) ).fetchIfNeededInBackground( new GetCallback<ParseObject>() {
                @Override
                public void done( ParseObject object, ParseException e ) {
                    // On error the callback gets null rather than a possibly unloaded object, so
                    // callers can rely on a non-null photo meaning success.
                    if( e == null )
                        callback.done( (Photo) object, e );
                    else
                        callback.done( null, e );
                }
            } );
    }

    public Photo getProfilePhoto() {
        return (Photo) getParseObject( "profilePhoto" );
    }

    public void setFirstName( String name ) {
        put( "firstName", name );
    }

    public void setDisplayName( String name ) {
        put( "displayName", name );
    }

    public String getDisplayName() {
        return getString( "displayName" );
    }

    public void setGender( String gender ) {
        put( "gender", gender );
    }

    public String getGender() {
        return getString( "gender" );
    }

    /**
     * Matches only the exact lowercase string "male". A null or any other value makes both isMale
     * and isFemale false.
     */
    public boolean isMale() {
        return getGender() != null && getGender().equals( "male" );
    }

    public boolean isFemale() {
        return getGender() != null && getGender().equals( "female" );
    }

    /**
     * Links the current Parse installation to the current user and to the device's ANDROID_ID, so
     * installation records can be found by user or device. A save failure is only printed, and
     * callers are not told.
     */
    public void saveInstallation() {
        String android_id = Settings.Secure.getString( Application.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID );
        ParseInstallation.getCurrentInstallation().put( "user", AppUser.getCurrent() );
        ParseInstallation.getCurrentInstallation().put( "deviceId", android_id );
        ParseInstallation.getCurrentInstallation().saveInBackground( new SaveCallback() {
            @Override
            public void done( ParseException e ) {
                if( e != null )
                    e.printStackTrace();
            }
        } );
    }

    /**
     * Writes the flag only after Application.fetchConfig has called back. It writes it whatever
     * the config result, and on getCurrent() rather than on this instance. The save runs in the
     * background with no callback.
     */
    public void goOnline() {
        Application.fetchConfig( new GetCallback<AndroidApp>() {
            @Override
            public void done( AndroidApp config, ParseException ex ) {
                getCurrent().setOnline( true );
                getCurrent().saveInBackground();
            }
        } );
    }

    /**
     * Mirrors goOnline but stores false. The two can race if called close together, because each
     * save happens only after its own config fetch ends.
     */
    public void goOffline() {
        Application.fetchConfig( new GetCallback<AndroidApp>() {
            @Override
            public void done( AndroidApp config, ParseException ex ) {
                getCurrent().setOnline( false );
                getCurrent().saveInBackground();
            }
        } );
    }

    public void setLanguage( Language language ) {
        put( "language", language );
    }

    public Language getLanguage() {
        return (Language) getParseObject( "language" );
    }

    public void setBirthday( Date birthday ) {
        put( "birthday", birthday );
    }

    public Date getBirthday() {
        return getDate( "birthday" );
    }

    public void setAgeRangeMin( int ageRangeMin ) {
        put( "ageRangeMin", ageRangeMin );
    }

    public int getAgeRangeMin() {
        return getInt( "ageRangeMin" );
    }

    /**
     * getInt gives 0 when "ageRangeMin" is absent, so a user with no age data counts as not adult.
     * For example, 21 gives true and 13 gives false.
     */
    public boolean isAdult() {
        return getAgeRangeMin() >= 18;
    }

    /**
     * Pages are 20 long and skip page*20 rows, so page 0 is the newest 20 and page 2 starts at the
     * 41st. whereNotEqualTo("hidden", true) also keeps photos with no hidden value.
     */
    public void findProfilePhotos( int page, final FindCallback<Photo> callback ) {

        final int limit = 20;

        ParseQuery<Photo> query = ParseQuery.getQuery( Photo.class );
        query.whereEqualTo( "type", "profile" );
        query.whereEqualTo( "user", this );
        query.whereNotEqualTo( "hidden", true );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "createdAt" );
        query.findInBackground( new FindCallback<Photo>() {
            @Override
            public void done( List<Photo> objects, ParseException e ) {
                callback.done( objects, e );
            }
        } );
    }

    /**
     * Same filters as findProfilePhotos, with a page size chosen by the caller. For example, limit
     * 10 and page 3 skip 30 and return rows 31 to 40.
     */
    public void findProfilePhotosWithLimit( int page, final int limit, final FindCallback<Photo> callback ) {

        ParseQuery<Photo> query = ParseQuery.getQuery( Photo.class );
        query.whereEqualTo( "type", "profile" );
        query.whereEqualTo( "user", this );
        query.whereNotEqualTo( "hidden", true );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "createdAt" );
        query.findInBackground( new FindCallback<Photo>() {
            @Override
            public void done( List<Photo> objects, ParseException e ) {
                callback.done( objects, e );
            }
        } );
    }

    /**
     * Reads a stored counter. Nothing in this class updates it.
     */
    public int getProfilePhotosCount() {
        return getInt( "profilePhotosCount" );
    }

    /**
     * Filters by getCurrent(), not this, so the Like always belongs to the logged-in user. A new
     * Like is saved only when the count is zero, so repeating the call does not add a second
     * record. The callback gets null both when a Like is created and when one already existed.
     */
    public void likePost( final Post post, final SaveCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "post", post );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                // The else branch covers two cases: a count error, which is passed on, and an
                // existing Like, which reports null.
                if( e == null && count < 1 ) {
                    Like like = new Like();
                    like.likePost( post );
                    like.saveInBackground( new SaveCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * getFirstInBackground reports an error when nothing matches, so unliking a post that was
     * never liked reaches the callback as that error. Only the first matching Like is deleted.
     */
    public void unlikePost( Post post, final DeleteCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "post", post );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.getFirstInBackground( new GetCallback<Like>() {
            public void done( Like like, ParseException e ) {
                if( e == null ) {
                    like.deleteInBackground( new DeleteCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * Errors also produce false, but the exception is still passed, so callers can tell "not
     * liked" apart from "query failed".
     */
    public void isPostLiked( Post post, final BooleanParseCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.whereEqualTo( "post", post );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count > 0 )
                    callback.onResult( true, e );
                else
                    callback.onResult( false, e );
            }
        } );
    }

    /**
     * Same count-then-create steps as likePost, keyed on the pair of target and current user. An
     * existing Follow means no new record and a null result.
     */
    public void followUser( final AppUser target, final SaveCallback callback ) {

        ParseQuery<Follow> query = ParseQuery.getQuery( Follow.class );
        query.whereEqualTo( "target", target );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count < 1 ) {
                    Follow follow = new Follow();
                    follow.follow( target );
                    follow.saveInBackground( new SaveCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * A missing Follow surfaces as the getFirst error. Only the first match is removed.
     */
    public void unfollowUser( final AppUser target, final DeleteCallback callback ) {

        ParseQuery<Follow> query = ParseQuery.getQuery( Follow.class );
        query.whereEqualTo( "target", target );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.getFirstInBackground( new GetCallback<Follow>() {
            @Override
            public void done( Follow follow, ParseException e ) {
                if( e == null ) {
                    follow.deleteInBackground( new DeleteCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * True only when the count succeeds and is positive. On error the callback gets false together
     * with the exception.
     */
    public void isFollowing( AppUser target, final BooleanParseCallback callback ) {

        ParseQuery<Follow> query = ParseQuery.getQuery( Follow.class );
        query.whereEqualTo( "target", target );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count > 0 )
                    callback.onResult( true, e );
                else
                    callback.onResult( false, e );
            }
        } );
    }

    /**
     * Reads a stored counter. Nothing in this class updates it.
     */
    public int getFollowersCount() {
        return getInt( "followersCount" );
    }

    /**
     * Wallpaper version of likePost. The Like is keyed by "wallpaper" instead of "post", and the
     * check-then-save steps are the same.
     */
    public void likeWallpaper( final Wallpaper wallpaper, final SaveCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "wallpaper", wallpaper );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count < 1 ) {
                    Like like = new Like();
                    like.likeWallpaper( wallpaper );
                    like.saveInBackground( new SaveCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * Deletes the first Like for this wallpaper by the current user. When none exists, the
     * getFirst error is passed on.
     */
    public void unlikeWallpaper( Wallpaper wallpaper, final DeleteCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "wallpaper", wallpaper );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.getFirstInBackground( new GetCallback<Like>() {
            public void done( Like like, ParseException e ) {
                if( e == null ) {
                    like.deleteInBackground( new DeleteCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * Same count rule as isPostLiked, applied to the "wallpaper" key.
     */
    public void isWallpaperLiked( Wallpaper wallpaper, final BooleanParseCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.whereEqualTo( "wallpaper", wallpaper );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count > 0 )
                    callback.onResult( true, e );
                else
                    callback.onResult( false, e );
            }
        } );
    }

    /**
     * FeedPost version of likePost. At most one Like per feed post is created by these steps for
     * the current user.
     */
    public void likeFeedPost( final FeedPost feedPost, final SaveCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "feedPost", feedPost );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count < 1 ) {
                    Like like = new Like();
                    like.likeFeedPost( feedPost );
                    like.saveInBackground( new SaveCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * Deletes the first matching feed-post Like. When none exists, the caller gets the getFirst
     * error.
     */
    public void unlikeFeedPost( FeedPost feedPost, final DeleteCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "feedPost", feedPost );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.getFirstInBackground( new GetCallback<Like>() {
            public void done( Like like, ParseException e ) {
                if( e == null ) {
                    like.deleteInBackground( new DeleteCallback() {
                        public void done( ParseException e ) {
                            callback.done( e );
                        }
                    } );
                } else {
                    callback.done( e );
                }
            }
        } );
    }

    /**
     * Returns true only when the count succeeds and is above zero.
     */
    public void isFeedPostLiked( FeedPost feedPost, final BooleanParseCallback callback ) {

        ParseQuery<Like> query = ParseQuery.getQuery( Like.class );
        query.whereEqualTo( "feedPost", feedPost );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count > 0 )
                    callback.onResult( true, e );
                else
                    callback.onResult( false, e );
            }
        } );
    }

    /**
     * A share is itself a FeedPost whose "feedPostParent" points at the original and whose action
     * is "share". This counts the current user's shares of the given post.
     */
    public void isFeedPostShared( FeedPost feedPost, final BooleanParseCallback callback ) {

        ParseQuery<FeedPost> query = ParseQuery.getQuery( FeedPost.class );
        query.whereEqualTo( "feedPostParent", feedPost );
        query.whereEqualTo( "user", AppUser.getCurrent() );
        query.whereEqualTo( "action", "share" );
        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {
                if( e == null && count > 0 )
                    callback.onResult( true, e );
                else
                    callback.onResult( false, e );
            }
        } );
    }

    /**
     * Sharing is delegated to a cloud function by objectId, so the FeedPost must already be saved
     * and have an id. The result map and any error go straight to the callback.
     */
    public void shareFeedPost( FeedPost feedPost, FunctionCallback<HashMap<String, String>> callback ) {
        CloudFunctions.createFeedPostShare( feedPost.getObjectId(), callback );
    }

    /**
     * Removal also runs on the server through CloudFunctions, identified by the post's objectId.
     */
    public void unshareFeedPost( FeedPost feedPost, FunctionCallback<HashMap<String, String>> callback ) {
        CloudFunctions.removeFeedPostShare( feedPost.getObjectId(), callback );
    }

    /**
     * Compares objectIds, so two instances loaded separately for the same user are equal. A null
     * argument gives false.
     */
    public boolean isSameUser( AppUser user ) {
        return user != null && getObjectId().equals( user.getObjectId() );
    }

    public Date getLastActiveAt() {
        return getDate( "lastActiveAt" );
    }

    /**
     * Private, so the online flag is changed only through goOnline and goOffline.
     */
    private void setOnline( boolean online ) {
        put( "online", online );
    }

    /**
     * getBoolean gives false when "online" was never set.
     */
    public boolean isOnline() {
        return getBoolean( "online" );
    }

    public void setLocation( UserLocation location ) {
        put( "location", location );
    }

    public UserLocation getLocation() {
        return (UserLocation) getParseObject( "location" );
    }

    /**
     * Pages are 15 chats long, newest activity first. The query keeps chats whose users array
     * holds this user, that are not hidden for this user, and that have at least one message. The
     * include calls load the last message, the participants and their profile photos in the same
     * response, so list rows need no further fetches.
     */
    public void findConversations( int page, final FindCallback<Chat> callback ) {

        final int limit = 15;

        List<AppUser> user = new ArrayList<>();
        user.add( this );

        ParseQuery<Chat> query = ParseQuery.getQuery( Chat.class );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "lastMessageReceivedAt" );
        // whereContainsAll with a one-element list means the users array must contain this user.
        // Other participants may be present too.
        query.whereContainsAll( "users", user );
        query.whereNotContainedIn( "hiddenFor", user );
        query.whereGreaterThan( "messagesCount", 0 );
        query.include( "lastMessage" );
        query.include( "users" );
        query.include( "users.profilePhoto" );
        query.findInBackground( new FindCallback<Chat>() {
            public void done( List<Chat> conversations, ParseException e ) {
                callback.done( conversations, e );
                // The callback runs before the stack trace is printed, so the error still reaches
                // the caller.
                if( e != null )
                    e.printStackTrace();
            }
        } );
    }

    /**
     * Same as findConversations, but it also leaves out chats marked as favorite for this user.
     * favoriteFor is read as a map keyed by user objectId, so for id "abc" the key is
     * "favoriteFor.abc". Chats with no entry for the user still pass.
     */
    public void findUnfavoritedConversations( int page, final FindCallback<Chat> callback ) {

        final int limit = 15;

        List<AppUser> user = new ArrayList<>();
        user.add( this );

        ParseQuery<Chat> query = ParseQuery.getQuery( Chat.class );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "lastMessageReceivedAt" );
        query.whereContainsAll( "users", user );
        query.whereNotContainedIn( "hiddenFor", user );
        query.whereGreaterThan( "messagesCount", 0 );
        query.whereNotEqualTo( "favoriteFor." + getObjectId(), true );
        query.include( "lastMessage" );
        query.include( "users" );
        query.include( "users.profilePhoto" );
        query.findInBackground( new FindCallback<Chat>() {
            public void done( List<Chat> conversations, ParseException e ) {
                callback.done( conversations, e );
                if( e != null )
                    e.printStackTrace();
            }
        } );
    }

    /**
     * Favorite chats come from Favorite records, not from the favoriteFor map. Chat objectIds are
     * matched against the chatId values of this user's Favorites of type "chat". Unlike the other
     * chat queries, there is no filter on the users array.
     */
    public void findFavoriteConversations( int page, final FindCallback<Chat> callback ) {

        final int limit = 15;

        ParseQuery<Favorite> favoriteQuery = ParseQuery.getQuery( Favorite.class );
        favoriteQuery.whereEqualTo( "user", this );
        favoriteQuery.whereEqualTo( "type", "chat" );

        List<AppUser> user = new ArrayList<>();
        user.add( this );

        ParseQuery<Chat> query = ParseQuery.getQuery( Chat.class );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "lastMessageReceivedAt" );
        query.whereNotContainedIn( "hiddenFor", user );
        query.whereMatchesKeyInQuery( "objectId", "chatId", favoriteQuery );
        query.whereGreaterThan( "messagesCount", 0 );
        query.include( "lastMessage" );
        query.include( "users" );
        query.include( "users.profilePhoto" );
        query.findInBackground( new FindCallback<Chat>() {
            public void done( List<Chat> conversations, ParseException e ) {
                callback.done( conversations, e );
            }
        } );
    }

    public UserSettings getSettings() {
        return (UserSettings) getParseObject( "settings" );
    }

    /**
     * Counts chats, not single messages. A chat is counted when it lists this user's id under
     * users.objectId and its unreadMessagesCount entry for the current user is above zero. When
     * the count succeeds and the daily alarm is enabled, 1 is added. For example, 3 unread chats
     * with the alarm on report 4.
     */
    public void countUnreadMessages( final CountCallback callback ) {

        List<String> user = new ArrayList<>();
        user.add( getObjectId() );

        ParseQuery<Chat> query = ParseQuery.getQuery( Chat.class );
        query.whereContainedIn( "users.objectId", user );

        // The map key uses getCurrent()'s id while the users filter above uses this instance's id,
        // so the two agree only when this is the logged-in user.
        query.whereGreaterThan( "unreadMessagesCount." + AppUser.getCurrent()
                .getObjectId(), 0 );

        query.countInBackground( new CountCallback() {
            public void done( int count, ParseException e ) {

                if( e == null && AppOfTheDayAlarm.isAlarmEnabled() ) {
                    count += 1;
                }

                callback.done( count, e );
            }
        } );
    }

    /**
     * Runs synchronously on the calling thread and always reports a null error. The count is 1
     * when the alarm is enabled and 0 otherwise.
     */
    public static void countUnreadWithAlarm( final CountCallback callback ) {
        int count = 0;
        if( AppOfTheDayAlarm.isAlarmEnabled() )
            count += 1;
        callback.done( count, null );
    }

    /**
     * A visit to one's own profile is refused at once with a ParseException of code 1, and target
     * must not be null. Otherwise at most one ProfileVisit is created per pair of current user and
     * target, so repeat visits save nothing new and report null.
     */
    public void recordProfileVisit( final AppUser target, final SaveCallback callback ) {

        if( target.isSameUser( getCurrent() ) ) {

            callback.done( new ParseException( 1, "user and target must be different" ) );

        } else {

            ParseQuery<ProfileVisit> query = ParseQuery.getQuery( ProfileVisit.class );
            query.whereEqualTo( "user", AppUser.getCurrent() );
            query.whereEqualTo( "target", target );
            query.countInBackground( new CountCallback() {
                public void done( int count, ParseException e ) {
                    if( e == null && count < 1 ) {
                        ProfileVisit visit = new ProfileVisit();
                        visit.recordVisit( target );
                        visit.saveInBackground( new SaveCallback() {
                            public void done( ParseException e ) {
                                callback.done( e );
                            }
                        } );
                    } else {
                        callback.done( e );
                    }
                }
            } );
        }
    }

    /**
     * Pages are 15 long, newest first, and only the types listed by AppNotification.getTypes() are
     * kept. The include calls load the acting user, that user's profile photo and the post, so
     * each notification can be shown without further fetches.
     */
    public void findNotifications( int page, final AppNotification.NotificationCallback callback ) {

        final int limit = 15;

        ParseQuery<AppNotification> query = ParseQuery.getQuery( AppNotification.class );
        query.whereContainedIn( "type", AppNotification.getTypes() );
        query.setSkip( page * limit );
        query.setLimit( limit );
        query.whereEqualTo( "target", this );
        query.include( "user" );
        query.include( "user.profilePhoto" );
        query.include( "post" );
        query.orderByDescending( "createdAt" );
        query.findInBackground( new FindCallback<AppNotification>() {
            public void done( List<AppNotification> notifications, ParseException e ) {
                callback.done( notifications, e );
            }
        } );
    }

    /**
     * The stored key is "discoveryEnable". getBoolean gives false when it is absent.
     */
    public boolean isDiscoveryEnabled() {
        return getBoolean( "discoveryEnable" );
    }

    /**
     * Static, and it filters by the config's language rather than by any user's language. It waits
     * for the config first; if that fails, the callback gets a null list and the config error.
     * Pages are 50 users long, most recently active first, and only users with ageRangeMin of 18
     * or more are kept.
     */
    public static void findDiscoveryUsers( final int page, final FindCallback<AppUser> callback ) {

        Application.fetchConfig( new GetCallback<AndroidApp>() {
            @Override
            public void done( AndroidApp app, ParseException ex ) {
                if( ex == null ) {

                    ParseQuery<AppUser> query = ParseQuery.getQuery( AppUser.class );
                    query.whereEqualTo( "discoveryEnable", true );
                    query.whereEqualTo( "language", app.getLanguage() );
                    query.orderByDescending( "lastActiveAt" );
                    query.include( "profilePhoto" );
                    query.setLimit( 50 );
                    query.setSkip( page * 50 );
                    query.whereGreaterThanOrEqualTo( "ageRangeMin", 18 );
                    query.findInBackground( new FindCallback<AppUser>() {
                        public void done( List<AppUser> users, ParseException e ) {
                            callback.done( users, e );
                        }
                    } );

                } else {
                    callback.done( null, ex );
                }
            }
        } );

    }

    /**
     * Loads the logged-in user by getCurrent()'s objectId. It includes settings and location so
     * querySuggestions can read them without more fetches.
     */
    private void fetchSelf( final GetCallback<AppUser> callback ) {

        ParseQuery<AppUser> query = ParseQuery.getQuery( AppUser.class );
        query.include( "settings" );
        query.include( "location" );
        query.getInBackground( getCurrent().getObjectId(), new GetCallback<AppUser>() {
            @Override
            public void done( AppUser user, ParseException ex ) {
                callback.done( user, ex );
            }
        } );
    }

    /**
     * Page 0 always refetches the user, so changed settings take effect when the list restarts.
     * Later pages reuse cachedUser unless it is null. For example, page 0 fetches, page 1 reuses,
     * and page 2 with an empty cache fetches first. If the fetch fails, the error goes to the
     * caller and the cache is left as it was.
     */
    public void findSuggestions( final int page, final FindCallback<AppUser> callback ) {

        if( page == 0 || cachedUser == null ) {
            fetchSelf( new GetCallback<AppUser>() {
                @Override
                public void done( AppUser user, ParseException ex ) {
                    if( ex == null ) {
                        cachedUser = user;
                        querySuggestions( cachedUser, page, callback );
                    } else {
                        callback.done( null, ex );
                    }
                }
            } );
        } else {
            querySuggestions( cachedUser, page, callback );
        }
    }

    /**
     * The location comes from the included pointer. Settings are fetched only if not already
     * loaded before the query is built, and a settings error ends the call with a null list.
     */
    private void querySuggestions( final AppUser self, final int page, final FindCallback<AppUser> callback ) {

        final UserLocation location = self.getLocation();

        self.getSettings().fetchIfNeededInBackground( new GetCallback<ParseObject>() {
            @Override
            public void done( ParseObject object, ParseException e ) {

                if( e == null ) {
                    UserSettings settings = (UserSettings) object;

                    List<String> selfArray = new ArrayList<>();
                    // Excludes this instance's own id from the results.
                    selfArray.add( getObjectId() );

                    // Only genders allowed by the settings are kept. If neither men nor women is
                    // enabled the list is empty, and whereContainedIn with an empty list matches
                    // no users.
                    List<String> gender = new ArrayList<>();
                    if( settings.isDiscoveryShowMen() )
                        gender.add( "male" );
                    if( settings.isDiscoveryShowWomen() )
                        gender.add( "female" );

                    ParseQuery<AppUser> query = ParseQuery.getQuery( AppUser.class );
                    query.whereEqualTo( "discoveryEnable", true );
                    query.whereEqualTo( "language", self.getLanguage() );
                    query.whereNotContainedIn( "objectId", selfArray );
                    query.whereContainedIn( "gender", gender );
                    query.orderByDescending( "lastActiveAt" );
                    query.include( "profilePhoto" );
                    query.setLimit( 50 );
                    query.setSkip( page * 50 );
                    query.whereGreaterThanOrEqualTo( "ageRangeMin", 18 );

                    // Without a location no place filter is added. "country" filters by
                    // countryCode when present, and falls back to the country name. "city" and
                    // "near" add the same country filter plus city, and city is used only when a
                    // country filter was set. "near" is handled like "city", with no distance
                    // search, and any other value adds no place filter.
                    if( location != null ) {
                        if( settings.getDiscoverySearchLocation().equals( "country" ) ) {

                            if( location.getCountryCode() != null )
                                query.whereEqualTo( "countryCode", location.getCountryCode() );
                            else if( location.getCountry() != null )
                                query.whereEqualTo( "country", location.getCountry() );

                        } else if( settings.getDiscoverySearchLocation().equals( "city" ) ||
                                settings.getDiscoverySearchLocation().equals( "near" ) ) {

                            boolean hasCountry = false;

                            if( location.getCountryCode() != null ) {
                                query.whereEqualTo( "countryCode", location.getCountryCode() );
                                hasCountry = true;
                            } else if( location.getCountry() != null ) {
                                query.whereEqualTo( "country", location.getCountry() );
                                hasCountry = true;
                            }

                            if( hasCountry && location.getCity() != null )
                                query.whereEqualTo( "city", location.getCity() );

                        }
                    }
                    query.findInBackground( new FindCallback<AppUser>() {
                        public void done( List<AppUser> users, ParseException e ) {
                            callback.done( users, e );
                        }
                    } );
                } else {
                    callback.done( null, e );
                }
            }
        } );
    }

    /**
     * Lists this user's own posts, 25 per page and newest first. It keeps feed types, drops system
     * post types and hidden posts, and includeFeedFields adds the pointer includes the feed rows
     * need.
     */
    public void findFeedPosts( int page, final FindCallback<FeedPost> callback ) {

        int limit = 25;

        ParseQuery<FeedPost> query = ParseQuery.getQuery( FeedPost.class );
        query.whereEqualTo( "user", this );
        query.whereNotEqualTo( "hidden", true );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "createdAt" );
        query.whereContainedIn( "type", FeedPost.getFeedTypes() );
        query.whereNotContainedIn( "type", FeedPost.getSystemPostTypes() );

        FeedPost.includeFeedFields( query );

        query.findInBackground( new FindCallback<FeedPost>() {
            @Override
            public void done( List<FeedPost> list, ParseException e ) {
                callback.done( list, e );
            }
        } );
    }

    /**
     * Paged feed. queryFeed's flag is false, so pages are 25 long.
     */
    public void findFeed( AndroidApp config, int page, final FindCallback<FeedPost> callback ) {
        queryFeed( config, false, page, callback );
    }

    /**
     * Passes true, so queryFeed returns a list holding at most the single newest matching post,
     * and page is ignored.
     */
    public void findMainFeedPost( AndroidApp config, int page, final FindCallback<FeedPost> callback ) {
        queryFeed( config, true, page, callback );
    }

    /**
     * The feed is an OR of three queries on FeedPost: main posts for the config's app and
     * language, posts by users this user follows, and the current user's own non-main posts. The
     * flag named limit picks a single first result when true and a 25-item page when false.
     */
    private void queryFeed( AndroidApp config, boolean limit, int page, final FindCallback<FeedPost> callback ) {

        ParseQuery<Follow> following = ParseQuery.getQuery( Follow.class );
        following.whereEqualTo( "user", this );

        ParseQuery<Follow> followingShare = ParseQuery.getQuery( Follow.class );
        followingShare.whereEqualTo( "user", this );

        ParseQuery<FeedPost> mainPost = ParseQuery.getQuery( FeedPost.class );
        mainPost.whereEqualTo( "app", config.getApp() );
        mainPost.whereEqualTo( "language", config.getLanguage() );

        ParseQuery<FeedPost> followingPost = ParseQuery.getQuery( FeedPost.class );
        followingPost.whereNotContainedIn( "type", FeedPost.getSystemPostTypes() );
        // Keeps posts whose "user" equals the "target" of some Follow made by this user.
        followingPost.whereMatchesKeyInQuery( "user", "target", following );

        ParseQuery<FeedPost> myPost = ParseQuery.getQuery( FeedPost.class );
        myPost.whereEqualTo( "user", getCurrent() );
        myPost.whereNotContainedIn( "type", FeedPost.getSystemPostTypes() );
        myPost.whereNotEqualTo( "main", true );

        List<ParseQuery<FeedPost>> queries = new ArrayList<>();
        queries.add( mainPost );
        queries.add( followingPost );
        queries.add( myPost );

        // The constraints added after or() apply to the combined result. So the hidden, type and
        // action filters cover all three sources.
        ParseQuery<FeedPost> mainQuery = ParseQuery.or( queries );
        FeedPost.includeFeedFields( mainQuery );
        mainQuery.whereNotEqualTo( "mainProfilePhoto", true );
        mainQuery.whereNotEqualTo( "hidden", true );

        // For example, page 1 skips 25 posts and returns posts 26 to 50.
        if( !limit ) {
            mainQuery.setLimit( 25 );
            mainQuery.setSkip( page * 25 );
        }

        mainQuery.orderByDescending( "createdAt" );
        mainQuery.whereContainedIn( "type", FeedPost.getFeedTypes() );
        mainQuery.whereContainedIn( "action", FeedPost.getShareTypes() );

        if( !limit )
            mainQuery.findInBackground( new FindCallback<FeedPost>() {
                @Override
                public void done( List<FeedPost> posts, ParseException e ) {
                    callback.done( posts, e );
                }
            } );
        else
            mainQuery.getFirstInBackground( new GetCallback<FeedPost>() {
                @Override
                public void done( FeedPost post, ParseException ex ) {

                    List<FeedPost> posts = new ArrayList<>();
                    if( ex == null )
                        posts.add( post );

                    // Unlike the other callbacks, this one is checked for null before the call.
                    if( callback != null )
                        callback.done( posts, ex );
                }
            } );
    }

    /**
     * Photo-type posts in the current user's language from anyone, without the main posts. The
     * caller's callback is handed straight to findInBackground.
     */
    public void findLanguageFeed( int page, final FindCallback<FeedPost> callback ) {

        int limit = 25;

        ParseQuery<FeedPost> query = ParseQuery.getQuery( FeedPost.class );
        query.whereNotEqualTo( "hidden", true );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "createdAt" );
        query.whereEqualTo( "language", AppUser.getCurrent().getLanguage() );
        query.whereContainedIn( "type", FeedPost.getPhotoTypes() );
        query.whereNotEqualTo( "main", true );

        FeedPost.includeFeedFields( query );
        query.findInBackground( callback );
    }

    /**
     * Every non-hidden post for the config's app and language, with no type filter, 25 per page.
     */
    public void findAppFeed( AndroidApp config, int page, final FindCallback<FeedPost> callback ) {

        int limit = 25;

        ParseQuery<FeedPost> query = ParseQuery.getQuery( FeedPost.class );
        query.whereEqualTo( "app", config.getApp() );
        query.whereEqualTo( "language", config.getLanguage() );
        query.whereNotEqualTo( "hidden", true );
        query.setLimit( limit );
        query.setSkip( page * limit );
        query.orderByDescending( "createdAt" );

        FeedPost.includeFeedFields( query );
        query.findInBackground( callback );
    }

    /**
     * Returns the first user with this exact email. No match reaches the callback as the getFirst
     * error.
     */
    public static void getUserByEmail( String email, final GetCallback<AppUser> callback ) {
        ParseQuery<AppUser> query = ParseQuery.getQuery( AppUser.class );
        query.whereEqualTo( "email", email );
        query.getFirstInBackground( new GetCallback<AppUser>() {
            @Override
            public void done( AppUser user, ParseException ex ) {
                callback.done( user, ex );
            }
        } );
    }

    /**
     * Fetches by objectId and passes the user or the error through unchanged.
     */
    public static void getUserById( String userId, final GetCallback<AppUser> callback ) {

        ParseQuery<AppUser> query = ParseQuery.getQuery( AppUser.class );
        query.getInBackground( userId, new GetCallback<AppUser>() {
            @Override
            public void done( AppUser user, ParseException ex ) {
                callback.done( user, ex );
            }
        } );
    }
}
