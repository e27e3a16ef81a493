/*
 * Shows wallpaper categories in a vertical list and opens the wallpaper list of the one tapped.
 * The first page is fetched only after a language is settled, taken either from the logged-in user
 * or from all languages by device locale, so titles are localized from the first bind. Later pages
 * arrive through the paginator's load-more callback and are appended. Tapping a row starts
 * WallpapersListActivity with the category's object id and localized name.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.categories;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.WallpaperCategory;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.WallpapersListActivity;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

public class CategoriesFragment extends Fragment {

    // ----------
    // Vars
    // ----------

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CategoriesAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Asks for the page number the paginator currently holds; appendItems then calls nextPage on
     * it. A failed page query is dropped with no feedback.
     */
    private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            WallpaperCategory.getPage(adapter.getPaginator().getPage(),
                    new FindCallback<WallpaperCategory>() {
                @Override
                public void done(List<WallpaperCategory> list, ParseException e) {
                    if (e == null)
                        adapter.appendItems(list);
                }
            });
        }
    };

    // ----------------
    // LifeCycle
    // ----------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallpapers_list_categories, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_wallpapers_list_categories_recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CategoriesAdapter((BaseActivity) getActivity(), recyclerView);
        recyclerView.setAdapter(adapter);
        // Both branches set the language before calling loadPage(0). If the language request
        // fails, no page is loaded and the progress bar stays visible.
        if (AppUser.isLoggedIn()) {
            // fetchIfNeededInBackground downloads the user's language object only if its data
            // isn't already present, then calls back.
            AppUser.getCurrent().getLanguage().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        Language language = (Language) object;
                        adapter.setLanguage(language);
                        loadPage(0);
                    }
                }
            });
        } else {
            Language.findAll(new Language.LanguageCallback() {
                @Override
                public void done(List<Language> list, ParseException e) {
                    if (e == null) {
                        // Without a logged-in user, the language is picked by chooseForLocale from
                        // every stored language.
                        Language language = Language.chooseForLocale(list);
                        adapter.setLanguage(language);
                        loadPage(0);
                    }
                }
            });
        }
        adapter.setClickListener(new CategoriesAdapter.OnCategoryClickListener() {
            @Override
            public void onItemClick(WallpaperCategory item, String name) {
                // The category's objectId identifies it to the next screen, and name arrives
                // already localized by the adapter.
                WallpapersListActivity.start((BaseActivity) getActivity(),
                        item.getObjectId(), name);
            }
        });
        adapter.getPaginator().setOnLoadMoreListener(loadMoreListener);
        return v;
    }

    // ---------------
    // Methods
    // ---------------

    private void loadPage(int page) {
        // The progress bar is hidden as soon as the query answers, even when it failed; on success
        // setItems replaces the rows and resets the paginator.
        WallpaperCategory.getPage(page, new FindCallback<WallpaperCategory>() {
            @Override
            public void done(List<WallpaperCategory> list, ParseException e) {
                progressBar.setVisibility(View.INVISIBLE);
                if (e == null)
                    adapter.setItems(list);
            }
        });
    }

}
