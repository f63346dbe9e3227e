/*
 * Applies a server selection once any running VPN service has stopped, then either reconnects or
 * leaves the screen. While the service still runs, it reposts itself on the activity's handler
 * every 100 ms. It stops waiting 5 s after startTime.
 */
package app.vpn;

import android.os.SystemClock;

import com.soltanex.MainActivity;
import com.soltanex.MyVpnService;

public final class ApplySelectionRunnable implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final boolean reconnect;
    public final long startTime;

    public ApplySelectionRunnable(long j, MainActivity mainActivity, long j2, boolean z) {
        this.generation = j;
        this.activity = mainActivity;
        this.startTime = j2;
        this.reconnect = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A newer selection bumps the shared generation, so a stale run skips connecting and only
        // restores the screen.
        if (this.generation != MainActivity.selectionGeneration) {
            VpnLogger.INSTANCE.log("NEON_APPLY_SELECTION: superseded generation=" + this.generation);
            if (this.activity.keepForeground) {
                this.activity.showMainScreen();
                return;
            }
            this.activity.moveTaskToBack(true);
            return;
        }
        boolean running = false;
        try {
            running = MyVpnService.isRunning;
        } catch (Throwable e) {
        }
        // wait up to 5 s for the running service to stop
        if (running && SystemClock.uptimeMillis() - this.startTime < 5000L) {
            this.activity.handler.postDelayed(this, 100L);
            return;
        }
        // Connects only if a reconnect was asked for, nothing is running and no connect is under
        // way. This keeps a late run from starting a second connect.
        if (this.reconnect && !MyVpnService.isRunning && !this.activity.connecting) {
            VpnLogger.INSTANCE.log("NEON_APPLY_SELECTION: teardown complete -> one connect");
            this.activity.connect();
            this.activity.handler.postDelayed(new ActionRunnable(this.activity, 1), 500L);
            return;
        }
        // keepForeground decides whether the main screen is shown or the task goes to the
        // background.
        if (this.activity.keepForeground) {
            this.activity.showMainScreen();
        } else {
            this.activity.moveTaskToBack(true);
        }
    }
}
