/*
 * Decides whether an incoming chat message should raise an in-app banner on the given activity.
 * dispatch fetches the message by id and installs a click handler that opens the message's chat.
 * It shows a banner through LocalNotifier only when the message belongs to a chat other than
 * targetChat. The current activity must also be none of the chat-list or chat-picker screens, and
 * the sender must not be the current user.
 */
package com.welriren.imagenesconfrasestiernas.notification.local;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.choose.ChooseChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class NotificationDispatcher {

    private BaseActivity context;
    private LocalNotifier localNotifier;

    public NotificationDispatcher(BaseActivity context){
        localNotifier = new LocalNotifier(context);
        this.context = context;
    }

    /**
     * targetChat is compared with the message's chat; if the fetch fails, dispatch ends with no
     * banner.
     */
    public void dispatch(final String messageId, final Chat targetChat)
    {
        Message.fetchById(messageId, new GetCallback<Message>() {
            @Override
            public void done(Message message, ParseException e) {
                handleMessage(message, e);
            }

            public void handleMessage(final Message message, ParseException e){
                if (e == null){

                    // Set on the notifier this dispatcher owns, so it replaces the listener used
                    // by any banner shown later.
                    localNotifier.setClickListener(new LocalNotifier.ClickListener() {
                        @Override
                        public void onClick() {
                            // An open chat screen is finished first, so opening the other chat
                            // does not leave a second ChatActivity beneath it.
                            if (context instanceof ChatActivity){
                                context.finish();
                            }
                            ChatActivity.start(context, message.getChat().getObjectId());
                        }
                    });


                    // A message for the chat already compared against produces no banner.
                    if (message.getChat().isSameChat(targetChat)){

                    }else
                    {
                        // show popup
                        if (context instanceof ChatsListActivity){

                        }else if (context instanceof ChatsListTabsActivity){

                        }else if (context instanceof ChooseChatActivity){

                        }else{
                            // The current user's own messages are not announced.
                            if (message.getUser().isSameUser(AppUser.getCurrent())){

                            }else{
                                localNotifier.showNewMessage(message);
                            }
                        }

                    }
                }
            }
        });
    }
}
