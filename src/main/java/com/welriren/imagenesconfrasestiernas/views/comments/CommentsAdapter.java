package com.welriren.imagenesconfrasestiernas.views.comments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Comment;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Proporciona las vistas para el recycler view de comentarios.
 *
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    // Variables para dar soporte al scroll infinito.
    private LinearPaginator scrollHelper;

    // Interfaz de eventos del comentario.
    public interface CommentActionListener {
        void onProfilePhotoClick(AppUser user);
        void onDisplayNameClick(AppUser user);
    }

    // Contexto del adaptador.
    private BaseActivity activity;

    // Recycler view del adaptador.
    private RecyclerView recyclerView;

    // Colección de comentarios.
    private List<Comment> comments;

    // Listener de eventos.
    private CommentActionListener listener;

    /**
     * Crea una nueva instancia del adaptador.
     * @param activity Actividad a la cual pertenecerá el adaptador.
     * @param recyclerView Recycler view con que se inicializará el adaptador.
     */
    public CommentsAdapter(BaseActivity activity, RecyclerView recyclerView) {
        super();

        // Inicializa la colección de comentarios.
        comments = new ArrayList<>();

        // Inicializa los argumentos.
        this.activity = activity;
        this.recyclerView = recyclerView;

        // Scroll infinito.
        scrollHelper = new LinearPaginator(this.recyclerView);
    }

    /**
     * Asigna el listener a usar para la página.
     * @param listener Instancia del listener a usar.
     */
    public void setOnLoadMoreListener(LinearPaginator.OnLoadMoreListener listener) {
        scrollHelper.setOnLoadMoreListener(listener);
    }

    /**
     * Establece el listener para las acciones del comentario.
     * @param listener Instancia del listener.
     */
    public void setCommentActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Regresa el objeto de paginación.
     * @return Instancia del paginador.
     */
    public LinearPaginator getScrollHelper() {
        return scrollHelper;
    }

    /**
     * Carga una colección de comentarios.
     * @param comments
     */
    public void setComments(List<Comment> comments) {
        // Replaces the whole list, then resets the paginator; this is used for the first page and
        // after posting.
        this.comments.clear();
        this.comments.addAll(comments);
        this.notifyDataSetChanged();
        // The reset runs after the data change so later load-more calls start over from the
        // paginator's initial page.
        scrollHelper.reset();
    }

    /**
     * Agrega una colección de comentarios a la colección actual.
     * @param newComments
     */
    public void addComments(List<Comment> newComments) {
        // Appends at the end; with the activity's reverse layout, older pages appear higher on
        // screen.
        comments.addAll(newComments);
        this.notifyDataSetChanged();
        // The page advances only when a non-empty page is appended, since the activity skips empty
        // results.
        scrollHelper.nextPage();
    }

    @Override
    public CommentsAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_comments_list_item, parent, false);
        return new CommentsAdapter.CommentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CommentsAdapter.CommentViewHolder holder, int position) {
        // The photo is hidden until its thumbnail loads, so a recycled holder does not briefly
        // show the previous user's photo.
        holder.profilePhoto.setVisibility(View.INVISIBLE);

        // Mapea el cuerpo del comentario.
        holder.bodyText.setText(comments.get(position).getBody());

        // Mapea el usuario que realizó el comentario. The holder is tagged with its comment so a
        // late answer for a comment the holder no longer shows is dropped.
        final Comment comment = comments.get(position);
        holder.itemView.setTag(comment);
        comment.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {
            @Override
            public void done(final AppUser user, ParseException e) {
                // On a fetch error the name and click handlers keep whatever the recycled holder
                // last showed.
                if(e == null && holder.itemView.getTag() == comment) {
                    // Mapea la foto de perfil.
                    user.fetchProfilePhoto(new GetCallback<Photo>() {
                        @Override
                        public void done(Photo photo, ParseException e) {
                            // Muestra la foto de perfil si la recuperó correctamente.
                            if(e == null && holder.itemView.getTag() == comment) {
                                ImageLoader.loadImage(activity, photo.getThumbnailUrl(), holder.profilePhoto);
                                holder.profilePhoto.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    holder.profilePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener may be unset; clicks are then ignored.
                            if(listener != null) {
                                listener.onProfilePhotoClick(user);
                            }
                        }
                    });

                    // Mapea el nombre del usuario.
                    holder.displayName.setText(user.getDisplayName());
                    holder.displayName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(listener != null) {
                                listener.onDisplayNameClick(user);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Proporciona la referencia a las vistas de cada uno de los items.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        // Vistas del layout content_comments_list_item.xml
        private TextView bodyText;
        private CircleImageView profilePhoto;
        private TextView displayName;

        public CommentViewHolder(View itemView) {
            super(itemView);

            // Referencia de las vistas.
            bodyText = (TextView)itemView.findViewById(R.id.content_comments_list_item_body_text_view);
            profilePhoto = (CircleImageView)itemView.findViewById(R.id.content_comments_list_item_user_profile_photo_image_view);
            displayName = (TextView)itemView.findViewById(R.id.content_comments_list_item_user_display_name_text_view);
        }
    }
}
