/*
 * Sends an empty message with what 0 to the given handler when the task fails; the exception
 * itself is not passed on.
 */
package unnamed;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Messages the handler when the location settings check fails.
 */
public class FailureListener implements OnFailureListener {

    private final Handler handler;

    public FailureListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        handler.sendEmptyMessage(0);
    }
}
