/*
 * Runs one deferred step for a BrowserPage, chosen by the action code it was built with, when a
 * Timer fires it. Codes 0 to 5 drive page loading, refresh, periodic progress updates and a
 * two-step screen switch. Code 7 hands the page URL to the platform, and code 9 probes the base
 * URL and shows the outcome in an alert. Code 4 schedules a second task with code 5 and the same
 * payload on the page's scheduler. Code 2 is meant to repeat, and it cancels itself once the page
 * has been idle long enough.
 */
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class DelayedTask extends TimerTask {

  public BrowserPage page;
  public int action;
  public PhoneTextBox payload;

  public Alert alert = null;

  public DelayedTask(BrowserPage page, int action) {
    this.page = page;
    this.action = action;
  }

  /**
   * Codes not handled by the switch, such as 6 or 8, make the task do nothing.
   */
  public final void run() {
    switch(action) {
      case 0:
        if(!page.view.isReady()) {
          page.prepareLoad();
        } else {
          page.finishLoad();
        }
        break;
      case 1:
        page.refreshPage();
        break;
      case 2:
        long now = System.currentTimeMillis();
        if(page.loading) {
          // If the page is no longer the current screen, loading is switched off and lastTick is
          // left unchanged, so the idle timeout below counts from the previous tick.
          if(page.display.getCurrent() != page) {
            page.loading = false;
            break;
          }
          // A pending reload skips ticks until pollInterval has passed: with pollInterval 500,
          // lastTick 1000 and now 1400, 1000 >= 900 holds, so this tick is skipped.
          if(page.pendingReload && (page.lastTick >= (now - StringTable.pollInterval))) {
            break;
          }
          page.pendingReload = false;
          // Progress is reported only when not suppressed and more than 50 ms after startTime,
          // with the elapsed time measured from baseTime.
          if(!page.suppressed && (now - page.startTime) > 50) {
            page.updateProgress(page.progressStep, (int)(now - page.baseTime));
          }
          page.lastTick = now;
        } else if(page.lastTick < (now - 20000)) {
          page.pollTask = null;
          cancel();
        }
        break;
      case 3:
        page.resetState();
        page.finishLoad();
        break;
      case 4:
        page.display.setCurrent(page);
        // This task's own action also becomes 5. The new task copies the payload so that step 5
        // can show its owner.
        action = 5;
        DelayedTask task = new DelayedTask(page, action);
        task.payload = payload;
        // The second step runs 50 ms later, after setCurrent has taken effect.
        page.scheduler.schedule(task, 50);
        break;
      case 5:
        page.view.show(payload.owner);
        break;
      case 7:
        try {
          // The app shuts down when platformRequest returns true or the URL names a .jad or .jar
          // file. If either exception is thrown, the app keeps running.
          if(page.midlet.platformRequest(page.url)
             || page.url.indexOf(".jad") != -1 || page.url.indexOf(".jar") != -1) {
            page.midlet.destroyApp(true);
            page.midlet.notifyDestroyed();
          }
        } catch(ConnectionNotFoundException ignored) {
        } catch(SecurityException ignored) {}

        break;
      case 9:
        if(page == null) break;
        alert = new Alert(
            null,
            null,
            null,
            AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);

        // The Options object is attached to the view before the probe runs.
        Options options = new Options(page, page.view, null, null, null);
        if(page.view != null) page.view.options = options;
        int result = probeUrl(options, StringTable.baseUrl);
        // A result of 2 ends the task without showing the alert.
        if(result == 2) {
          break;
        } else if(result == 1) {
          options.setMode(8);
          alert.setString(StringTable.get(108));
        } else {
          options.setMode(8);
          alert.setString(StringTable.get(109, "http://help.opera.com/mini/") + options.getUrl());
        }

        // After the alert is dismissed, the display returns to the page.
        if(page.midlet != null && page.midlet.display != null)
            page.midlet.display.setCurrent(alert, page);
        break;
    }
  }

  // Returns 0 when nothing could be probed or the probe threw,
  // 2 when the probe reports a failure and 1 otherwise.
  private static int probeUrl(Options options, String url) {
    if(options == null || url == null) return 0;
    int result = 0;
    // probing stays true only while the probe runs. The finally block clears it and disposes the
    // options on every path, including when the probe throws.
    BrowserPage.probing = true;
    try {
      options.probe("", false, true, url);
      if(options.failed) {
        result = 2;
      } else {
        result = 1;
      }
    } catch(Throwable ignored) {
    } finally {
      BrowserPage.probing = false;
      options.dispose();
    }
    return result;
  }

}
