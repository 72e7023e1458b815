/*
 * Shows modal alert dialogs for scanner errors and for failed cloud uploads, and drives retries of
 * those uploads. Plain errors look up a text in the messages map, which the constructor fills once
 * from string resources, and show a dialog with a single button. Upload failures read the public
 * fields errorType, documents, documentsByErrorType, file and destination, so callers must set
 * them before calling showUploadErrorDialog. Depending on the error type, that dialog offers
 * retry, overwrite or settings buttons. Retries go through transferDocument, transferDocuments or
 * transferFile to a new MTScanTransferHandler, whose success and failure Handlers reopen the
 * dialog until the document list is drained or the user cancels.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.teltatec.jotnotscanner.android.R;

public class ScannerErrorHandler {

    /**
     * Maps each error code to its display text. It is built in the constructor, so the codes it
     * never receives (NO_CLOUD_APP and CUSTOM) map to null.
     */
    public HashMap<Errors, String> messages = new HashMap<Errors, String>();
    /**
     * Must be an Activity: every dialog path casts it to Activity to check isFinishing, and the
     * transfer methods pass it on as one.
     */
    public Context ctx;
    /**
     * Upload failure kind. showUploadErrorDialog compares it with equals, so it must be non-null
     * first; it also keys documentsByErrorType.
     */
    public String errorType;
    /**
     * Failed documents grouped by errorType. The retry callbacks drop a key once its list is
     * emptied, and the retry-all button sends the whole list for the current type.
     */
    public HashMap<String, List<MTScanDocument>> documentsByErrorType;
    /**
     * Documents still failing for the current errorType. The dialog always works on the entry at
     * index 0, so the list must not be empty when a document error is shown.
     */
    public List<MTScanDocument> documents;
    /**
     * File retried by the non-document branch of showUploadErrorDialog.
     */
    public File file;
    /**
     * Upload target handed unchanged to every MTScanTransferHandler call.
     */
    public String destination;


    // No error code currently triggers any extra action.
    public final void handleErrorClick(Errors errorCode) {
    }

    /**
     * Builds a non-cancelable dialog with one positive button, so the user can leave only through
     * that button. The button first notifies dismissHandler with an empty message 0, when one is
     * given, and then dismisses.
     */
    public final void showDialog(final Errors errorCode, String message, final Handler dismissHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setCancelable(false);
        builder.setMessage(message);

        String button_text = ctx.getString(R.string.dismiss);
        // Three codes get an OK label instead of dismiss. The switch has no default, so every
        // other code keeps the dismiss text.
        switch (errorCode) {
            case PERMISSION_DENIED_ACQUIRING_IMAGE:
            case SHARING_UNSELECTED_PAGES:
            case DELETING_UNSELECTED_PAGES:
                button_text = ctx.getString(R.string.ok);
        }

        builder.setPositiveButton(button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dismissHandler != null) {
                    // Lets the caller resume its own flow once the user acknowledges the error;
                    // the message's what value is always 0.
                    dismissHandler.sendEmptyMessage(0);
                }

                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        // Skips showing when the activity is finishing, since a dialog needs a live window; in
        // that case dismissHandler is never notified.
        if (!((Activity) ctx).isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Uses the mapped text for errorCode; codes missing from messages pass a null message.
     */
    public void showErrorDialog(Errors errorCode, Handler dismissHandler) {
        showDialog(errorCode, messages.get(errorCode), dismissHandler);
    }

    /**
     * Same as showErrorDialog, but with no dismiss callback.
     */
    public void showError(Errors errorCode) {
        showDialog(errorCode, messages.get(errorCode), null);
    }

    /**
     * isDocumentError picks between retrying entries of the documents list and retrying the single
     * file field.
     */
    public final void showUploadErrorDialog(final boolean isDocumentError) {
        String error_message = "";

        // Only five type values get a text here. The quota types and any unknown value leave
        // error_message empty, though they still get their buttons below.
        if (errorType.equals("connection")) {
            error_message = ctx.getString(R.string.document_upload_failed_connection);
        } else if (errorType.equals("authentication")) {
            error_message = ctx.getString(R.string.document_error_authentication);
        } else if (errorType.equals("file_upload") || errorType.equals("general")) {
            error_message = ctx.getString(R.string.document_error_file_upload);
        } else if (errorType.equals("missing_folder")) {
            error_message = ctx.getString(R.string.document_error_folder);
        } else if (errorType.equals("file_conflict")) {
            error_message = ctx.getString(R.string.document_upload_conflict_error);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setMessage(error_message);

        builder.setCancelable(false);

        if (isDocumentError) {
            // Captured once at build time, so every button in this dialog acts on the first
            // failing document even if the list changes before a click. get(0) throws if documents
            // is empty.
            MTScanDocument document = documents.get(0);
            // Default cancel in the negative slot. The retry and conflict cases below replace it,
            // because a builder keeps only the last listener per slot, and they move cancel to the
            // neutral button.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            switch (errorType) {
                case "file_upload":
                case "general":
                case "connection":
                case "monthly_quota_reached":
                case "storage_quota_reached":
                    builder.setPositiveButton(R.string.retry_document, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            // On success the retried document leaves the field list; if others
                            // remain, the map is refreshed and the dialog reopens on the new first
                            // entry. Example: with three failed documents, one successful retry
                            // leaves two and shows the dialog again. After the third success the
                            // errorType key is removed and no dialog follows.
                            Handler success_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    documents.remove(document);
                                    // An emptied list drops its map key, so no empty group stays
                                    // registered for this errorType.
                                    if (documents.size() <= 0) {
                                        documentsByErrorType.remove(errorType);
                                    } else {
                                        documentsByErrorType.put(errorType, documents);
                                        showUploadErrorDialog(true);
                                    }
                                    return false;
                                }
                            });

                            // On failure the list is untouched, so the reopened dialog offers the
                            // same document again.
                            Handler failure_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    showUploadErrorDialog(true);
                                    return false;
                                }
                            });
                            // isOverwrite is false here; only the conflict case sends true.
                            transferDocument(document, success_handler, failure_handler, false);
                        }
                    });
                    // Retry-all sends every document of this errorType in one transfer call.
                    builder.setNegativeButton(R.string.retry_all_documents, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // These callbacks run against the documents field, not the local list
                            // declared below. Each success message removes only the captured first
                            // document.
                            Handler success_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    documents.remove(document);
                                    if (documents.size() <= 0) {
                                        documentsByErrorType.remove(errorType);
                                    } else {
                                        documentsByErrorType.put(errorType, documents);
                                        showUploadErrorDialog(true);
                                    }

                                    return false;
                                }
                            });
                            Handler failure_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    showUploadErrorDialog(true);
                                    return false;
                                }
                            });

                            // Reads the list registered in the map for this errorType; this local
                            // name shadows the field only from here on.
                            List<MTScanDocument> documents = documentsByErrorType.get(errorType);
                            transferDocuments(documents, success_handler, failure_handler, false);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;


                case "file_conflict":
                    // Overwrite path for a name conflict: retries the first document with
                    // isOverwrite true, with the same list bookkeeping as the retry button.
                    builder.setNegativeButton(R.string.upload_changes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            Handler success_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    documents.remove(document);
                                    if (documents.size() <= 0) {
                                        documentsByErrorType.remove(errorType);
                                    } else {
                                        documentsByErrorType.put(errorType, documents);
                                        showUploadErrorDialog(true);
                                    }
                                    return false;
                                }
                            });
                            Handler failure_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    showUploadErrorDialog(true);
                                    return false;
                                }
                            });

                            transferDocument(document, success_handler, failure_handler, true);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;


                // Authentication and folder errors are not retried. The positive button opens
                // CloudAccountActivity, and the negative slot keeps its cancel button.
                case "authentication":
                    builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ctx, CloudAccountActivity.class);
                            ctx.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    break;


                case "missing_folder":
                    builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ctx, CloudAccountActivity.class);
                            ctx.startActivity(intent);
                        }
                    });
                    break;
            }
        } else {

            // Snapshot of the field at build time. Retries use this File, while a failure rebuilds
            // the dialog and reads the field again.
            File file = this.file;
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            switch (errorType) {
                case "connection":
                case "general":
                case "file_upload":
                case "monthly_quota_reached":
                case "storage_quota_reached":
                    builder.setPositiveButton(R.string.retry_document, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // A single file has no list to update, so success only closes the
                            // dialog.
                            Handler success_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    return false;
                                }
                            });
                            // Failure rebuilds the same dialog, letting the user retry until
                            // success or cancel.
                            Handler failure_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    showUploadErrorDialog(false);
                                    return false;
                                }
                            });
                            transferFile(file, success_handler, failure_handler, false);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    break;


                case "file_conflict":
                    // Retries the file with isOverwrite true, replacing the default cancel in the
                    // negative slot.
                    builder.setNegativeButton(R.string.upload_changes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            Handler success_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    return false;
                                }
                            });
                            Handler failure_handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    dialog.dismiss();
                                    showUploadErrorDialog(false);
                                    return false;
                                }
                            });
                            transferFile(file, success_handler, failure_handler, true);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;


                // As in the document branch, the fix lies in account settings, so no transfer is
                // attempted.
                case "authentication":
                    builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(ctx, CloudAccountActivity.class);
                            ctx.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    break;


                case "missing_folder":
                    builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ctx, CloudAccountActivity.class);
                            ctx.startActivity(intent);
                        }
                    });
                    break;
            }
        }
        // Same finishing check as showDialog; show() both creates and displays the dialog.
        if (!((Activity)ctx).isFinishing()) {
            builder.show();
        }
    }


    /**
     * Wraps one document in a new one-element list, so single and bulk retries share the
     * transferDocuments path and its handler contract.
     */
    public final void transferDocument(MTScanDocument document, final Handler successHandler, final Handler failureHandler, boolean isOverwrite) {
        List<MTScanDocument> documents = new ArrayList<>();
        documents.add(document);

        transferDocuments(documents, successHandler, failureHandler, isOverwrite);
    }

    /**
     * Uses a new MTScanTransferHandler per call. The activity cast requires ctx to be an Activity,
     * and destination is read at call time.
     */
    public final void transferFile(File file, final Handler successHandler, final Handler failureHandler, boolean isOverwrite) {
        MTScanTransferHandler transferHandler = new MTScanTransferHandler();
        transferHandler.transferFile((Activity) ctx, file, destination, successHandler, failureHandler, isOverwrite);
    }

    /**
     * Passes the list, the destination field and both Handlers through. The callbacks built in
     * showUploadErrorDialog act only when the transfer messages one of these Handlers.
     */
    public final void transferDocuments(List<MTScanDocument> documents, final Handler successHandler, final Handler failureHandler, boolean isOverwrite) {
        MTScanTransferHandler transferHandler = new MTScanTransferHandler();
        transferHandler.transferDocuments((Activity) ctx, documents, destination, successHandler, failureHandler, isOverwrite);
    }


    /**
     * Resolves every message string once from the given context, so the texts come from that
     * context's resources at construction time. Both out-of-memory codes share one text.
     */
    public ScannerErrorHandler(Context context) {
        ctx = context;
        this.messages.put(Errors.BACKGROUND_MORPH, ctx.getString(R.string.background_morph_error));
        this.messages.put(Errors.NO_EMAIL_APP, ctx.getString(R.string.no_email_app));
        this.messages.put(Errors.NO_SHARING_APP, ctx.getString(R.string.no_share_app));
        this.messages.put(Errors.IMPORT_BATCH_FAILED, ctx.getString(R.string.import_backup_file_error));
        this.messages.put(Errors.EXPORT_BATCH_FAILED, ctx.getString(R.string.export_backup_file_error));
        this.messages.put(Errors.JOTNOT_FAX_UNAVAILABLE, ctx.getString(R.string.no_jotnot_fax));
        this.messages.put(Errors.NEWSLETTER_SUBSCRIPTION, ctx.getString(R.string.newsletter_subscription_error));
        this.messages.put(Errors.NEWSLETTER_ALREADY_SUBSCRIBED, ctx.getString(R.string.newsletter_already_subscribed));
        this.messages.put(Errors.IMAGE_IMPORT_FAILED, ctx.getString(R.string.image_import_failed));
        this.messages.put(Errors.NEWSLETTER_NO_CONNECTION, ctx.getString(R.string.newsletter_no_connection));
        this.messages.put(Errors.REPROCESS_PAGE, ctx.getString(R.string.reprocess_error));
        this.messages.put(Errors.PERMISSION_DENIED_ACQUIRING_IMAGE, ctx.getString(R.string.permission_denied_image_dialog));
        this.messages.put(Errors.UNSUPPORTED_IMPORT_TYPE, ctx.getString(R.string.unsupported_import_type));
        this.messages.put(Errors.SHARING_UNSELECTED_DOCUMENTS, ctx.getString(R.string.no_selected_document_share));
        this.messages.put(Errors.SHARING_UNSELECTED_PAGES, ctx.getString(R.string.no_selected_page_share));
        this.messages.put(Errors.DELETING_UNSELECTED_DOCUMENTS, ctx.getString(R.string.no_selected_document_delete));
        this.messages.put(Errors.DELETING_UNSELECTED_PAGES, ctx.getString(R.string.no_selected_page_delete));
        this.messages.put(Errors.CAMERA_OPEN_FAILED, ctx.getString(R.string.opening_camera_error));
        this.messages.put(Errors.CAMERA_OUT_OF_MEMORY, ctx.getString(R.string.out_of_memory_message));
        this.messages.put(Errors.PASSWORD_PROTECTED_PRINT, ctx.getString(R.string.print_password_protected));
        this.messages.put(Errors.IMPORT_INTENT_NO_ACTIVITY, ctx.getString(R.string.import_intent_no_activity));
        this.messages.put(Errors.CROP_OUT_OF_MEMORY, ctx.getString(R.string.out_of_memory_message));
        this.messages.put(Errors.LOCATION_ERROR, ctx.getString(R.string.location_timeout_message));
        this.messages.put(Errors.CLOUD_ACCOUNT_ALREADY_REGISTERED, ctx.getString(R.string.account_already_exist_error));
        this.messages.put(Errors.MOVING_CLOUD_FOLDER, ctx.getString(R.string.moving_folder_error));
        this.messages.put(Errors.ADDING_CLOUD_ACCOUNT_ERROR, ctx.getString(R.string.new_account_connection_error));
        this.messages.put(Errors.EVERNOTE_NOTEBOOK_SELECTION, ctx.getString(R.string.evernote_notebook_select_error));

    }

    /**
     * Codes accepted by showDialog, its wrappers and ErrorClickListener. NO_CLOUD_APP and CUSTOM
     * have no entry in messages.
     */
    public enum Errors {
        BACKGROUND_MORPH, NEWSLETTER_SUBSCRIPTION, IMPORT_BATCH_FAILED, EXPORT_BATCH_FAILED,
        NO_SHARING_APP, NO_EMAIL_APP, JOTNOT_FAX_UNAVAILABLE, NO_CLOUD_APP, NEWSLETTER_ALREADY_SUBSCRIBED, IMAGE_IMPORT_FAILED,
        NEWSLETTER_NO_CONNECTION, REPROCESS_PAGE, PERMISSION_DENIED_ACQUIRING_IMAGE,
        UNSUPPORTED_IMPORT_TYPE, SHARING_UNSELECTED_DOCUMENTS, DELETING_UNSELECTED_DOCUMENTS, SHARING_UNSELECTED_PAGES, DELETING_UNSELECTED_PAGES,
        CAMERA_OPEN_FAILED, CAMERA_OUT_OF_MEMORY, PASSWORD_PROTECTED_PRINT, IMPORT_INTENT_NO_ACTIVITY, CROP_OUT_OF_MEMORY, LOCATION_ERROR, CLOUD_ACCOUNT_ALREADY_REGISTERED, 
        CUSTOM, MOVING_CLOUD_FOLDER, ADDING_CLOUD_ACCOUNT_ERROR, EVERNOTE_NOTEBOOK_SELECTION
    }
}
