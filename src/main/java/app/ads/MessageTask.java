/*
 * A Runnable that shows its message as a short Toast over the given activity, so it can be posted
 * to run later.
 */
package app.ads;

import android.app.Activity;
import android.widget.Toast;

class MessageTask implements Runnable {
    private final Activity activity;
    private final String message;

    MessageTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
