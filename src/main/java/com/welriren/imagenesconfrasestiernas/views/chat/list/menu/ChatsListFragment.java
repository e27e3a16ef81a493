/*
 * Shows the signed-in user's chat conversations as a paged list, filtered to all chats or
 * favorites only, and keeps the list current as pushes and menu actions arrive. onCreateView reads
 * the filter from the arguments and wires the adapter. refreshIfLoaded then does the first load,
 * where page 0 replaces the list, or, once loaded is set, re-queries page 0 and merges it in. The
 * adapter's scroller asks for later pages through loadMoreListener. Notifications, long-press menu
 * results and tab callbacks update single rows, and under ALL index 0 holds an app-of-the-day row,
 * so new chats go in at index 1.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.list.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatItem;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsInboxAdapter;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatTabsListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsListFragment extends Fragment implements ChatsInboxAdapter.ChatLongClickListener {

    /**
     * The filter is also kept in the fragment's arguments, so a fragment recreated by the system
     * through its no-argument constructor reads it back in onCreateView.
     */
    public static ChatsListFragment newInstance(Filter filter) {
        ChatsListFragment f = new ChatsListFragment();
        f.setFilter(filter);
        Bundle arguments = new Bundle();
        arguments.putSerializable("filter", filter);
        f.setArguments(arguments);

        return f;
    }

    public enum Filter {
        ALL, FAVORITES
    }

    /**
     * Set by newInstance and again from the arguments in onCreateView. If it is null, loading,
     * paging and notification handling do nothing.
     */
    private Filter filter;

    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView welcomeText;

    private ChatsInboxAdapter adapter;

    /**
     * Becomes true after the first successful page under either filter and is never reset here.
     * refreshIfLoaded uses it to choose between a full first load and merging page 0.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments that newInstance sets, because getArguments() returns null when a
        // fragment has none.
        filter = (Filter) getArguments().getSerializable("filter");
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_chats_list_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        welcomeText = (TextView) view.findViewById(R.id.fragment_chats_list_welcome_text_view);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter's scroller drives paging: when it asks for more, loadMoreListener fetches the
        // page it reports.
        adapter = new ChatsInboxAdapter((BaseActivity)getActivity(), recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.getScroller().setOnLoadMoreListener(loadMoreListener);
        adapter.setChatLongClickListener(this);

        return view;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Signed-out users see only the welcome text. Signed-in users get page 0 of the chosen filter,
     * which replaces whatever the adapter held.
     */
    private void loadChats() {
        if (!AppUser.isLoggedIn()) {
            showOfflineChats();
        } else {
            if (filter == Filter.ALL) {
                // Load all chat conversations
                fetchAllChats(0);
            } else if (filter == Filter.FAVORITES) {
                fetchFavoriteChats(0);
            }
        }
    }

    /**
     * Picks the welcome message by filter: ALL gets the general message and any other value gets
     * the favorites message. The spinner is then hidden.
     */
    private void showOfflineChats() {
        List<ChatItem> chatItems = new ArrayList<>();

        chatItems.add(0, new ChatItem(ChatItem.Type.APP_OF_THE_DAY));

        if (filter == Filter.ALL) {
            showWelcome();
        } else {
            showFavoritesWelcome();
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * A skip of 0 replaces the list and any other skip appends. An error hides the progress bar
     * and says so in a snackbar.
     */
    private void fetchAllChats(final int skip) {

        AppUser.getCurrent().findConversations(skip, new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> conversations, ParseException e) {
                if (e == null) {
                    List<ChatItem> chats = new ArrayList<>();
                    for (Chat chat : conversations) {
                        chats.add(new ChatItem(chat, ChatItem.Type.CHAT));
                    }
                    // Ads are placed before the header row is prepended, so insertAds counts
                    // positions within this page only. With 25 chats, the ads end up at indices 10
                    // and 20, then move to 11 and 21 once the app-of-the-day row goes in at 0.
                    // Appended pages count from their own start.
                    insertAds(chats);

                    if (skip == 0) {
                        // initial data loading
                        chats.add(0, new ChatItem(ChatItem.Type.APP_OF_THE_DAY));
                        adapter.replaceChats(chats);
                    } else {
                        adapter.appendChats(chats);
                    }

                    loaded = true;
                    progressBar.setVisibility(View.GONE);

                    // The check uses the raw conversation count, not the list size after ads, and
                    // applies only to the first page. Any later page hides the welcome text, even
                    // an empty one.
                    if (conversations.size() < 1 && skip == 0) {
                        showWelcome();
                    } else {
                        hideWelcome();
                    }
                } else {
                    // On failure the adapter keeps its rows and loaded stays as it was. If no page
                    // has loaded yet, the next refreshIfLoaded therefore tries the first load
                    // again.
                    progressBar.setVisibility(View.GONE);
                    ((BaseActivity) getActivity()).showSnackbar(null, R.string.chats_not_loaded, false);
                }
            }
        });
    }

    /**
     * Favorites go through the conversation methods of the adapter and get no ads or header row,
     * unlike fetchAllChats.
     */
    private void fetchFavoriteChats(final int skip) {

        AppUser.getCurrent().findFavoriteConversations(skip, new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> conversations, ParseException e) {
                if (e == null) {
                    if (skip == 0) {
                        adapter.replaceConversations(conversations);
                    } else {
                        adapter.appendConversations(conversations);
                    }

                    loaded = true;
                    progressBar.setVisibility(View.GONE);

                    // Only the first page can bring up the favorites welcome text. Later pages
                    // always hide it.
                    if (conversations.size() < 1 && skip == 0) {
                        showFavoritesWelcome();
                    } else {
                        hideWelcome();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    ((BaseActivity) getActivity()).showSnackbar(null, R.string.chats_not_loaded, false);
                }
            }
        });
    }


    /**
     * The scroller's current page number is passed as the skip argument of the matching fetch.
     * Nothing is fetched while signed out.
     */
    private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (AppUser.isLoggedIn()) {
                if (filter == Filter.ALL) {
                    fetchAllChats(adapter.getScroller().getPage());
                } else if (filter == Filter.FAVORITES) {
                    fetchFavoriteChats(adapter.getScroller().getPage());
                }
            }
        }
    };

    /**
     * Handles two push types, chosen by "type". newMessage fetches the chat with its users and
     * inserts or moves its row. readMessage refetches the chat and refreshes its row. Other types
     * are ignored. A missing "type" or "chatId" key makes getString throw a JSONException, which
     * is printed and otherwise dropped.
     */
    public void handleNotification(JSONObject data) {
        try {
            String type = data.getString("type");
            if (type.equals("newMessage")) {
                String chatId = data.getString("chatId");
                if (chatId != null) {
                    Chat.fetchByIdWithUsers(chatId, new GetCallback<Chat>() {
                        @Override
                        public void done(Chat chat, ParseException e) {
                            onChatLoaded(chat, e);
                        }

                        public void onChatLoaded(Chat chat, ParseException e) {
                            if (e == null) {
                                ChatItem chatItem = new ChatItem(chat, ChatItem.Type.CHAT);
                                if (adapter != null) {
                                    // Under ALL the row goes to index 1, below the app-of-the-day
                                    // row. Under FAVORITES it is placed at the top, and only if
                                    // the chat is a favorite of the current user.
                                    if (filter == Filter.ALL) {
                                        adapter.insertOrMoveItem(chatItem, 1);
                                    } else if (filter == Filter.FAVORITES) {
                                        if (chat.isFavoriteForCurrentUser()) {
                                            adapter.insertOrMoveItem(chatItem, 0);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            } else if (type.equals("readMessage")) {
                String chatId = data.getString("chatId");
                if (chatId != null) {
                    // This path calls the adapter directly, so it assumes onCreateView has already
                    // run.
                    Chat.fetchById(chatId, new GetCallback<Chat>() {
                        @Override
                        public void done(Chat chat, ParseException e) {
                            onChatLoaded(chat, e);
                        }

                        public void onChatLoaded(Chat chat, ParseException e) {
                            if (e == null) {
                                if (filter == Filter.ALL) {
                                    ChatItem chatItem = new ChatItem(chat, ChatItem.Type.CHAT);
                                    adapter.updateItem(chatItem);
                                } else if (filter == Filter.FAVORITES) {
                                    if (chat.isFavoriteForCurrentUser()) {
                                        ChatItem chatItem = new ChatItem(chat, ChatItem.Type.CHAT);
                                        adapter.updateItem(chatItem);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always re-queries the first page with skip 0 and hands the result to insertConversations at
     * the given position, leaving deduplication to the adapter.
     */
    private void fetchNewChats(final int position) {

        if (filter == Filter.ALL) {
            AppUser.getCurrent().findConversations(0, new FindCallback<Chat>() {
                @Override
                public void done(List<Chat> conversations, ParseException e) {
                    if (e == null) {
                        adapter.insertConversations(conversations, position);
                        // Only the ALL branch hides the welcome text when results arrive. The
                        // favorites branch leaves it as it is.
                        if (conversations.size() > 0) hideWelcome();
                    }
                }
            });
        } else if (filter == Filter.FAVORITES) {
            AppUser.getCurrent().findFavoriteConversations(0, new FindCallback<Chat>() {
                @Override
                public void done(List<Chat> conversations, ParseException e) {
                    if (e == null) {
                        adapter.insertConversations(conversations, position);
                    }
                }
            });
        }
    }

    /**
     * Does nothing while signed out. Before any page has loaded it performs the first load. After
     * that it merges page 0 at index 1 under ALL, below the header row, or at index 0 under
     * FAVORITES.
     */
    public void refreshIfLoaded() {
        if (AppUser.isLoggedIn() && loaded) {
            if (filter == Filter.ALL) {
                fetchNewChats(1);
            } else if (filter == Filter.FAVORITES) {
                fetchNewChats(0);
            }
        } else if (AppUser.isLoggedIn() && !loaded){
            loadChats();
        }
    }

    @Override
    public void onChatLongClick(final Chat chat) {

        ChatOptionsDialog chatDialog = new ChatOptionsDialog((BaseActivity)getActivity(), chat);
        chatDialog.setListener(new ChatOptionsDialog.OptionListener() {
            @Override
            public void onOptionSelected(ChatOptionsDialog.Option option) {
                if (option == ChatOptionsDialog.Option.CLEAR_CHAT) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.delete);
                    // The translated message holds a {display_name} placeholder, which is replaced
                    // with the other participant's display name.
                    alertDialogBuilder.setMessage(getActivity().getString(R.string.delete_all_messages_with).replace("{display_name}", chat.getOtherUser().getDisplayName()));
                    alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chat.hideMessages(new FunctionCallback<String>() {
                                @Override
                                public void done(String response, ParseException e) {
                                    onResult(response, e);
                                }

                                public void onResult(String response, ParseException e) {
                                    if (e == null) {
                                        if (tabsListener != null) tabsListener.onChatChanged(chat);
                                    }
                                }
                            });
                            // The dialog closes and the event is tracked at once, without waiting
                            // for hideMessages to answer.
                            dialog.dismiss();

                            Application.getInstance().trackEventWithLabel("ChatsListTabs", "LongPressMenu", "ClearChat");
                        }
                    });
                    alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (option == ChatOptionsDialog.Option.ADD_TO_FAVORITES) {
                    chat.favorite(new FunctionCallback<String>() {
                        @Override
                        public void done(String response, ParseException e) {
                            onResult(response, e);
                        }

                        public void onResult(String response, ParseException e) {
                            if (e == null) {
                                if (tabsListener != null) tabsListener.onChatFavorited(chat);
                            }
                        }
                    });

                    Application.getInstance().trackEventWithLabel("ChatsListTabs", "LongPressMenu", "AddFavorite");
                } else if (option == ChatOptionsDialog.Option.REMOVE_FROM_FAVORITES) {
                    chat.unfavorite(new FunctionCallback<String>() {
                        @Override
                        public void done(String response, ParseException e) {
                            onResult(response, e);
                        }

                        public void onResult(String response, ParseException e) {
                            if (e == null) {
                                if (tabsListener != null) tabsListener.onChatUnfavorited(chat);
                            } else {
                                // Only unfavorite failures are logged. A failed clear or favorite
                                // call ends with no feedback.
                                Application.logDebug(e.toString());
                            }
                        }
                    });

                    Application.getInstance().trackEventWithLabel("ChatsListTabs", "LongPressMenu", "RemoveFavorite");
                } else if (option == ChatOptionsDialog.Option.CANCEL) {
                    Application.getInstance().trackEventWithLabel("ChatsListTabs", "LongPressMenu", "Cancel");
                }
                // Tracked for every choice, including cancel, after the option-specific event.
                Application.getInstance().trackEventWithLabel("ChatsListTabs", "LongPressMenu", "Opened");
            }
        });
        chatDialog.show();
    }

    /**
     * Set by the owner to hear about successful clear, favorite and unfavorite actions. While it
     * is null, those results are dropped.
     */
    private ChatTabsListener tabsListener;

    public void setTabsListener(ChatTabsListener listener) {
        this.tabsListener = listener;
    }

    /**
     * Under FAVORITES this removes the chat. A count below 2 is checked before removal, so the
     * welcome text shows when the last remaining item is about to go.
     */
    public void onChatUnfavorited(Chat chat) {
        if (filter == Filter.ALL) {
            adapter.updateItem(new ChatItem(chat));
        } else if (filter == Filter.FAVORITES) {
            if (adapter.getChatCount() < 2) {
                showFavoritesWelcome();
            }
            adapter.removeConversation(chat);
        }
    }

    /**
     * Under ALL the row is refreshed in place. Under FAVORITES, page 0 is queried again and merged
     * at index 0, and the welcome text is hidden before the result arrives.
     */
    public void onChatUpdated(Chat chat) {
        if (filter == Filter.ALL) {
            adapter.updateItem(new ChatItem(chat));
        } else if (filter == Filter.FAVORITES) {
            hideWelcome();
            fetchNewChats(0);
        }
    }

    /**
     * Unlike onChatUpdated, this refreshes the row under either filter and never queries again.
     */
    public void onChatChanged(Chat chat) {
        adapter.updateItem(new ChatItem(chat, ChatItem.Type.CHAT));
    }

    // Inserts a native ad item at every tenth position
    private void insertAds(List<ChatItem> items) {
        // Index 0 is skipped. Each insertion makes the list longer while i keeps counting, so ads
        // fall on multiples of ten of the growing list. For example, 25 chats get ads at 10 and
        // 20, for 27 items in total.
        for (int i=0;i<items.size();i++) {
            if (i!=0 && i%10 == 0) {
                NativeAdLoader loader = new NativeAdLoader((BaseActivity)getActivity());
                loader.reload();
                items.add(i, new ChatItem(loader));
            }
        }
    }

    private void showWelcome() {
        welcomeText.setText(R.string.chat_welcome_message);
        welcomeText.setVisibility(View.VISIBLE);
    }

    private void showFavoritesWelcome() {
        welcomeText.setText(R.string.chat_favorites_welcome_message);
        welcomeText.setVisibility(View.VISIBLE);
    }

    private void hideWelcome() {
        // INVISIBLE keeps the text's layout space, unlike the GONE used for the progress bar.
        welcomeText.setVisibility(View.INVISIBLE);
    }
}
