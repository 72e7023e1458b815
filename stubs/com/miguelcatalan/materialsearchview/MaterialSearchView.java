package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Stand-in for the MaterialSearchView library, which no package registry serves: a search field
 * that layouts can inflate, with only the members that MTScanSearchViewHandler calls. It is hidden
 * until showSearch(), and each change of its text reaches the query listener.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String query);
    }

    // The caller listens to no open or close events.
    public interface SearchViewListener {
    }

    private final EditText searchText;
    private OnQueryTextListener queryTextListener;
    private boolean searchOpen;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        addView(searchText);
        setVisibility(GONE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(text.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void showSearch() {
        searchOpen = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
    }

    // Clears the query, which reaches the listener, and hides the field.
    public void closeSearch() {
        searchText.setText("");
        searchOpen = false;
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    // Submitting is the same as typing here: the listener gets the text either way.
    public void setQuery(CharSequence query, boolean submit) {
        searchText.setText(query);
    }
}
