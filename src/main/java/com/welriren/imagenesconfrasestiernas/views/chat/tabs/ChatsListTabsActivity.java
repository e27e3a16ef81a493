/*
 * Hosts two ChatsListFragment tabs, all chats and favorites, in a ViewPager and relays chat
 * updates between them. The tabs report favorite, unfavorite and change events through
 * ChatTabsListener. Each report refetches the chat by id and sends the fresh copy to every tab
 * fragment. Results for request codes 1200 and 3001 feed the same broadcasts. The FAB's action
 * depends on currentPage, which onPageSelected keeps up to date, while resume, reconnection and
 * push notifications are forwarded to every tab fragment.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.choose.ChooseChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.list.menu.ChatsListFragment;
import com.welriren.imagenesconfrasestiernas.views.rating.AnnouncementDialog;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONObject;

public class ChatsListTabsActivity extends BaseActivity implements ChatTabsListener {
    private ChatsTabsAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton fab;

    /**
     * Starts at 0 to match the pager's first page; only onPageSelected changes it, and the FAB
     * click reads it.
     */
    private int currentPage = 0;

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }

    public static void launch(BaseActivity parentActivity) {
        Intent intent = new Intent(parentActivity, ChatsListTabsActivity.class);
        // Started without a request code, so no result comes back to the caller.
        parentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        fab = (FloatingActionButton) findViewById(R.id.fab);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.content_chats_list_tabs_pager_view);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 0 is the all-chats tab and opens discovery; page 1 is favorites and opens
                // the chooser, whose result comes back under request code 3001. Any other index
                // does nothing.
                if (currentPage == 0) {
                    DiscoveryActivity.start(getActivity());
                    Application.getInstance().trackEvent("ChatsListTabs", "OpenDiscovery");
                } else if (currentPage == 1) {
                    ChooseChatActivity.launch(getActivity());
                    Application.getInstance().trackEvent("ChatsListTabs", "OpenChooseChat");
                }
            }
        });

        // Tab order is fixed by the addFragment calls: index 0 is ALL and index 1 is FAVORITES,
        // and the positions given to restoredOr must follow that order.
        pagerAdapter = new ChatsTabsAdapter(getSupportFragmentManager());
        // newInstance runs even when a restored fragment is found; in that case the new instance
        // is discarded.
        pagerAdapter.addFragment(restoredOr(0, ChatsListFragment.newInstance(ChatsListFragment.Filter.ALL)),
                getString(R.string.all));
        pagerAdapter.addFragment(restoredOr(1, ChatsListFragment.newInstance(ChatsListFragment.Filter.FAVORITES)),
                getString(R.string.favorites));

        // Listeners are attached to the fragment instances this adapter holds.
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).setTabsListener(this);
            }
        }

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reacts only once a page has fully settled (offset 0): ALL gets the add icon and
                // FAVORITES the star, so the FAB hidden during a drag comes back with the icon of
                // the page it landed on.
                if (positionOffset == 0 && pagerAdapter.getItem(position) instanceof ChatsListFragment) {
                    ChatsListFragment chatsFragment = (ChatsListFragment) pagerAdapter.getItem(position);
                    if (chatsFragment.getFilter() == ChatsListFragment.Filter.ALL) {
                        fab.setImageResource(R.drawable.ic_add_white_24dp);
                        fab.show();
                    } else if (chatsFragment.getFilter() == ChatsListFragment.Filter.FAVORITES) {
                        fab.setImageResource(R.drawable.ic_star_white_24dp);
                        fab.show();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // SCROLL_STATE_DRAGGING is a drag in progress, so the FAB hides while the user
                // swipes and reappears when the page settles.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    fab.hide();
                }
            }
        });

        // Opens a chat passed in the launching intent right away, but not again on recreation.
        if (savedInstanceState == null) openChatFromIntent();

        // Errors are ignored. When the config asks for it under the key "chatsListTabs", the
        // rating dialog is built through runOnUiThread, so it is created on the UI thread whatever
        // thread delivers the callback.
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                onConfigFetched((AndroidApp) parseObject, e);
            }


            public void onConfigFetched(final AndroidApp config, ParseException e) {
                if (e == null) {
                    if (config.shouldShowRateIn("chatsListTabs")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AnnouncementDialog(getActivity(), config.getRateNumberOfAccess()).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * On a recreated screen the pager shows the tab fragments the system restored (tagged by
     * FragmentPagerAdapter with the pager's id and the position), so those are used instead.
     */
    private Fragment restoredOr(int position, Fragment fragment) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_chats_list_tabs_pager_view + ":" + position);
        return restored != null ? restored : fragment;
    }

    /**
     * Only a non-null "chatId" extra opens ChatActivity; without one the list is simply shown.
     */
    private void openChatFromIntent() {
        String chatId = getIntent().getStringExtra("chatId");
        if (chatId != null) {
            ChatActivity.start(this, chatId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1200 needs both a "type" and a "chatId" extra; the chat is refetched and then
        // broadcast as favorited or unfavorited, and any other type is fetched but ignored.
        if (requestCode == 1200) {
            if (resultCode == Activity.RESULT_OK && data.hasExtra("type") && data.hasExtra("chatId")) {
                final String type = data.getStringExtra("type");
                final String chatId = data.getStringExtra("chatId");
                Chat.fetchById(chatId, new GetCallback<Chat>() {
                    @Override
                    public void done(Chat chat, ParseException e) {
                        onChatFetched(chat, e);
                    }


                    public void onChatFetched(Chat chat, ParseException e) {
                        if (e == null) {
                            if (type.equals("addedToFavorites")) {
                                notifyFragmentsFavorited(chat);
                            } else if (type.equals("removedFromFavorites")) {
                                notifyFragmentsUnfavorited(chat);
                            }
                        }
                    }
                });
            }
        } else if (requestCode == 3001) {
            // For the chooser's result the order is: favorite on the server, then fetch the chat,
            // then broadcast it. A failure at either step stops the chain without a message.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("chatId")) {
                final String chatId = data.getStringExtra("chatId");
                // The favorite call's result is not used; only its success allows the chat to be fetched
                // and pushed to the tabs as favorited.
                Chat.favoriteById(chatId, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        onChatFavorited(result, e);
                    }


                    public void onChatFavorited(String s, ParseException e) {
                        if (e == null) {
                            Chat.fetchById(chatId, new GetCallback<Chat>() {
                                @Override
                                public void done(Chat chat, ParseException e) {
                                    onChatFetched(chat, e);
                                }


                                public void onChatFetched(Chat chat, ParseException e) {
                                    if (e == null) {
                                        notifyFragmentsFavorited(chat);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the foreground, every tab fragment gets a
        // refreshIfLoaded call.
        super.onResume();
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).refreshIfLoaded();
            }
        }
    }

    @Override
    public void onConnected() {
        // The reconnection hook from BaseActivity triggers the same per-tab refresh as onResume.
        super.onConnected();
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).refreshIfLoaded();
            }
        }
    }

    @Override
    public void onNotification(JSONObject jsonObject) {
        // Every notification payload goes to each tab fragment, and each fragment decides whether
        // it applies.
        super.onNotification(jsonObject);
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).handleNotification(jsonObject);
            }
        }
    }

    /**
     * The chat passed in is only used for its id; a freshly fetched copy is what gets broadcast,
     * and a failed fetch drops the update.
     */
    @Override
    public void onChatFavorited(Chat chat) {
        Chat.fetchById(chat.getObjectId(), new GetCallback<Chat>() {
            @Override
            public void done(Chat chat, ParseException e) {
                onChatFetched(chat, e);
            }


            public void onChatFetched(Chat chat, ParseException e) {
                if (e == null) {
                    notifyFragmentsFavorited(chat);
                }
            }
        });
    }

    @Override
    public void onChatUnfavorited(Chat chat) {
        // Same refetch-then-broadcast path as onChatFavorited, ending in
        // notifyFragmentsUnfavorited.
        Chat.fetchById(chat.getObjectId(), new GetCallback<Chat>() {
            @Override
            public void done(Chat chat, ParseException e) {
                onChatFetched(chat, e);
            }


            public void onChatFetched(Chat chat, ParseException e) {
                if (e == null) {
                    notifyFragmentsUnfavorited(chat);
                }
            }
        });
    }

    @Override
    public void onChatChanged(Chat chat) {
        // Same refetch-then-broadcast path, ending in notifyFragmentsChanged.
        Chat.fetchById(chat.getObjectId(), new GetCallback<Chat>() {
            @Override
            public void done(Chat chat, ParseException e) {
                onChatFetched(chat, e);
            }


            public void onChatFetched(Chat chat, ParseException e) {
                if (e == null) {
                    notifyFragmentsChanged(chat);
                }
            }

        });
    }

    /**
     * A newly favorited chat reaches every tab through onChatUpdated rather than through a
     * dedicated favorite method.
     */
    private void notifyFragmentsFavorited(Chat chat) {
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).onChatUpdated(chat);
            }
        }
    }

    /**
     * Unfavoriting is delivered through onChatUnfavorited to every tab; the favorites tab removes
     * the chat there.
     */
    private void notifyFragmentsUnfavorited(Chat chat) {
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).onChatUnfavorited(chat);
            }
        }
    }

    /**
     * Sends the refetched chat to every tab fragment through onChatChanged.
     */
    private void notifyFragmentsChanged(Chat chat) {
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof ChatsListFragment) {
                ((ChatsListFragment) fragment).onChatChanged(chat);
            }
        }
    }

}
