package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Messages the handler, with the request code as arg1, when the location settings check succeeds.
 */
public class SettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

    private final int requestCode;
    private final Handler handler;

    // The activity that the listener is bound to is the caller's; only the handler is messaged.
    public SettingsSuccessListener(int requestCode, Activity activity, Handler handler) {
        this.requestCode = requestCode;
        this.handler = handler;
    }

    @Override
    public void onSuccess(LocationSettingsResponse response) {
        Message message = Message.obtain();
        message.arg1 = requestCode;
        handler.sendMessage(message);
    }
}
