/*
 * Shows the comments of one post or feed post and lets a logged-in user add new ones. startForPost
 * and startForFeed put an id, a list index and a type code (101 or 102) into the intent. onCreate
 * reads these, fetches the matching object, and only after that fetch succeeds shows the comment
 * count, enables the body field and loads page 0 through reloadComments. Further pages come from
 * the paginator's load-more listener, which appends them to the adapter. Only one of post or
 * feedPost is set, chosen by type, and every later step branches on that same code.
 */
package com.welriren.imagenesconfrasestiernas.views.comments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Comment;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

/**
 * Muestra el listado de comentarios de una imagen.
 */
public class CommentsListActivity extends BaseActivity {
    // Views
    private CoordinatorLayout coordinatorLayout;
    private EditText bodyEditText;
    private RelativeLayout sendLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    // Variables para los comentarios.
    private LinearLayoutManager layoutManager;
    private CommentsAdapter adapter;

    /**
     * Datos del post.
     */
    private Post post;
    private FeedPost feedPost;
    // Tipo de post: 101 = post, 102 = feed post.
    private int type;
    private int postIndex;

    /**
     * Muestra comentarios de un post.
     * @param fromActivity Actividad desde la cual se muestra.
     * @param requestCode Código de la operación a realizar.
     * @param postId Identificador del post a mostrar.
     * @param index Indice del post en la lista.
     */
    public static void startForPost(BaseActivity fromActivity, int requestCode, String postId, int index) {
        // The caller's requestCode is passed through, and postIndex is sent back in the result
        // intent after a successful comment so the caller can find the entry again.
        Intent i = new Intent(fromActivity, CommentsListActivity.class);
        i.putExtra("postId", postId);
        i.putExtra("postIndex", index);
        i.putExtra("type", 101);
        fromActivity.startActivityForResult(i, requestCode);
    }

    /**
     * Muestra comentarios de un feed post.
     * @param fromActivity Actividad desde la cual se muestra.
     * @param requestCode Código de la operación a realizar.
     * @param postFeedId Identificador del post.
     * @param index Indice del post en la lista.
     */
    public static void startForFeed(BaseActivity fromActivity, int requestCode, String postFeedId, int index) {
        Intent i = new Intent(fromActivity, CommentsListActivity.class);
        i.putExtra("postFeedId", postFeedId);
        i.putExtra("postIndex", index);
        i.putExtra("type", 102);
        fromActivity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_list);

