/*
 * Shows in-app banner notices over a BaseActivity with the AppMsg library, each with
 * HTML-formatted text and a picture. showNewMessage chains three background steps: it fetches the
 * message's sender, then that sender's profile photo, then loads and crops the thumbnail. Only
 * after all three does it call show with the circular crop. A click listener set beforehand is
 * kept in a field and attached to each banner shown while it is set; a tap runs it once and then
 * dismisses all banners. createLayoutParams pushes the banner down by the status bar height.
 */
package com.welriren.imagenesconfrasestiernas.notification.local;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.devspark.appmsg.AppMsg;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class LocalNotifier {

    /**
     * Activity the banners attach to; it also supplies strings and resources.
     */
    private BaseActivity context;
    /**
     * Only the most recent banner is held: show overwrites it, so dismiss relies on
     * AppMsg.cancelAll for the others.
     */
    private AppMsg banner;
    /**
     * Read when show runs, so it must be set before show to affect that banner; while it is null
     * the banner gets no click handler.
     */
    private ClickListener clickListener;

    public LocalNotifier(BaseActivity context){
        this.context = context;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * banner is null-checked, so this also works before any show call.
     */
    public void dismiss(){
        AppMsg.cancelAll();
        if (banner !=null){
            banner.cancel();
        }
    }

    /**
     * message is parsed as HTML, so tags such as <b> render; the style gives a 3000 ms display
     * time on the accent colour. layout must contain an ImageView with id
     * notification_local_default_icon_image_view, because the lookup result is used without a null
     * check.
     */
    public void show(String message, int layout, Bitmap picture){
        banner = AppMsg.makeText(context, HtmlUtils.fromHtml(message), new AppMsg.Style(3000, R.color.colorAccent), layout);
        banner.setLayoutParams(createLayoutParams());
        ImageView image = (ImageView) banner.getView().findViewById(R.id.notification_local_default_icon_image_view);
        image.setImageBitmap(picture);
        if (clickListener != null){
            banner.getView().setOnClickListener(new View.OnClickListener() {
                // Per-banner flag so repeated taps run the listener only once.
                private boolean clicked = false;
                @Override
                public void onClick(View view) {
                    if (!clicked){
                        clickListener.onClick();
                        LocalNotifier.this.dismiss();
                        clicked = true;
                    }
                }
            });
        }
        banner.show();
    }

    /**
     * Nothing is shown if the user fetch or the photo fetch fails; those errors are dropped.
     * fetchIfNeeded skips the network when the user is already loaded.
     */
    public void showNewMessage(final Message message){
        AppUser user = message.getUser();
        user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null){
                    final AppUser user = (AppUser) object;
                    // For a template "{display_name} wrote to you" and display name D, the text
                    // becomes "<b>D</b> wrote to you", which show renders with D in bold.
                    final String messageBody = context.getString(R.string.notification_center_new_message).replace("{display_name}", "<b>"+user.getDisplayName()+"</b>");
                    user.fetchProfilePhoto(new GetCallback<Photo>() {
                        @Override
                        public void done(Photo photo, ParseException e) {
                            handleProfilePhoto(photo, e);
                        }

                        public void handleProfilePhoto(Photo photo, ParseException e){
                            if (e == null){
                                // Of the two bitmaps the crop yields, only the circular one is
                                // displayed.
                                new BitmapLoader(context, photo.getThumbnailUrl(), new BitmapLoader.CroppedCallback() {
                                    @Override
                                    public void onCropped(Bitmap profile, Bitmap circle) {
                                        show(messageBody, R.layout.notifier_local_default, circle);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Run once when the user taps a banner, just before the banners are dismissed.
     */
    public interface ClickListener{

        void onClick();

    }

    /**
     * Full width and content height, with a top margin equal to the status bar height on API 21
     * and above; below that every margin is 0.
     */
    private FrameLayout.LayoutParams createLayoutParams(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int marginHorizontal = 0;
        int marginVertical = 0;

        // keep the banner below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            marginVertical += getStatusBarHeight();
        }

        params.setMargins(marginHorizontal, marginVertical, marginHorizontal, 0);

        return params;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimen by name; an id of 0 means not found, so the height stays 0
        // and no top margin is added.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
