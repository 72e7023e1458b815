package unnamed;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Messages the handler each time the timer runs it.
 */
public class LocationTimeoutTask extends TimerTask {

    private final Handler handler;

    // The timer that schedules this task stays with the caller.
    public LocationTimeoutTask(Handler handler, Timer timer) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(0);
    }
}
