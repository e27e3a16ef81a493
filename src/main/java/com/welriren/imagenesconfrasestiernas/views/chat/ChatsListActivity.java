/*
 * Shows the signed-in user's chat inbox. loadChats fetches the first page with an app-of-the-day
 * row at position 0 and native ad rows every tenth slot, and further pages arrive through the
 * paginator listener. The loaded flag is set when the first fetch ends, and only then does
 * onResume refresh from page 0. Push notifications for new or read messages fetch the single chat
 * and either insert it at position 1 or update it. Signed-out users get only the app-of-the-day
 * row and the welcome text.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsListActivity extends BaseActivity {

    /**
     * Set once the first fetch ends, on success or failure; it stays false for signed-out users,
     * so onResume never refreshes for them.
     */
    private boolean loaded = false;

    private RecyclerView chatsRecycler;
    private ChatsInboxAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView welcomeText;
    private FloatingActionButton fab;

    public static void start(BaseActivity activity) {
        activity.startActivity(new Intent(activity, ChatsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_list);

        getAdsHelper().prepareAds();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        chatsRecycler = (RecyclerView) findViewById(R.id.chat_container_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.content_chat_progress_bar);
        welcomeText = (TextView) findViewById(R.id.content_chats_list_welcome_text_view);

        layoutManager = new LinearLayoutManager(this);
        chatsRecycler.setLayoutManager(layoutManager);

        adapter = new ChatsInboxAdapter(this, chatsRecycler);
        chatsRecycler.setAdapter(adapter);
        chatsRecycler.setHasFixedSize(true);

        // The listener reads the page number from the adapter's scroller each time it runs.
        adapter.addScrollListener(loadListener);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscoveryActivity.start(getActivity());
                Application.getInstance().trackEvent("ChatList", "OpenDiscovery");
            }
        });

        // A chat named in the launching intent opens on top right away, while the list still loads
        // underneath; a recreated screen does not open it again.
        if (savedInstanceState == null) openChatFromExtras();
        loadChats();
    }

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }

    private void openChatFromExtras() {
        // The extra is optional; without it nothing opens.
        String chatId = getIntent().getStringExtra("chatId");

        if(chatId != null) {
            ChatActivity.start(this, chatId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Waiting for loaded keeps a resume during the first fetch from starting a second one.
        if(AppUser.isLoggedIn() && loaded) {
            refreshChats();
        }
    }

    @Override
    public void onNotification(JSONObject data) {
        super.onNotification(data);

        try {
            // getString throws JSONException for a missing key; the catch below logs it and the
            // list is left unchanged.
            String type = data.getString("type");

            if (type.equals("newMessage")) {

                String chatId = data.getString("chatId");
                if(chatId != null) {
                    Chat.fetchByIdWithUsers(chatId, new GetCallback<Chat>() {
                        @Override
                        public void done(Chat chat, ParseException e) {
                            handleChat(chat, e);
                        }

                        // A failed fetch is dropped and the list is left as it was.
                        public void handleChat (Chat chat, ParseException e) {
                            if(e == null) {
                                ChatItem chatItem = new ChatItem(chat, ChatItem.Type.CHAT);

                                if(adapter != null) {
                                    // Position 1 is just after index 0, where loadChats places the
                                    // app-of-the-day row.
                                    adapter.insertOrMoveItem(chatItem, 1);
                                }
                            }
                        }
                    });
                }
            }
            else if(type.equals("readMessage")) {
                String chatId = data.getString("chatId");
                if(chatId != null) {
                    Chat.fetchById(chatId, new GetCallback<Chat>() {
                        @Override
                        public void done(Chat chat, ParseException e) {
                            handleChat(chat, e);
                        }

                        public void handleChat (Chat chat, ParseException e) {
                            // A failed fetch is dropped here too.
                            if(e == null) {
                                ChatItem chatItem = new ChatItem(chat, ChatItem.Type.CHAT);

                                adapter.updateItem(chatItem);
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private LinearPaginator.OnLoadMoreListener loadListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Failed fetches and empty pages add nothing to the list.
            AppUser.getCurrent().findConversations(adapter.getScroller().getPage(), new FindCallback<Chat>() {
                @Override
                public void done(List<Chat> chats, ParseException e) {
                    if(e == null) {
                        if(chats.size() > 0) {
                            List<ChatItem> items = new ArrayList<>();

                            for(Chat chat: chats) {
                                items.add(new ChatItem(chat, ChatItem.Type.CHAT));
                            }

                            // Page batches have no app-of-the-day row, so ad indices count from
                            // the start of each batch before it is appended.
                            insertAds(items);

                            adapter.appendChats(items);
                        }
                    }
                }
            });
        }
    };

    private void loadChats() {
       if(AppUser.isLoggedIn()) {
           AppUser.getCurrent().findConversations(0, new FindCallback<Chat>() {
               @Override
               public void done(List<Chat> chats, ParseException e) {
                   if(e == null) {
                       progressBar.setVisibility(View.INVISIBLE);

                       List<ChatItem> items = new ArrayList<>();

                       // Index 0 is always the app-of-the-day row, so chats start at 1 and the
                       // first ad lands at index 10, after nine chats.
                       items.add(new ChatItem(ChatItem.Type.APP_OF_THE_DAY));

                       for(Chat chat: chats) {
                           items.add(new ChatItem(chat, ChatItem.Type.CHAT));
                       }

                       insertAds(items);

                       adapter.replaceChats(items);

                       // The welcome text shows only when no chats came back; the app-of-the-day
                       // row is still listed.
                       if(chats.size() < 1) {
                           welcomeText.setVisibility(View.VISIBLE);
                       }
                   } else {
                       progressBar.setVisibility(View.INVISIBLE);
                       showSnackbar(null, R.string.chats_not_loaded, false);
                   }

                   loaded = true;
               }
           });
       }
       else {
           List<ChatItem> items = new ArrayList<>();

           items.add(new ChatItem(ChatItem.Type.APP_OF_THE_DAY));

           adapter.replaceChats(items);
           progressBar.setVisibility(View.INVISIBLE);
           welcomeText.setVisibility(View.VISIBLE);
       }
    }

    private void refreshChats() {
        AppUser.getCurrent().findConversations(0, new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> chats, ParseException e) {
                if(e == null) {
                    // Only page 0 is fetched, and offset 1 keeps the row at index 0 first.
                    adapter.insertConversations(chats, 1);
                }
            }
        });
    }

    // Puts a native ad item at every tenth position of the list
    private void insertAds(List<ChatItem> items) {
        int count = 10;

        // The loop walks the list as it grows, so each inserted ad shifts later items and counts
        // toward the next tenth. For example, 26 items get an ad at index 10 (27 items) and
        // another at 20 (28 items). Index 0 never gets one, and a list of 10 or fewer items gets
        // none.
        for (int i = 0; i < items.size(); i++) {
            if(i != 0 && i % count == 0) {
                // Each ad row gets its own loader, which starts loading at once.
                NativeAdLoader loader = new NativeAdLoader(this);
                loader.reload();

                items.add(i, new ChatItem(loader));
            }
        }
    }
}
