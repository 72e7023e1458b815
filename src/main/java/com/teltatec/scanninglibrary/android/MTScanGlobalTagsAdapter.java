/*
 * Shows the global tag list as chips in a RecyclerView and keeps two lists in step: tagList holds
 * every known tag, and shownTagList is the filtered, case-insensitively sorted list that drives
 * the rows. A tap outside select mode moves a tag onto the current document through tagsHelper and
 * out of both lists. In select mode, taps collect tags into selectedTagList. Deletion runs a
 * background thread behind a blocking progress dialog, then writes tagList to the private "Tags"
 * file, clears the selection and signals the caller's handler.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.DeleteTagsThread;
import unnamed.DocumentStorage;
import unnamed.ErrorLogger;
import unnamed.TagsHelper;

public class MTScanGlobalTagsAdapter extends RecyclerView.Adapter<MTScanGlobalTagsAdapter.TagViewHolder> {

    public Activity context;

    /**
     * Every known tag, in insertion order; the constructor replaces this with the caller's list
     * itself, so changes here also reach the caller's list.
     */
    public ArrayList<String> tagList = new ArrayList<>();

    /**
     * When true, taps toggle selection instead of assigning the tag; removeSelectionState resets
     * it.
     */
    public boolean isLongPressState = false;

    public ArrayList<String> selectedTagList = new ArrayList<String>();

    /**
     * The rows actually shown; getItemCount and the positions in onBindViewHolder index into this
     * list.
     */
    public ArrayList<String> shownTagList = new ArrayList<String>();

    public TagsHelper tagsHelper;


    @Override
    public int getItemCount() {
        return shownTagList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift whenever shownTagList is filtered or edited.
        return position;
    }

    public boolean isListEmpty(){
        return shownTagList.isEmpty();
    }


    public MTScanGlobalTagsAdapter(Activity context,ArrayList<String> tags, TagsHelper tagsHelper) {
        this.context = context;
        this.tagList = tags;
        this.tagsHelper = tagsHelper;
        shownTagList.addAll(tagList);
        // List.remove drops only the first empty string, and CASE_INSENSITIVE_ORDER puts "apple"
        // before "Banana".
        shownTagList.remove("");
        Collections.sort(shownTagList,String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Wraps each file as a document and keeps only those whose verify() passes; a null array,
     * which File.listFiles returns when a directory can't be read, gives an empty list.
     */
    private ArrayList<MTScanDocument> getDocumentFromFileArray(File[] array){
        ArrayList<MTScanDocument> documents = new ArrayList<MTScanDocument>();
        if(array != null && array.length > 0){
            for (File fileTemp : array) {
                MTScanDocument mtScanDocument = new MTScanDocument(fileTemp, false);
                if(mtScanDocument.verify()){
                    documents.add(mtScanDocument);
                }
            }
        }
        return documents;
    }

    /**
     * Collects verified documents from the scan directory first, then from the temp directory.
     */
    public final ArrayList<MTScanDocument> getDocumentList(){
        File[] scanDocsList = DocumentStorage.getInstance().getScanDirectory().listFiles();
        File[] tempDocsList = DocumentStorage.getInstance().getTempDirectory().listFiles();
        ArrayList<MTScanDocument> documents = getDocumentFromFileArray(scanDocsList);
        documents.addAll(getDocumentFromFileArray(tempDocsList));
        return documents;
    }

    // Delete tag from tag list
    private void launchTagDeleteProcess(final ArrayList<String> selectedTagList, final Handler handler){
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Deleting tags please wait...");
        // The Handler is built on the calling thread's looper, so when called on the main thread a
        // message from the delete thread is handled only after this method returns and the dialog
        // has been shown.
        final Handler mHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {   // This one will handle the message
                mProgressDialog.dismiss();
                // MODE_PRIVATE replaces the previous file, so the whole tagList is written anew; a
                // failure is only logged, and the caller is still signalled.
                try(FileOutputStream fos = context.openFileOutput("Tags", Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos)){
                    os.writeObject(tagList);
                }catch(Exception e){
                    ErrorLogger.logException(e);
                }

                removeSelectionState();
                // Signals completion with what = 0, after the selection has been cleared.
                handler.sendEmptyMessage(0);
                return false;
            }
        });
        new DeleteTagsThread(this,selectedTagList,mHandler).start();
        mProgressDialog.show();
    }

    public void deleteSelectedTagsFromList(final ArrayList<String> selectedTagList, final Handler handler){
        launchTagDeleteProcess(selectedTagList,handler);
    }


    /**
     * Puts a tag back into the shown list, and into tagList if it is absent, but only when it is
     * not already shown; only shownTagList is re-sorted.
     */
    public void checkIfDeletedTagInGlobal(String tagText){
        if(!shownTagList.contains(tagText)){
            shownTagList.add(tagText);

            if(!tagList.contains(tagText)){
                tagList.add(tagText);
            }

            Collections.sort(shownTagList,String.CASE_INSENSITIVE_ORDER);
            notifyDataSetChanged();
        }
    }

    public void removeSelectionState(){
        selectedTagList.clear();
        isLongPressState = false;
        notifyDataSetChanged();
    }

    /**
     * Acts only on tags present in tagList; List.remove drops just the first matching entry in
     * each list.
     */
    public void removeTagFromList(String tagText){
        if(tagList.contains(tagText)){
            tagList.remove(tagText);

            if(shownTagList.contains(tagText)){
                shownTagList.remove(tagText);
            }

            Collections.sort(shownTagList,String.CASE_INSENSITIVE_ORDER);
            notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive prefix match over tagList: "in" keeps "Invoice" and "inbox" but not "Main".
     * A null or empty query shows all of tagList. The new list keeps tagList's order and is not
     * sorted.
     */
    public void showAutoCompleteResults(String query) {
        ArrayList<String> tempList = new ArrayList<String>();
        if(query != null && !query.isEmpty()) {
            for (String value : tagList) {
                if (value.toLowerCase().startsWith(query.toLowerCase())) {
                    tempList.add(value);
                }
            }
        }else{
            tempList.addAll(tagList);
        }
        shownTagList = tempList;
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(final TagViewHolder holder, int position) {

        // Rows are recycled, so focus, text, delete icon and selection are reset on every bind.
        // Selection is restored from selectedTagList.
        holder.tagEditText.setFocusable(false);
        holder.tagEditText.setCursorVisible(false);
        holder.tagEditText.setText("");
        holder.tagEditText.setText(shownTagList.get(position));
        holder.deleteIcon.setVisibility(View.GONE);
        // Selection follows the tag text rather than the position, so it survives scrolling and
        // filtering.
        holder.container.setSelected(selectedTagList.contains(shownTagList.get(position)));


        holder.tagEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Outside select mode, the tag is added to the document and saved only if it is
                // missing, then removed from both global lists so it no longer shows as a choice.
                if(!isLongPressState){
                    if(!tagsHelper.document.getDocumentTags().contains(holder.tagEditText.getText().toString())){
                        tagsHelper.document.addNewTag(holder.tagEditText.getText().toString());
                        tagsHelper.saveTags(tagsHelper.document.getDocumentTags());
                    }

                    shownTagList.remove(holder.tagEditText.getText().toString());
                    tagList.remove(holder.tagEditText.getText().toString());

                    notifyDataSetChanged();
                }else{
                    // Click is select mode
                    if(holder.container.isSelected()){
                        holder.container.setSelected(false);
                        selectedTagList.remove(holder.tagEditText.getText().toString());
                        selectedTagList.isEmpty();
                    }else{
                        holder.container.setSelected(true);
                        selectedTagList.add(holder.tagEditText.getText().toString());
                    }
                }

            }
        });



    }

    @Override
    public MTScanGlobalTagsAdapter.TagViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The layout root must be a LinearLayout for this cast; attachToRoot is false because
        // RecyclerView attaches rows itself.
        LinearLayout parentContainer = (LinearLayout) context.getLayoutInflater().inflate(R.layout.mtscan_chip_layout, parent, false);

        return new TagViewHolder(parentContainer,parent);
    }


    /**
     * Holds one chip row: the container, whose selected state marks selection; the tag text field;
     * and a delete icon, which onBindViewHolder always hides.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public EditText tagEditText;
        public ImageView deleteIcon;
        public ViewGroup parentView;


        public TagViewHolder (View row, ViewGroup parentView) {
            super(row);
            container = (LinearLayout) row.findViewById(R.id.tag_layout_container);
            tagEditText = (EditText) row.findViewById(R.id.tag_edit_text);
            deleteIcon = (ImageView) row.findViewById(R.id.tag_delete_icon);
            this.parentView = parentView;
        }
    }


}