        // Configuración del toolbar.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsListActivity.this.onBackPressed();
            }
        });

        // Elementos del layout.
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
        bodyEditText = (EditText)findViewById(R.id.content_comments_list_body_edit_text);
        sendLayout = (RelativeLayout)findViewById(R.id.content_comment_send_relative_layout);
        recyclerView = (RecyclerView)findViewById(R.id.content_message_comments_recycler_view);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // Configuración del recycler view.
        layoutManager = new LinearLayoutManager(this);
        // With a reversed layout, item 0 of the adapter is drawn at the bottom, so
        // smoothScrollToPosition(0) in reloadComments brings the first item of page 0 into view.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter builds its paginator around this same recyclerView; the load-more listener
        // is attached further down through setOnLoadMoreListener.
        adapter = new CommentsAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Acciones de la UI.
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time; postComment does the login check, the empty-text
                // check and the clearing of the field.
                postComment(bodyEditText.getText().toString());
            }
        });

        // Se recuperan argumentos del intent.
        Intent intent = getIntent();
        String postId = intent.getExtras().getString("postId");
        String postFeedId = intent.getExtras().getString("postFeedId");
        // When no index extra is present, -1 is stored and later returned unchanged in the result
        // intent.
        postIndex = intent.getExtras().getInt("postIndex", -1);

        if(intent.getExtras() != null) {
            // If the intent has no type extra, getInt returns 0, which matches neither 101 nor
            // 102, so nothing is fetched and the progress bar stays visible.
            type = intent.getExtras().getInt("type");
        }

        // Se trae el post.
        if(type == 101) {
            // post must be assigned before reloadComments runs, because reloadComments and the
            // load-more listener call methods on it; on error nothing changes and the progress bar
            // stays visible.
            Post.fetchById(postId, new GetCallback<Post>() {
                @Override
                public void done(Post _post, ParseException e) {
                    if (e == null) {
                        progressBar.setVisibility(View.GONE);

                        // For a logged-in user the body field is made editable only once the post
                        // has arrived.
                        if(AppUser.isLoggedIn()) {
                            makeBodyFocusable();
                        }

                        post = _post;
                        bindPost(_post);
                        reloadComments();
                    }
                }
            });
        }
        else
        if(type == 102) {
            FeedPost.fetchById(postFeedId, new GetCallback<FeedPost>() {
                @Override
                public void done(FeedPost _feedPost, ParseException e) {
                    if(e == null) {
                        progressBar.setVisibility(View.GONE);

                        if(AppUser.isLoggedIn()) {
                            makeBodyFocusable();
                        }

                        feedPost = _feedPost;
                        bindFeedPost(feedPost);
                        reloadComments();
                    }
                    else {
                        // A failed feed post fetch is only logged; the screen keeps its progress
                        // bar and no comments are loaded.
                        Application.logDebug(e.getMessage());
                    }
                }
            });
        }

        // Se configura el campo del cuerpo.
        if(!AppUser.isLoggedIn()) {
            // The login check happens once, at creation; postComment checks again at send time, so
            // the send button also leads to login for a logged-out user.
            bodyEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogin();
                }
            });
        }

        // Acciones sobre el adapter.
        adapter.setOnLoadMoreListener(loadMoreListener);
        // Both actions open the same profile screen for the comment's author.
        adapter.setCommentActionListener(new CommentsAdapter.CommentActionListener() {
            @Override
            public void onProfilePhotoClick(AppUser user) {
                ProfileActivity.startWithUser(getActivity(), user);
            }

            @Override
            public void onDisplayNameClick(AppUser user) {
                ProfileActivity.startWithUser(getActivity(), user);
            }
        });
    }

    /**
     * Muestra en el toolbar el número de comentarios del post.
     */
    private void bindPost(Post post) {
        showCommentsCount(post.getCommentsCount());
    }

    private void bindFeedPost(FeedPost feedPost) {
        showCommentsCount(feedPost.getCommentsCount());
    }

    private void showCommentsCount(int count) {
        // getQuantityString picks the plural form from the first count and fills the placeholder
        // with the second, so a count of 1 uses the singular form and 5 uses the plural form
        // showing "5".
        getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.comments_count, count, count));
    }

    /**
     * Habilita la edición del cuerpo.
     */
    private void makeBodyFocusable() {
        // All three flags are set together so that the field takes focus from both key and touch
        // input.
        bodyEditText.setFocusable(true);
        bodyEditText.setClickable(true);
        bodyEditText.setFocusableInTouchMode(true);
    }

    /**
     * Envía un comentario al servidor.
     * @param body
     */
    private void postComment(final String body) {
        // Valida que el usuario esté logueado.
        if(!AppUser.isLoggedIn()) {
            // Logged-out users reach this branch through the send button; the typed text is left
            // in the field.
            showLogin();
        } else {
            // Valida que el cuerpo tenga el tamaño adecuado.
            if (body.trim().length() < 1) return;

            // Limpia el campo del cuerpo.
            bodyEditText.setText("");

            // Publica el comentario al servidor.
            if(type == 101) {
                // post stays null until the fetch in onCreate succeeds; until then no comment is
                // saved.
                if(post != null) {
                    Comment comment = new Comment();
                    // The saved body is trimmed, while the failure path restores the untrimmed
                    // original text.
                    comment.initPostComment(post, AppUser.getCurrent(), body.trim());
                    comment.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Intent intentResult = new Intent();
                                intentResult.putExtra("postIndex", postIndex);
                                // The result is set on every successful save and overwritten with
                                // the same index each time; for example, an entry opened with
                                // index 3 reports postIndex 3 when this activity finishes.
                                setResult(RESULT_OK, intentResult);
                                // Reloading replaces the whole list with page 0, so the new
                                // comment appears without appending it by hand.
                                reloadComments();
                            } else {
                                // The typed comment goes back into the field.
                                bodyEditText.setText(body);
                                showSnackbar(coordinatorLayout, R.string.message_not_sent, false);
                            }
                        }
                    });
                }
            }
            else if(type == 102){
                Comment comment = new Comment();
                comment.initFeedPostComment(feedPost, AppUser.getCurrent(), body.trim());
                comment.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Intent intentResult = new Intent();
                            intentResult.putExtra("postIndex", postIndex);
                            setResult(RESULT_OK, intentResult);
                            reloadComments();
                        } else {
                            // The original text goes back into the field so the user can resend it
                            // after the snackbar.
                            bodyEditText.setText(body);
                            showSnackbar(coordinatorLayout, R.string.message_not_sent, false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Recupra PRIMERA lista de comentarios del post.
     */
    private void reloadComments() {
        // Page 0 is always requested; setComments replaces the list and resets the paginator, so
        // infinite scroll starts over after every reload.
        if(type == 101) {
            post.fetchComments(0, new FindCallback<Comment>() {
                @Override
                public void done(List<Comment> comments, ParseException e) {
                    if (e == null) {
                        adapter.setComments(comments);
                        // Scrolls to item 0, which the reversed layout draws at the bottom.
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }
        else
        if(type == 102) {
            feedPost.getCommentsPage(0, new FindCallback<Comment>() {
                @Override
                public void done(List<Comment> comments, ParseException e) {
                    if (e == null) {
                        adapter.setComments(comments);
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Listener para el scroll infinito.
     */
    private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Recupera comentarios.
            if(type == 101) {
                // The page number comes from the paginator. addComments advances it with nextPage
                // only after appending, so an empty or failed result leaves the page unchanged and
                // the next load-more asks for the same page again.
                post.fetchComments(adapter.getScrollHelper().getPage(), new FindCallback<Comment>() {
                    @Override
                    public void done(List<Comment> comments, ParseException e) {
                        if (e == null) {
                            // An empty page means no more comments, so nothing is appended and the
                            // page counter does not advance.
                            if (comments.size() > 0) {
                                adapter.addComments(comments);
                            }
                        }
                    }
                });
            }
            else
            if(type == 102) {
                // Same paging as the post branch, but through getCommentsPage on the feed post.
                feedPost.getCommentsPage(adapter.getScrollHelper().getPage(), new FindCallback<Comment>() {
                    @Override
                    public void done(List<Comment> comments, ParseException e) {
                        if(e == null) {
                            if(comments.size() > 0) {
                                adapter.addComments(comments);
                            }
                        }
                    }
                });
            }
        }
    };
}
