/*
 * Lists each subfolder of the app's documents folder as a document, sorted with the name
 * comparator, in a ListView built in code. A tap starts the document screen with that folder's
 * path in the "document_path" extra. The search view handler is given this activity after the
 * content view is set, and each query reaches handleQueryTextChanged, which filters the adapter by
 * each document's toString text. Back first closes an open search and only then leaves the screen.
 */
package com.teltatec.scanninglibrary.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.SearchQueryHandler;

/**
 * The app's start: the documents in the folder "documents" of the app's files, by name, with a
 * search bar in the action bar that filters them.
 */
public class MTScanMainActivity extends AppCompatActivity implements SearchQueryHandler {

    public ArrayAdapter<MTScanDocument> adapter;
    public MTScanSearchViewHandler searchViewHandler = new MTScanSearchViewHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<MTScanDocument> documents = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, which leaves the list
        // empty; plain files inside it are skipped.
        File[] folders = new File(getFilesDir(), "documents").listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    documents.add(new MTScanDocument(folder));
                }
            }
        }
        Collections.sort(documents, ScannerFormatUtils.documentNameComparator());

        // The adapter holds this list, so its filter works on these documents and shows each one
        // by MTScanDocument.toString, the document's name.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, documents);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MTScanMainActivity.this, MTScanDocumentActivity.class);
                // getItem counts positions among the filtered items, so a tap during a search
                // opens the document that was shown at that row.
                intent.putExtra("document_path", adapter.getItem(position).getDocumentFile().getPath());
                startActivity(intent);
            }
        });
        setContentView(listView);

        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that has one.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        searchViewHandler.setupSearchView(this);
    }

    @Override
    public boolean handleQueryTextChanged(String query) {
        // ArrayAdapter filters off the main thread and publishes later, so the list count has not
        // changed yet when this returns.
        adapter.getFilter().filter(query);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (searchViewHandler.isSearchOpen()) {
            searchViewHandler.clearSearch();
        } else {
            super.onBackPressed();
        }
    }
}
