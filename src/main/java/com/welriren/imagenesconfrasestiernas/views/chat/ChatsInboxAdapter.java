/*
 * Keeps every inbox row in one list of ChatItem entries, each typed as a chat, the app-of-the-day
 * row or a native ad, and uses the type's enum ordinal as the RecyclerView view type that picks
 * the holder. Callers fill the list with replace or append calls, which also reset the
 * LinearPaginator or move it on one page. They keep it current with insert, move, update and
 * remove calls that find chat rows through isSameChat. Binding a chat row starts three background
 * lookups (profile photo, time-ago formatter and unread count) whose callbacks write into the
 * bound holder. Ad rows start loading their ad on each bind and take themselves out of the list
 * when it fails.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.NativeAdBinder;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.renriza.customads.model.AdItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the chat inbox: conversation rows with the other user, the last message and the
 * unread count, the app-of-the-day row and native ad rows. Chats are matched by objectId.
 */
public class ChatsInboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Context for inflating ads, loading photos and starting the chat and app-of-the-day screens.
     */
    private BaseActivity activity;
    private RecyclerView recyclerView;
    /**
     * Built on the same RecyclerView in the constructor; replaceChats resets it and appendChats
     * moves it on, so its page follows the number of batches loaded since the last replace.
     */
    private LinearPaginator scroller;
    private ChatLongClickListener chatLongClickListener;

    /**
     * The single backing list: its indexes are the adapter positions, so every change to it is
     * followed by a notify call.
     */
    private ArrayList<ChatItem> items = new ArrayList<>();

    public ChatsInboxAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        scroller = new LinearPaginator(recyclerView);
    }

    /**
     * Receives the chat whose row was long-pressed; without a listener the long press is still
     * consumed.
     */
    public interface ChatLongClickListener {
        void onChatLongClick(Chat chat);
    }

    public void setChatLongClickListener(ChatLongClickListener listener) {
        this.chatLongClickListener = listener;
    }

    /**
     * The listener goes to the paginator only; the adapter never calls it itself.
     */
    public void addScrollListener(LinearPaginator.OnLoadMoreListener listener) {
        scroller.setOnLoadMoreListener(listener);
    }

    public LinearPaginator getScroller() {
        return scroller;
    }

    /**
     * Replaces the whole list; paging starts over, so the next load asks for page 1.
     */
    public void replaceChats(List<ChatItem> chats) {
        items.clear();
        items.addAll(chats);

        notifyDataSetChanged();

        scroller.reset();
    }

    public void appendChats(List<ChatItem> chats) {
        // Added after the existing rows, so positions of rows already shown do not change.
        items.addAll(chats);

        notifyDataSetChanged();

        // Called for every appended batch, even an empty one.
        scroller.nextPage();
    }

    public void replaceConversations(List<Chat> chats) {
        replaceChats(toItems(chats));
    }

    public void appendConversations(List<Chat> chats) {
        appendChats(toItems(chats));
    }

    /**
     * Puts the chat at the given position, taking it out of its old place first when it is
     * already listed.
     */
    public void insertOrMoveItem(ChatItem item, int position) {
        // Only chat rows are searched. Removing the old copy first shifts later rows left, so
        // position counts in the list without it: with [A, B, C], moving C to 0 removes index 2 to
        // give [A, B], then adds at 0 to give [C, A, B].
        int index = indexOf(item.getChat());
        if (index > -1) {
            items.remove(index);
        }

        // The clamp turns a position past the end into an append instead of an
        // IndexOutOfBoundsException.
        items.add(Math.min(position, items.size()), item);

        // Removal and insertion can both shift rows, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Swaps in the fresh copy of a listed chat; a chat that is not listed is ignored.
     */
    public void updateItem(ChatItem item) {
        int index = indexOf(item.getChat());
        if (index > -1) {
            items.set(index, item);
            // Only the one row is rebound, as no position changes.
            notifyItemChanged(index);
        }
    }

    /**
     * Merges a fresh first page from the given position on: each chat takes the place matching its
     * order in the page, and its older copy is removed.
     */
    public void insertConversations(List<Chat> chats, int position) {
        // Each chat is removed and added again before the next one, so the page order wins. With
        // [X, A, B], page [B, A] and position 0: B goes to [B, X, A], then A is taken from index 2
        // and added at min(1, 2), giving [B, A, X].
        for (int i = 0; i < chats.size(); i++) {
            int index = indexOf(chats.get(i));
            if (index > -1) {
                items.remove(index);
            }

            // Every chat of the page becomes a new CHAT item, whatever item held it before.
            items.add(Math.min(position + i, items.size()), new ChatItem(chats.get(i), ChatItem.Type.CHAT));
        }

        notifyDataSetChanged();
    }

    public void removeConversation(Chat chat) {
        // A chat that is not listed leaves the list and the view untouched; otherwise the single
        // removal lets the row animate out.
        int index = indexOf(chat);
        if (index > -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Counts chat rows only, so the app-of-the-day and ad rows never add to the total; an empty
     * list gives 0.
     */
    public int getChatCount() {
        int count = 0;
        for (ChatItem item : items) {
            if (item.getType() == ChatItem.Type.CHAT) {
                count++;
            }
        }
        return count;
    }

    private List<ChatItem> toItems(List<Chat> chats) {
        List<ChatItem> chatItems = new ArrayList<>();
        for (Chat chat : chats) {
            chatItems.add(new ChatItem(chat, ChatItem.Type.CHAT));
        }
        return chatItems;
    }

    /**
     * Returns the first chat row whose chat isSameChat says matches, or -1; a null chat and the
     * app-of-the-day and ad rows never match.
     */
    private int indexOf(Chat chat) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == ChatItem.Type.CHAT && chat != null && chat.isSameChat(items.get(i).getChat())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder compares against the same ordinals, so both sides stay consistent if
        // the enum constants are reordered.
        return items.get(position).getType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any view type other than these two gets a chat holder.
        if (viewType == ChatItem.Type.APP_OF_THE_DAY.ordinal()) {
            return new AppOfTheDayViewHolder(inflater.inflate(R.layout.content_chat_list_app_of_the_day_item, parent, false));
        } else if (viewType == ChatItem.Type.OC_NATIVE_AD_LIST_ITEM.ordinal()) {
            return new AdViewHolder(inflater.inflate(R.layout.content_chat_list_native_ad_item, parent, false));
        } else {
            return new ChatViewHolder(inflater.inflate(R.layout.content_chat_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because the holder was created for this position's type by
        // onCreateViewHolder.
        ChatItem item = items.get(position);

        if (item.getType() == ChatItem.Type.APP_OF_THE_DAY) {
            bindAppOfTheDay((AppOfTheDayViewHolder) holder);
        } else if (item.getType() == ChatItem.Type.OC_NATIVE_AD_LIST_ITEM) {
            bindAd((AdViewHolder) holder, item);
        } else if (item.getType() == ChatItem.Type.CHAT) {
            bindChat((ChatViewHolder) holder, item.getChat());
        }
    }

    private void bindAppOfTheDay(AppOfTheDayViewHolder vh) {
        // The alarm counts as one unread item, the same as in the unread badge of the menu.
        vh.badgeText.setVisibility(AppOfTheDayAlarm.isAlarmEnabled() ? View.VISIBLE : View.GONE);

        // The listener is set again on each bind, as holders are reused.
        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppOfTheDayActivity.start(activity);
            }
        });
    }

    /**
     * The ad row stays hidden until an ad arrives; a failed ad removes its row.
     */
    private void bindAd(final AdViewHolder vh, final ChatItem item) {
        // Hidden on every bind, because a reused holder may still show an earlier ad.
        vh.adUnit.setVisibility(View.GONE);

        NativeAdLoader loader = item.getNativeAdLoader();
        // Each bind replaces the loader's listener, so the result goes to the holder bound most
        // recently.
        loader.setListener(new NativeAdLoader.NativeAdCallback() {
            @Override
            public void onAdLoaded(AdItem adItem) {
                NativeAdBinder.bindNativeAd(activity, vh.itemView, adItem);
                vh.adUnit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed() {
                // The item is looked up again when the failure arrives, since rows may have moved
                // while the ad loaded; if it is already gone, nothing happens.
                int index = items.indexOf(item);
                if (index > -1) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });
        // Called on every bind, after the listener is in place.
        loader.loadAd();
    }

    private void bindChat(final ChatViewHolder vh, final Chat chat) {
        final AppUser otherUser = chat.getOtherUser();

        // Without another user the name is empty and the placeholder photo stays.
        vh.displayNameText.setText(otherUser != null ? otherUser.getDisplayName() : "");
        // The placeholder is set first, since a reused holder may show another user's photo; a
        // failed fetch leaves it in place.
        vh.profilePhoto.setImageResource(R.drawable.placeholder_profile_photo);
        if (otherUser != null) {
            otherUser.fetchProfilePhoto(new GetCallback<Photo>() {
                @Override
                public void done(Photo photo, ParseException e) {
                    if (e == null) {
                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), vh.profilePhoto);
                    }
                }
            });
        }

        // A hidden last message leaves the preview and the time empty.
        final Message lastMessage = chat.getLastMessage();
        // Cleared before the checks so a reused row never keeps another chat's preview or time.
        vh.lastMessageText.setText("");
        vh.timeText.setText("");
        if (lastMessage != null && !lastMessage.isHiddenInChat(chat)) {
            // A non-empty body wins; an empty body with an attachment shows the attachment label,
            // and with neither the preview stays empty while the time is still filled.
            if (lastMessage.getBody() != null && lastMessage.getBody().length() > 0) {
                vh.lastMessageText.setText(lastMessage.getBody());
            } else if (lastMessage.getAttachment() != null) {
                vh.lastMessageText.setText(R.string.chat_attachment);
            }

            DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
                @Override
                public void onResult(TimeAgoFormatter formatter, ParseException e) {
                    // The time is written only when the formatter arrives without error and the
                    // message has a creation date.
                    if (e == null && lastMessage.getCreatedAt() != null) {
                        vh.timeText.setText(formatter.formatDate(lastMessage.getCreatedAt()));
                    }
                }
            });
        }

        // The badge stays hidden unless the count comes back above zero; an error or a zero keeps
        // it hidden.
        vh.unreadCountText.setVisibility(View.GONE);
        chat.fetchUnreadCount(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    // The count is cached on the chat even when it is zero.
                    chat.setCachedUnreadCount(count);
                    if (count > 0) {
                        vh.unreadCountText.setText(String.valueOf(count));
                        vh.unreadCountText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chat screen is given only the objectId.
                ChatActivity.start(activity, chat.getObjectId());
            }
        });

        vh.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (chatLongClickListener != null) {
                    chatLongClickListener.onChatLongClick(chat);
                }
                // Returning true consumes the long press, so a normal click does not also fire,
                // even with no listener set.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up its views once when the holder is created; the casts rely on the view types in
     * content_chat_list_item.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private CircleImageView profilePhoto;
        private TextView displayNameText;
        private TextView lastMessageText;
        private TextView timeText;
        private TextView unreadCountText;

        public ChatViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.content_chat_list_item_container_linear_layout);
            profilePhoto = (CircleImageView) itemView.findViewById(R.id.content_chat_list_item_profile_photo_image_view);
            displayNameText = (TextView) itemView.findViewById(R.id.content_chat_list_item_display_name_text_view);
            lastMessageText = (TextView) itemView.findViewById(R.id.content_chat_list_item_last_message_text_view);
            timeText = (TextView) itemView.findViewById(R.id.content_chat_list_item_time_text_view);
            unreadCountText = (TextView) itemView.findViewById(R.id.content_chat_list_item_unread_count_text_view);
        }
    }

    /**
     * The badge follows the alarm state on each bind; the container opens the app-of-the-day
     * screen.
     */
    public static class AppOfTheDayViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private TextView badgeText;

        public AppOfTheDayViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.content_chat_list_app_of_the_day_container_linear_layout);
            badgeText = (TextView) itemView.findViewById(R.id.content_chat_list_app_of_the_day_badge_text_view);
        }
    }

    /**
     * adUnit is the part that is hidden until an ad is bound into itemView.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout adUnit;

        public AdViewHolder(View itemView) {
            super(itemView);

            adUnit = (LinearLayout) itemView.findViewById(R.id.ad_unit);
        }
    }
}
