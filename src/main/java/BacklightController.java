import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Static-only backlight control. When lightApi is 2, the Siemens Light API is used with an
 * auto-off timer. When platform is 1, Display.flashBacklight is used.
 */
public final class BacklightController {
    // Backlight timeout.
    public static int timeoutMinutes = 30;

    // Backlight ON/OFF switch.
    public static boolean enabled = false;
    public static boolean backlightOn = false;

    // Current light state.
    private static boolean lit = false;

    // Blink period in seconds.
    public static int flashPeriod = 95;

    // Whether blinking is active or not.
    public static boolean active = false;

    // Blinking timers.
    private static Timer blinkTimer = null;
    private static BlinkTask blinkTask = null;
    private static Timer offTimer = null;
    private static OffTask offTask = null;

    // Book the backlight.
    public static void restoreBacklight() {
        // Is backlight enabled?
        if (!enabled) {
            return;
        }

        // Bind the backlight.
        if (AppMain.lightApi == 2) {
            // Records whether the light was already on before it is switched on here.
            backlightOn = lit;
            if (!lit) {
                setLight(true);
            }
        }

        // Flash the backlight for the timeout period.
        else if (AppMain.platform == 1) {
            // flashBacklight takes milliseconds. timeoutMinutes 30 requests 30000 ms.
            AppMain.instance.display.flashBacklight(timeoutMinutes * 1000);
        }
    }

    // Release the backlight.
    public static void suspendBacklight() {
        // Is it enabled?
        if (!enabled) {
            return;
        }

        // Siemens light API.
        if (AppMain.lightApi == 2) {
            // Setting lit to true makes setLight(false) differ from the stored state, so
            // setLightOff is always called.
            lit = true;
            setLight(false);
        }

        // Stop flashing.
        else if (AppMain.platform == 1) {
            // A duration of 0 stops the flashing.
            AppMain.instance.display.flashBacklight(0);
        }
    }

    // Set light on/off status.
    public static void setLight(boolean on) {
        // Set the light.
        if (on != lit) {
            // Activate/deactivate.
            if (on) {
                Light.setLightOn();
            }
            else {
                Light.setLightOff();
            }

            // Remember.
            lit = on;
        }

        // Cancel previous timer.
        if (offTask != null) {
            // Every call drops the pending auto-off, so the timeout restarts from the latest
            // setLight(true). setLight(false) leaves no timer.
            offTask.cancel();
            offTask = null;
        }
        if (offTimer != null) {
            offTimer.cancel();
            offTimer = null;
        }

        // Create the timer.
        if (on) {
            offTask = new OffTask();
            offTimer = new Timer();
            // Minutes converted to milliseconds: 30 gives 1,800,000 ms.
            offTimer.schedule(offTask,timeoutMinutes * 1000 * 60);
        }
    }

    // Keep the backlight on indefinitely.
    public static void startFlash() {
        if (AppMain.platform == 1 && enabled) {
            // Integer.MAX_VALUE ms is about 24.8 days.
            AppMain.instance.display.flashBacklight(Integer.MAX_VALUE);
        }
    }

    // Set/unset active status of blinking.
    public static void setBlinking(boolean b) {
        active = b;

        // Cancel previous timer.
        if (blinkTask != null) {
            // A cancelled Timer cannot be reused, so each activation creates a new one.
            blinkTask.cancel();
            blinkTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }

        // Create the timer.
        if (active) {
            blinkTask = new BlinkTask();
            blinkTimer = new Timer();
            // The first run is immediate, then it repeats every flashPeriod seconds: 95 gives
            // 95000 ms.
            blinkTimer.scheduleAtFixedRate(blinkTask,0L,flashPeriod * 1000);
        }
    }

    // Re-lights the backlight each blink period.
    static final class BlinkTask extends TimerTask {
        public void run() {
            if (AppMain.lightApi == 2) {
                setLight(true);
            } else {
                AppMain.instance.display.flashBacklight(1000);
            }
        }
    }

    // Switches the light off when the timeout has passed.
    static final class OffTask extends TimerTask {
        public void run() {
            setLight(false);
        }
    }
}
