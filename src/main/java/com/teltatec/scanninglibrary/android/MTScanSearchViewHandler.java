/*
 * Puts a search view into an activity's action bar and keeps the typed query in a static field so
 * it outlives each handler instance. setupSearchView must run first: it inflates the bar, wires
 * both listeners and points query changes at the activity. Until then clearSearch does nothing and
 * isSearchOpen returns false, because the view is still null.
 */
package com.teltatec.scanninglibrary.android;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import com.teltatec.jotnotscanner.android.R;
import unnamed.SearchQueryHandler;

public class MTScanSearchViewHandler {

    public SearchQueryHandler queryListener;
    public MaterialSearchView searchView;

    public MaterialSearchView.OnQueryTextListener queryTextListener = new MaterialSearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Stored before forwarding so a later setupSearchView can restore the text.
            lastQuery = query;
            return queryListener.handleQueryTextChanged(query);
        }

    };


    /**
     * Static, so every handler shares it and it survives new setups; only clearSearch empties it.
     */
    public static String lastQuery = "";

    public MaterialSearchView.SearchViewListener searchViewListener = new MaterialSearchView.SearchViewListener() {

    };

    public void setupSearchView(final MTScanMainActivity activity) {

        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {

            LayoutInflater layoutInflater = activity.getLayoutInflater();


            final View searchLayout = layoutInflater.inflate(R.layout.search_bar_layout, null);

            searchView = (MaterialSearchView) searchLayout.findViewById(R.id.document_search_view);

            // The activity itself receives query changes, so queryTextListener depends on this
            // assignment before any text is typed.
            queryListener = activity;

            searchView.setOnSearchViewListener(searchViewListener);

            searchView.setOnQueryTextListener(queryTextListener);

            searchView.setHint(activity.getString(R.string.search));

            actionBar.setCustomView(searchLayout);

            // the search view can only be shown once the custom view has been laid out
            searchLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    searchView.showSearch();

                    activity.invalidateOptionsMenu();
                    // Removing itself stops later layout passes from reopening the search and
                    // rebuilding the menu again.
                    searchLayout.removeOnLayoutChangeListener(this);

                }
            });

            // Restores the previous query; the second argument asks the view to submit it as well.
            searchView.setQuery(lastQuery, true);
        }

    }

    public void clearSearch() {

        if (searchView != null) {
            if (searchView.isSearchOpen()) {
                // The query is reset only when an open search is closed, so a closed view keeps
                // its last text for the next setup.
                lastQuery = "";
                searchView.closeSearch();
            }
        }

    }

    public boolean isSearchOpen() {

        return searchView != null && searchView.isSearchOpen();


    }

}
