/*
 * Builds and posts Android system notifications for push events: a generic push that carries a
 * title, body and image, a new chat message, activity by another user, a new feed post, and a
 * post-of-the-day alert. Most public methods follow one asynchronous path. They fetch the other
 * user's profile photo, load and crop its thumbnail with BitmapLoader, fill resource strings with
 * the user's display name, then call buildNotification and postNotification. Every instance method
 * shares the context and intent given to the constructor. The int each method passes is both the
 * PendingIntent request code and the notification id, so a new post with an id already on screen
 * replaces that notification.
 */
package com.welriren.imagenesconfrasestiernas.notification.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.Attachment;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the context and intent passed in by the caller. Nothing here checks either one for
 * null, so both must be usable before any instance method runs, and must stay usable until the
 * asynchronous callbacks finish.
 */
public class NotificationBuilder {
  private Context context;
  /**
   * Shared by every notification this instance builds. buildNotification sets its action on each
   * call, and whatever extras the caller put on it go with the broadcast when the notification is
   * tapped.
   */
  private Intent intent;

  public NotificationBuilder(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  /**
   * title, body and imageUrl are read with getString, so a payload missing any of them throws
   * JSONException before anything is reported or posted. pushId and requestCode are optional. The
   * notification itself is posted later, inside the BitmapLoader callback.
   */
  public void notifyStandard(JSONObject jsonObject) throws JSONException {
    final String title = jsonObject.getString("title");
    final String body = jsonObject.getString("body");
    final String imageUrl = jsonObject.getString("imageUrl");

    final String pushId;
    if (jsonObject.has("pushId")) {
      pushId = jsonObject.getString("pushId");
    } else {
      pushId = null;
    }

    // Receipt is reported to the cloud function only when the payload names a push id. The second
    // argument is passed as null.
    if (pushId != null) {
      CloudFunctions.reportPushReceived(pushId, null);
    }

    final int requestCode;
    // The payload's requestCode becomes both the PendingIntent request code and the notification
    // id. For example, requestCode 7 posts id 7, and a later push with 7 replaces it. A payload
    // without the key uses 1005, so pushes without a requestCode replace one another.
    if (jsonObject.has("requestCode")) {
      requestCode = jsonObject.getInt("requestCode");
    } else {
      requestCode = 1005;
    }

    new BitmapLoader(context, imageUrl, new BitmapLoader.CroppedCallback() {
      @Override
      public void onCropped(Bitmap originalBitmap, Bitmap bitmap) {
        // When BitmapLoader yields no cropped bitmap, nothing is posted for this push, even if its
        // receipt was already reported above.
        if (bitmap != null) {
          NotificationCompat.Builder builder = buildNotification(title, body, bitmap, requestCode);
          postNotification(requestCode, builder);
        }
      }
    });
  }

  /**
   * Runs up to three nested asynchronous steps: the profile photo fetch, the thumbnail load, and,
   * for messages with an attachment, the attachment fetch. Every outcome posts under id 1000, so
   * each new message notification replaces the previous one.
   */
  public void notifyNewMessage(final AppUser user, final Message message) throws JSONException {
    // Uses the raw GetCallback type, so both done overloads are implemented. Each one casts its
    // arguments and forwards them to onPhotoFetched, so the photo is handled the same way
    // whichever overload the fetch calls. Every user-based method below repeats this pattern.
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        // A fetch error ends the flow here, and no notification is posted.
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                // A message with an attachment gets text chosen by the attachment's type once the
                // attachment has been fetched. A message without one shows its body in the private
                // version.
                if (message.getAttachment() != null) {
                  message.getAttachment().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException parseException) {
                      if (parseException == null) {
                        Attachment attachment = (Attachment) object;
                        String publicTitle = "";
                        String publicContent = "";
                        String title = "";
                        String content = "";

                        // For "photo" and "video", the private and public versions carry the same
                        // attachment string, with the display name filled in. Only the titles
                        // differ: the private title is the sender's name, and the public title is
                        // the generic new-message title. Any other type uses the generic
                        // new-message text for both versions.
                        if (attachment.getType().equals("photo")) {
                          publicTitle = context.getString(R.string.notification_center_title_new_message);
                          publicContent = context.getString(R.string.notification_center_new_message_with_photo_attachment)
                                  .replace("{display_name}", user.getDisplayName());
                          title = user.getDisplayName();
                          content = context.getString(R.string.notification_center_new_message_with_photo_attachment)
                                  .replace("{display_name}", user.getDisplayName());
                        } else if (attachment.getType().equals("video")) {
                          publicTitle = context.getString(R.string.notification_center_title_new_message);
                          publicContent = context.getString(R.string.notification_center_new_message_with_video_attachment)
                                  .replace("{display_name}", user.getDisplayName());
                          title = user.getDisplayName();
                          content = context.getString(R.string.notification_center_new_message_with_video_attachment)
                                  .replace("{display_name}", user.getDisplayName());
                        } else {
                          publicTitle = context.getString(R.string.notification_center_title_new_message);
                          publicContent = context.getString(R.string.notification_center_new_message)
                                  .replace("{display_name}", user.getDisplayName());
                          title = publicTitle;
                          content = publicContent;
                        }

                        // Two builders are made from the same thumbnail. The public one holds the
                        // text the system may show when the private content is hidden. Both are
                        // built with request code 1000.
                        NotificationCompat.Builder publicBuilder = buildNotification(publicTitle, publicContent, imageBitmap, 1000);
                        NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1000);
                        // With VISIBILITY_PRIVATE, a secure lock screen shows the public version
                        // attached on the next line instead of this notification's own title and
                        // text.
                        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                        builder.setPublicVersion(publicBuilder.build());
                        // High priority and the "msg" category let the system treat this as a
                        // message notification. "msg" is the value of
                        // NotificationCompat.CATEGORY_MESSAGE.
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setCategory("msg");
                        postNotification(1000, builder);
                      }
                    }
                  });
                } else {
                  // Without an attachment, the public version shows the generic title with the
                  // sender's name in the text. The private version uses the sender's name as its
                  // title and the raw message body as its text.
                  final String title = context.getString(R.string.notification_center_title_new_message);
                  final String content = context.getString(R.string.notification_center_new_message)
                          .replace("{display_name}", user.getDisplayName());
                  NotificationCompat.Builder publicBuilder = buildNotification(title, content, imageBitmap, 1000);
                  NotificationCompat.Builder builder = buildNotification(user.getDisplayName(), message.getBody(), imageBitmap, 1000);
                  builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                  builder.setPublicVersion(publicBuilder.build());
                  builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                  builder.setCategory("msg");
                  postNotification(1000, builder);
                }
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1001, so a later profile-visit notification replaces an earlier one.
   */
  public void notifyProfileVisited(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          // photo.getThumbnailUrl() is called whenever there is no exception. A user without a
          // profile photo gets an error (code 0) from fetchProfilePhoto, so photo is not null here.
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              // A failed thumbnail load means no notification is posted, and there is no fallback
              // icon.
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_profile_seen)
                        .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1001);
                postNotification(1001, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1004. notifyFeedPostLike uses the same like string but id 1007, so both can be on
   * screen at once.
   */
  public void notifyPostLike(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_post_like)
                        .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1004);
                postNotification(1004, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1003, separate from the feed comment id 1006.
   */
  public void notifyPostComment(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_post_comment)
                        .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1003);
                postNotification(1003, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Same text as notifyPostLike, but posted under id 1007.
   */
  public void notifyFeedPostLike(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_post_like)
                        .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1007);
                postNotification(1007, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1006, which notifyFeedPostShare and notifyNewFollower also use, so the newest of these
   * three replaces whichever is showing.
   */
  public void notifyFeedPostComment(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_post_comment)
                    .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1006);
                postNotification(1006, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1006, shared with notifyFeedPostComment and notifyNewFollower.
   */
  public void notifyFeedPostShare(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_post_share)
                    .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1006);
                postNotification(1006, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1006, shared with the feed comment and share notifications.
   */
  public void notifyNewFollower(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_follower)
                    .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1006);
                postNotification(1006, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Uses id 1008, with the following-post string.
   */
  public void notifyFollowerNewFeedPost(final AppUser user) {
    user.fetchProfilePhoto(new GetCallback() {
      @Override
      public void done(Object o, Throwable throwable) {
        onPhotoFetched((Photo) o, (ParseException) throwable);
      }

      @Override
      public void done(ParseObject object, ParseException e) {
        onPhotoFetched((Photo) object, e);
      }

      public void onPhotoFetched(Photo photo, ParseException e) {
        if (e == null) {
          new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
            @Override
            public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
              if (imageBitmap != null) {
                String title = context.getString(R.string.notification_center_title_new_notification);
                String content = context.getString(R.string.notification_center_new_following_post)
                    .replace("{display_name}", user.getDisplayName());

                NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1008);
                postNotification(1008, builder);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Skips the profile photo fetch: photoUrl is loaded directly, and displayName fills the
   * placeholder. Posts under id 1010 only when the cropped bitmap is not null.
   */
  public void notifyNewFeedPost(final String displayName, String photoUrl) {
    new BitmapLoader(context, photoUrl, new BitmapLoader.CroppedCallback() {
      @Override
      public void onCropped(Bitmap originalBitmap, Bitmap imageBitmap) {
        if (imageBitmap != null) {
          String title = context.getString(R.string.notification_center_title_new_feed_post);
          String content = context.getString(R.string.notification_center_new_feed_post)
              .replace("{display_name}", displayName);

          NotificationCompat.Builder builder = buildNotification(title, content, imageBitmap, 1010);
          postNotification(1010, builder);
        }
      }
    });
  }

  /**
   * Static because it does not use the instance intent. It opens MainTabsActivity directly with type
   * "postOfTheDay" instead of broadcasting.
   */
  public static void notifyPostOfTheDay(Context context) {
    Intent intent = new Intent(context, MainTabsActivity.class);
    intent.putExtra("type", "postOfTheDay");
    // CLEAR_TASK with NEW_TASK discards the existing task, so the tap starts MainTabsActivity fresh
    // rather than on top of earlier screens.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent made by any earlier call
    // and creates a new one carrying the current extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    notificationBuilder.setContentTitle(context.getString(R.string.notification_center_title_new_notification));
    notificationBuilder.setContentText(context.getString(R.string.notification_center_post_of_the_day));

    Bitmap bitmap = null;
    // If decodeResource returns null, createScaledBitmap throws and the catch swallows it. bitmap
    // then stays null, and the large icon is skipped below.
    try {
      bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_of_the_day);
      // Scales the decoded image to the system's large-icon dimensions. getDimension returns
      // pixels as a float, which the cast truncates to int.
      int height = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
      int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

    } catch (Exception e) {}

    notificationBuilder.setSmallIcon(getSmallIcon());

    if (bitmap != null) {
      notificationBuilder.setLargeIcon(bitmap);
    }

    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setContentIntent(pendingIntent);

    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    notificationBuilder.setSound(defaultSoundUri);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed id 1002 means repeated post-of-the-day alerts replace each other rather than
    // stacking.
    notificationManager.notify(1002, notificationBuilder.build());
  }

  /**
   * Returns the builder unposted, so callers can add visibility, priority or a public version
   * before postNotification builds it.
   */
  private NotificationCompat.Builder buildNotification(String title, String message, Bitmap image, int requestCode) {
    // Sets the Parse push-open action on the shared intent, so a tap sends it as a push-open
    // broadcast to a receiver registered for that action.
    intent.setAction("com.parse.push.intent.OPEN");
    // A broadcast PendingIntent with FLAG_CANCEL_CURRENT replaces any live PendingIntent that has
    // the same request code and an equal intent. The newest extras are then what the receiver
    // gets.
    PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    notificationBuilder.setContentTitle(title);
    notificationBuilder.setContentText(message);

    if (image == null) {
      notificationBuilder.setSmallIcon(getSmallIcon());
    } else {
      notificationBuilder.setSmallIcon(getSmallIcon());
      notificationBuilder.setLargeIcon(image);
    }

    // Runs whatever the branch above did. The large icon ends up as image, or as none when image
    // is null.
    notificationBuilder.setLargeIcon(image);

    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setContentIntent(contentIntent);

    // Every notification built here plays the device's default notification sound.
    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    notificationBuilder.setSound(defaultSoundUri);

    return notificationBuilder;
  }

  /**
   * Builds the notification and posts it with requestCode as its id. A notification already shown
   * under that id is updated in place.
   */
  private void postNotification(int requestCode, NotificationCompat.Builder notificationBuilder) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(requestCode, notificationBuilder.build());
  }

  /**
   * Every notification here, from the static method and the instance methods alike, gets the
   * launcher mipmap as its small icon.
   */
  private static int getSmallIcon() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    }

    return R.mipmap.ic_launcher;
  }
}
