/*
 * Shows one chat's messages in a RecyclerView. Each message gets an incoming or outgoing row by
 * comparing its user with the current user, and null entries get a third layout. Messages live in
 * items, which the public methods replace, append to, prepend to or merge into. Each of those
 * methods also stores the chat whose read state drives the checkmarks. Appending advances the
 * LinearPaginator page and replacing resets it. Binding starts background fetches for the time
 * formatter and for attachments, and each callback checks a tag on its target view before writing,
 * so a row recycled meanwhile keeps its new content.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Attachment;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.videoplayer.VideoPlayerActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.ViewerActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    private RecyclerView recyclerView;
    /**
     * Built on the same RecyclerView and owned here; callers read its page through getScroller and
     * hook page loading through setScrollListener.
     */
    private LinearPaginator scroller;

    /**
     * Null until the first mutator call; binding an outgoing message reads it for read receipts,
     * so messages are only added together with a chat.
     */
    private Chat chat;
    /**
     * addMessage puts new messages at index 0 and appendMessages adds pages at the end; a null
     * entry is rendered with the ad layout.
     */
    private ArrayList<Message> items = new ArrayList<>();

    public ChatListAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        scroller = new LinearPaginator(recyclerView);
    }

    public void setScrollListener(LinearPaginator.OnLoadMoreListener listener) {
        scroller.setOnLoadMoreListener(listener);
    }

    public LinearPaginator getScroller() {
        return scroller;
    }

    /**
     * Adds the page at the end, then advances the paginator so the next load asks for the
     * following page.
     */
    public void appendMessages(Chat chat, List<Message> messages) {
        this.chat = chat;
        items.addAll(messages);

        notifyDataSetChanged();

        scroller.nextPage();
    }

    public void addMessage(Chat chat, Message message) {
        this.chat = chat;
        // Inserted at the front, the same end that mergeMessages fills.
        items.add(0, message);

        notifyDataSetChanged();
    }

    public void mergeMessages(Chat chat, List<Message> messages) {
        this.chat = chat;

        // Each incoming message not yet present by isSameAs is inserted at its own index i in
        // items. For example, items [B, C] and messages [A, B] put A at 0, skip B and give [A, B,
        // C]. Every pair is compared, so the cost grows with both list sizes.
        for(int i = 0; i < messages.size(); i++) {
            boolean exists = false;

            for(int j = 0; j < items.size(); j++) {
                if(messages.get(i).isSameAs(items.get(j))) {
                    exists = true;
                }
            }

            if(!exists) {
                items.add(i, messages.get(i));
            }
        }

        notifyDataSetChanged();
    }

    public void setMessages(Chat chat, List<Message> messages) {
        this.chat = chat;

        items.clear();
        items.addAll(messages);

        notifyDataSetChanged();

        // The paginator goes back to its first page because the list now starts over.
        scroller.reset();
    }

    /**
     * Rebinds every row with the new chat, so checkmarks are recomputed from its read state.
     */
    public void refresh(Chat chat) {
        this.chat = chat;
        notifyDataSetChanged();

        Application.logDebug("Freshing messages from adapter");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        View view;
        // Type 3 (null entry) inflates the ad layout but reuses OutgoingViewHolder, whose lookups
        // of ids missing from that layout leave null fields. Type 1 gets the left layout, and 2 or
        // any other value gets the right one.
        if(viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_native_chat_left_message, parent, false);
            holder = new OutgoingViewHolder(view);
        }
        else if(viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_chat_item_left, parent, false);
            holder = new IncomingViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_chat_item_right, parent, false);
            holder = new OutgoingViewHolder(view);
        }

        return holder;
    }

    // 3: empty (ad) slot, 2: message of the current user, 1: message of the other user
    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null? 3: AppUser.getCurrent().isSameUser(items.get(position).getUser())? 2: 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = items.get(position);

        // Null entries are the ad rows; nothing is bound, so they show their layout as inflated.
        if(message == null) {
            Application.logDebug("es bull");
        }
        else {
            // This must agree with getItemViewType, which makes the same comparison from the other
            // side, or the holder cast below throws ClassCastException.
            if (message.getUser().isSameUser(AppUser.getCurrent())) {
                OutgoingViewHolder vh = (OutgoingViewHolder) holder;

                // Visibility is reset on every bind because a recycled holder keeps the state of
                // the message it showed before; a null or empty body hides the text.
                vh.bodyText.setVisibility(View.VISIBLE);
                if(message.getBody() == null || message.getBody().length() < 1) {
                    vh.bodyText.setVisibility(View.GONE);
                }

                vh.bodyText.setText(message.getBody());
                enableCopyOnLongPress(vh.bodyText);

                int colorSingleCheck = ContextCompat.getColor(activity, R.color.colorSingleCheck);
                int colorDoubleCheck = ContextCompat.getColor(activity, R.color.colorDoubleCheck);

                // Single check is the default; double check is applied below only when isReadBy
                // holds for the other user.
                vh.checkTwo.setVisibility(View.GONE);
                vh.checkOne.setColorFilter(colorSingleCheck);
                vh.checkTwo.setColorFilter(colorSingleCheck);

                // Both attachment views start hidden; only the async callbacks in bindPhoto or
                // bindVideo make them visible.
                vh.photoAttachment.setVisibility(View.GONE);
                vh.playButton.setVisibility(View.GONE);
                // The tag is set even when the attachment is null, so callbacks started for this
                // view's previous message see a different tag and skip their update.
                vh.photoAttachment.setTag(R.id.content_chat_item_photo_attachment_image_view, message.getAttachment());

                if (message.getAttachment() != null) {
                    bindAttachment(message, vh.photoAttachment, vh.playButton);
                    // INVISIBLE rather than GONE keeps the image's place in the layout until a
                    // fetch callback shows it.
                    vh.photoAttachment.setVisibility(View.INVISIBLE);
                }

                // The double check appears only when isReadBy holds for the chat's other user;
                // chat must be non-null here.
                if (message.isReadBy(chat, chat.getOtherUser())) {
                    vh.checkTwo.setVisibility(View.VISIBLE);
                    vh.checkOne.setColorFilter(colorDoubleCheck);
                    vh.checkTwo.setColorFilter(colorDoubleCheck);
                }

                bindTime(message, vh.timeText);
            } else {
                final IncomingViewHolder vh = (IncomingViewHolder) holder;

                vh.bodyText.setVisibility(View.VISIBLE);
                if(message.getBody() == null || message.getBody().length() < 1) {
                    vh.bodyText.setVisibility(View.GONE);
                }

                vh.photoAttachment.setVisibility(View.GONE);
                vh.photoAttachment.setTag(R.id.content_chat_item_photo_attachment_image_view, message.getAttachment());

                if (message.getAttachment() != null) {
                    bindAttachment(message, vh.photoAttachment, vh.playButton);
                    vh.photoAttachment.setVisibility(View.INVISIBLE);
                }

                vh.bodyText.setText(items.get(position).getBody());
                enableCopyOnLongPress(vh.bodyText);

                bindTime(message, vh.timeText);
            }
        }
    }

    /**
     * The time is set in an async callback, only while the view still shows this message (its
     * tag), so a late result does not land on a recycled row.
     */
    private void bindTime(final Message message, final TextView timeText) {
        // The tag is the Message object itself, and the callback compares it by identity.
        timeText.setTag(message);
        DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
            @Override
            public void onResult(TimeAgoFormatter formatter, ParseException e) {
                // A failed formatter fetch leaves the previous text. A null creation time falls
                // back to the device's current time. Otherwise the stored time is converted with
                // toLocalTime and printed as hours and minutes, such as 14:05.
                if(e == null && timeText.getTag() == message) {
                    if(message.getCreatedAt() == null){
                        timeText.setText(DateUtils.formatDate(new Date(), "HH:mm"));
                    }
                    else {
                        Date date = formatter.toLocalTime(message.getCreatedAt());
                        String dateString = DateUtils.formatDate(date, "HH:mm");
                        timeText.setText(dateString);
                    }
                }
            }
        });
    }

    /**
     * Fetches the attachment, then shows either a photo or a video thumbnail. Other types and
     * failed fetches leave the view hidden, and so does a row rebound to another message meanwhile
     * (the view's tag holds the attachment it shows).
     */
    private void bindAttachment(Message message, final ImageView photoView, final ImageView playView) {
        message.getAttachment().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                handleAttachment((Attachment) parseObject, e);
            }

            public void handleAttachment(final Attachment attachment, ParseException e) {
                if(e == null) {
                    // equals is called on getType, so the type must be non-null, and the
                    // comparison is exact and case-sensitive.
                    if (attachment.getType().equals("photo")) {
                        bindPhoto(attachment, photoView);
                    } else if (attachment.getType().equals("video")) {
                        bindVideo(attachment, photoView, playView);
                    }
                }
            }
        });
    }

    private void bindPhoto(final Attachment attachment, final ImageView imageView) {
        // This repeats the caller's check, so a direct call with a non-photo attachment hides the
        // view instead of fetching.
        if (attachment.getType().equals("photo")) {
            attachment.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Identity check against the attachment in the view's tag: if the row was
                    // rebound, the tag holds another object and the result is dropped.
                    if(e == null && imageView.getTag(R.id.content_chat_item_photo_attachment_image_view) == attachment) {
                        final Photo photo = (Photo) parseObject;

                        // The listener is set only on success, capturing the fetched photo's
                        // object id for the viewer.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ViewerActivity.startPhotoViewer(activity, photo.getObjectId());
                            }
                        });

                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), imageView);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void bindVideo(final Attachment attachment, final ImageView photoView, final ImageView playButton) {
        if (attachment.getType().equals("video")) {
            // The attachment's Photo supplies the thumbnail, while a click opens the player with
            // the object id of attachment.getVideo().
            attachment.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    handlePhoto((Photo) parseObject, e);
                }

                public void handlePhoto(Photo photo, ParseException e) {
                    // Same stale-row guard as in bindPhoto.
                    if(e == null && photoView.getTag(R.id.content_chat_item_photo_attachment_image_view) == attachment) {
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                VideoPlayerActivity.start(activity, attachment.getVideo().getObjectId());
                            }
                        });

                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), photoView);
                        photoView.setVisibility(View.VISIBLE);
                        // The play button is shown only together with a loaded video thumbnail.
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Non-video input removes the thumbnail and hides the play button while keeping its
            // space.
            photoView.setVisibility(View.GONE);
            playButton.setVisibility(View.INVISIBLE);
        }
    }

    private void enableCopyOnLongPress(final TextView textView) {
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is read when the press happens, so it copies what the view shows then,
                // not what it showed when the listener was set.
                ClipData clip = ClipData.newPlainText("text", textView.getText());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(activity, activity.getString(R.string.copied_to_clipboard),
                        Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Views of an outgoing row: body, attachment with play overlay, time and the two read
     * checkmarks.
     */
    public static class OutgoingViewHolder extends RecyclerView.ViewHolder {

        private TextView bodyText;
        private ImageView photoAttachment;
        private ImageView checkOne;
        private ImageView checkTwo;
        private TextView timeText;
        private LinearLayout checksContainer;
        private ImageView playButton;

        public OutgoingViewHolder(View itemView) {
            super(itemView);

            bodyText = itemView.findViewById(R.id.content_chat_item_body_text_view);
            photoAttachment = itemView.findViewById(R.id.content_chat_item_photo_attachment_image_view);

            checkOne = itemView.findViewById(R.id.content_chat_item_message_info_check_one_image_view);
            checkTwo = itemView.findViewById(R.id.content_chat_item_message_info_check_two_image_view);
            timeText = itemView.findViewById(R.id.content_chat_item_message_info_time_text_view);
            checksContainer = itemView.findViewById(R.id.content_chat_item_message_info_checks_container_linear_layout);

            playButton = itemView.findViewById(R.id.content_chat_item_play_image_view);
        }
    }

    /**
     * Incoming rows have no checkmarks, so only body, time, attachment and play button are looked
     * up.
     */
    public static class IncomingViewHolder extends RecyclerView.ViewHolder {

        private TextView bodyText;
        private TextView timeText;
        private ImageView photoAttachment;
        private ImageView playButton;

        public IncomingViewHolder(View itemView) {
            super(itemView);

            bodyText = itemView.findViewById(R.id.content_chat_item_body_text_view);
            timeText = itemView.findViewById(R.id.content_chat_item_message_info_time_text_view);
            photoAttachment = itemView.findViewById(R.id.content_chat_item_photo_attachment_image_view);

            playButton = itemView.findViewById(R.id.content_chat_item_play_image_view);
        }
    }
}
