package com.teltatec.scanninglibrary.android.document_controls;

/**
 * One page of a document: its image file in the document's folder. The file name is the page's
 * id, so the id stays with the page when the pages are reordered.
 */
public class MTScanDocumentPage {

    public final String fileName;

    public MTScanDocumentPage(String fileName) {
        this.fileName = fileName;
    }

    public String getId() {
        return fileName;
    }
}
