/*
 * Lets the user pick one of their conversations that is not yet a favorite, and returns its id to
 * the caller. onCreate builds the RecyclerView with a ChooseChatAdapter, registers this activity
 * as both its load-more and its selection listener, then requests page 0. Each page result either
 * replaces the list (page 0) or is appended, and the adapter's paginator then supplies the next
 * page number. Tapping a row sets RESULT_OK with a "chatId" extra and finishes the activity.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.choose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public class ChooseChatActivity extends BaseActivity
        implements LinearPaginator.OnLoadMoreListener, ChooseChatAdapter.ChatSelectListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChooseChatAdapter adapter;
    private ProgressBar progressBar;
    private TextView welcomeText;

    public static void launch(BaseActivity parentActivity) {
        Intent intent = new Intent(parentActivity, ChooseChatActivity.class);
        // Request code 3001 is the one ChatsListTabsActivity.onActivityResult matches to favorite
        // the chosen chat.
        parentActivity.startActivityForResult(intent, 3001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_chat);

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


        recyclerView = (RecyclerView) findViewById(R.id.content_choose_chat_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        welcomeText = (TextView) findViewById(R.id.content_choose_chat_welcome_text_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter builds its own paginator on this same RecyclerView, and the two listeners
        // set next route scroll-triggered loads and row taps back to this activity.
        adapter = new ChooseChatAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(this);
        adapter.setListener(this);


        // Page 0 goes through replaceChats, which also resets the adapter's paginator.
        loadChats(0);
    }

    /**
     * Both outcomes hide the progress bar; on failure the rows already shown are left as they are
     * and only a message appears.
     */
    private void loadChats(final int page) {
        AppUser currentUser = AppUser.getCurrent();
        currentUser.findUnfavoritedConversations(page, new FindCallback<Chat>() {
            @Override
            public void done(List<Chat> chats, ParseException e) {
                if (e == null) {
                    if (page == 0) {
                        adapter.replaceChats(chats);
                    } else {
                        adapter.appendChats(chats);
                    }

                    progressBar.setVisibility(View.INVISIBLE);

                    // The count is of this page's result only, so an empty later page also reveals
                    // the welcome text, and nothing here hides it again.
                    if (chats.size() == 0) {
                        welcomeText.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    showSnackbar(null, R.string.chats_not_loaded, false);
                }
            }
        });
    }

    @Override
    public void onLoadMore() {
        // The page number comes from the paginator's state, which replaceChats resets and
        // appendChats advances after each loaded page.
        loadChats(adapter.getPaginator().getPage());
    }

    @Override
    public void onChatSelected(Chat chat) {
        Intent returnIntent = new Intent();
        // The "chatId" key is the one ChatsListTabsActivity reads for request code 3001.
        returnIntent.putExtra("chatId", chat.getObjectId());
        setResult(Activity.RESULT_OK, returnIntent);
        Application.getInstance().trackEvent("ChooseChat", "Selected");
        finish();
    }


}
