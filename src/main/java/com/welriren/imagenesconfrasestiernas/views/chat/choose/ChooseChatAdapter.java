/*
 * Holds the chats offered on the choose screen and binds each row to the other participant's name
 * and profile photo. Its LinearPaginator is built on the same RecyclerView; replaceChats resets it
 * and appendChats advances it, so the page count follows what has been loaded. Rows are filled
 * asynchronously: a bind clears the row, tags it with its chat, fetches the other user and then
 * that user's photo, and writes only while the tag still matches. A tap on a row hands the bound
 * chat to the ChatSelectListener.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.choose;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ChooseChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own list; incoming lists are copied into it with addAll, so callers may reuse
     * theirs.
     */
    private ArrayList<Chat> chats = new ArrayList<Chat>();
    private BaseActivity activity;
    private ChatSelectListener listener;
    private RecyclerView recyclerView;
    /**
     * Created once in the constructor and exposed through getPaginator so the activity can read
     * which page to request next.
     */
    private LinearPaginator paginator;

    public ChooseChatAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.paginator = new LinearPaginator(this.recyclerView);
    }

    public void setListener(ChatSelectListener listener) {
        this.listener = listener;
    }

    public void setLoadMoreListener(LinearPaginator.OnLoadMoreListener listener) {
        this.paginator.setOnLoadMoreListener(listener);
    }

    public LinearPaginator getPaginator() {
        return paginator;
    }

    /**
     * Every position may change here, so a full notifyDataSetChanged is used, and the paginator is
     * reset after the new contents are in place.
     */
    public void replaceChats(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();

        paginator.reset();
    }

    /**
     * Example: with 10 chats shown and 5 arriving, startPosition is 10 and
     * notifyItemRangeInserted(10, 5) runs; from an empty list a full refresh is used instead.
     * nextPage runs even when the incoming list is empty.
     */
    public void appendChats(List<Chat> chats) {
        int startPosition = this.chats.size();
        this.chats.addAll(chats);
        if (startPosition > 0) {
            notifyItemRangeInserted(startPosition, chats.size());
        } else {
            notifyDataSetChanged();
        }

        paginator.nextPage();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_choose_chat_item, parent, false);
        return new ChooseChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ChooseChatViewHolder chatHolder = (ChooseChatViewHolder) viewHolder;
        final Chat chat = chats.get(position);

        // The user and photo are fetched asynchronously on every bind. The row is cleared first,
        // and the callbacks write only while the holder still shows this chat (its tag).
        chatHolder.itemView.setTag(chat);
        chatHolder.displayName.setText("");
        chatHolder.profilePhoto.setImageResource(R.drawable.placeholder_profile_photo);
        // A chat with no other user keeps the blank name and the placeholder photo.
        if (chat.getOtherUser() != null) {
            chat.getOtherUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    onUserFetched((AppUser) parseObject, e);
                }


                public void onUserFetched(AppUser user, ParseException e) {
                    // The tag is compared by identity, so if the holder has been rebound to
                    // another chat instance meanwhile, this late result is dropped; a failed fetch
                    // leaves the row blank.
                    if (e == null && chatHolder.itemView.getTag() == chat) {
                        user.fetchProfilePhoto(new GetCallback<Photo>() {
                            @Override
                            public void done(Photo photo, ParseException e) {
                                onPhotoFetched(photo, e);
                            }


                            public void onPhotoFetched(Photo photo, ParseException e) {
                                if (e == null && chatHolder.itemView.getTag() == chat) {
                                    // The thumbnail is loaded into this holder's circular image
                                    // view, with the activity as context.
                                    ImageLoader.loadImage(activity, photo.getThumbnailUrl(), chatHolder.profilePhoto);
                                }
                            }
                        });

                        // The name is set as soon as the user arrives, without waiting for the
                        // photo request started just above.
                        chatHolder.displayName.setText(user.getDisplayName());
                    }
                }
            });
        }

        // A new listener is set on each bind so that it captures this position's chat, replacing
        // the one from the holder's earlier use.
        chatHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChatSelected(chat);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Looks up the row's three views once per inflated row, so binds can reuse them.
     */
    public static class ChooseChatViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private CircleImageView profilePhoto;
        private TextView displayName;

        public ChooseChatViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.content_choose_chat_item_container_linear_layout);
            profilePhoto = (CircleImageView) view.findViewById(R.id.content_choose_chat_item_profile_photo_image_view);
            displayName = (TextView) view.findViewById(R.id.content_choose_chat_item_display_name_text_view);
        }
    }

    /**
     * Implemented by ChooseChatActivity, which returns the chosen chat's id as its result.
     */
    public interface ChatSelectListener {
        public void onChatSelected(Chat chat);
    }

}
