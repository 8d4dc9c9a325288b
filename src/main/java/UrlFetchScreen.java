/*
 * Drives a download screen: a form takes a URL, a target path and option flags, a status form
 * shows progress with a gauge, and alerts ask the user to confirm size changes. User input arrives
 * through commandAction and itemStateChanged. These copy field values into lastURL, lastRef and
 * basepath, then act on them or hand them to the Cancellable downloader. openConnection and
 * downloadFile both follow HTTP redirects by hand, forward cookies and the previous URL as
 * Referer, and add estimated traffic to the static byte counters. A static history of
 * url/path/status triples is read from a record store on init and written back by saveHistory.
 * init must run before the other instance methods, since it builds the main form and its fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves as listener for the main form, the status form, the history list and the confirm alerts,
 * telling them apart only by command identity in commandAction.
 */
public final class UrlFetchScreen
implements CommandListener, ItemStateListener {

    //midlet: reference to the main midlet
    //downloader: handler for the whole download proccess
    //mainForm: the main screen
    //URL: text field to enter the URL
    //path: text field to enter the file path
    //mode: download method choice
    //options: resume downloads, pause download
    //closeCommand: close error screens 
    //lastURL: URL typed by user
    //lastRef: last effective URL, used for refering and relative urls
    //servint: true if server accepts download ranges

    public static int receivedBytes = 0, sentBytes = 0;

    private AppMain midlet;
    /**
     * go creates this lazily through createHandler and returns while it is still null; the status,
     * alert, stop, restart and continue handlers call it directly.
     */
    private Cancellable downloader;
    /**
     * Built by buildForm and used as the screen to return to after alerts, history actions and
     * restarts.
     */
    public Form mainForm;
    private TextField URL, path;
    private ChoiceGroup mode, options;
    private Command go_command = new Command(StringTable.get(178), Command.SCREEN, 1);
    private Command exit_command = new Command(StringTable.get(179), Command.SCREEN, 2);
    private Command fetch = new Command(StringTable.get(180), Command.SCREEN, 3);
    private Command history_command = new Command(StringTable.get(181), Command.SCREEN, 4);
    public Command cancel = new Command(StringTable.get(151), Command.BACK, 5);
    /**
     * Replaced with a fresh Form on every showStatus call, so showPausedCommands edits whichever
     * status form was built last.
     */
    public Form st;
    private Command closeCommand = new Command(StringTable.get(149), Command.OK, 1);
    /**
     * commandAction refreshes this from the URL field before handling any command, and the
     * redirect loops overwrite it with each Location header.
     */
    private String lastURL = "";
    /**
     * URL of the latest request; itemStateChanged and the redirect loops set it, and showMainForm
     * copies it back into the URL field.
     */
    public String lastRef = "";
    /**
     * openConnection resets this to true, and downloadFile sets it from the Accept-Ranges header;
     * the status form displays it.
     */
    public boolean servint;
    /**
     * Status code of the last response read by either redirect loop.
     */
    public int responseCode;
    public String Accept_Ranges = null;
    /**
     * Cleared by the restart and continue commands; no code in this class sets it to true.
     */
    public static boolean cancelByUser = false;
    /**
     * Recreated on each showConfirm call, so commandAction recognises only the buttons of the most
     * recent alert.
     */
    private Command okAlertCommand, alertCommand;
    /**
     * Prefix for generated file paths; buildForm sets a platform default, and commandAction
     * replaces it with KeyEncoder.baseUrl of the path field before every command.
     */
    private String basepath;
    /**
     * Static, so it survives new screen instances and is shared with the static saveHistory; each
     * element is a String[3] of url, path and status, oldest first.
     */
    private static Vector history = null;
    /**
     * History list commands: select loads an entry into the form, delete removes it, info shows
     * its url and path, back returns to the main form.
     */
    private Command selectCommand = new Command(StringTable.get(149),
            Command.SCREEN, 1),
            back_command = new Command(StringTable.get(155),
            Command.BACK, 1),
            delete_command = new Command(StringTable.get(182),
            Command.SCREEN, 2),
            info_command = new Command(StringTable.get(183),
            Command.SCREEN, 3);
    /**
     * Status form commands; which ones appear depends on the downloader's cancelled state and
     * AppMain.dirty.
     */
    private Command continue_command = new Command(StringTable.get(151),
            Command.SCREEN, 1),
            stop_command = new Command(StringTable.get(205),
            Command.SCREEN, 2),
            restart_command = new Command(StringTable.get(206),
            Command.BACK, 0);

    //Initial work: store reference to the main class
    public UrlFetchScreen(AppMain m) {
        midlet = m;
        AppMain.busy = false;
        lastRef = "";
    }

    public final void init() {
        // Must come first, because loadHistory and every later call use the fields created here.
        buildForm();
        // History is loaded once per run, since the static vector is created only while null;
        // platform 0 never gets a history command, so it skips loading.
        if (AppMain.platform != 0 && history == null) {
            history = new Vector();
            loadHistory();
        }
    }

    private void buildForm() {

        // Both fields take up to 255 characters; the path field is appended only on nonzero
        // platforms, but it is always created because commandAction reads it for every command.
        URL = new TextField(StringTable.get(189), "", 255, TextField.URL);
        path = new TextField(StringTable.get(190), "", 255, TextField.ANY);

        // basepath is set only for platforms 1 to 3; a non-empty AppMain.basePath overrides the
        // platform default.
        String ps = "";
        // Each platform branch pre-fills the path with a default root and adds a short tag to the
        // title; on platform 3 AppMain.sunVariant picks one of three roots.
        if (AppMain.platform == 1) {
            ps = "Moto";
            path.setString("a/");
            basepath = AppMain.basePath.equals("") ? "a/" : AppMain.basePath;
        } else if (AppMain.platform == 2) {
            ps = "Siem";
            path.setString("0:/");
            basepath = AppMain.basePath.equals("") ? "0:/" : AppMain.basePath;
        } else if (AppMain.platform == 3) {
            ps = "SUN";
            if (AppMain.sunVariant == 1) {
                path.setString("c/");
                basepath = AppMain.basePath.equals("") ? "c/" : AppMain.basePath;
            } else if (AppMain.sunVariant == 2) {
                path.setString("0:/");
                basepath = AppMain.basePath.equals("") ? "0:/" : AppMain.basePath;
            } else {
                path.setString("c:/");
                basepath = AppMain.basePath.equals("") ? "c:/" : AppMain.basePath;
            }
        }
        mainForm = new Form(StringTable.get(191) + ps);

        mainForm.append(URL);

        // Platform 0 gets only the URL field with fetch and cancel; the path, options, go, exit
        // and history commands and the item listener are added only on other platforms.
        if (AppMain.platform != 0) {

            mainForm.append(path);

            // The mode choice does not exist on platform 1, which is why the go command sets
            // useProxy to false there instead of reading mode.
            if (AppMain.platform != 1) {
                mode = new ChoiceGroup(StringTable.get(192), Choice.MULTIPLE);
                mode.append(StringTable.get(193), null);
                mainForm.append(mode);
            }
            // Index 0 maps to AppMain.resume and index 1 to AppMain.dirty.
            options = new ChoiceGroup(StringTable.get(197), Choice.MULTIPLE);
            options.append(StringTable.get(198), null);
            options.append(StringTable.get(199), null);
            mainForm.append(options);

            mainForm.addCommand(exit_command);
            mainForm.addCommand(go_command);
            mainForm.addCommand(history_command);
            // Registered only here, so itemStateChanged never fires on platform 0.
            mainForm.setItemStateListener(this);
        }

        mainForm.addCommand(fetch);
        mainForm.addCommand(cancel);

        mainForm.setCommandListener(this);
    }

    /**
     * Turns raw byte counts into kilobytes, a percentage, an estimated time left and a speed, then
     * redraws the status form. done shows only the finished state, and nolength shows only the
     * known size, if there is one. Speed counts just the bytes received since Time1
     * (allTheReceivedBytes minus initialBytes), so resumed bytes do not inflate it.
     */
    public final void showProgress(boolean done, boolean nolength,
            long Time1, long totalLen, long allTheReceivedBytes,
            long initialBytes) {

        // Calculate the time remaining by rate of download
        long downloadSpeed; //bytes/s

        if (done) {
            showStatus(true, "", StringTable.get(200), "", "", 0, 0);
            return;
        }
        downloadSpeed = 0L;

        // Without a usable length, a positive totalLen is shown in kilobytes and also becomes the
        // gauge maximum; otherwise the size is shown as unknown.
        if (nolength) {
            if (totalLen > 0) {
                totalLen /= 1024;
                showStatus(false, "", StringTable.get(201) + totalLen + StringTable.get(159), "", "", (int)totalLen, 0);
            } else {
                showStatus(false, "", StringTable.get(201) + "?", "", "", 0, 0);
            }
            return;
        }

        long now = System.currentTimeMillis();
        long millisecs = now - Time1;
        // Avoids dividing by zero when called in the same millisecond as Time1, leaving speed at
        // 0. Example: 51200 bytes in 10000 ms gives 1000*51200/10000 = 5120 bytes/s.
        if (millisecs != 0) {
            downloadSpeed = (int) (1000 * (allTheReceivedBytes - initialBytes) / millisecs);
        }

        // From here both sizes are whole kilobytes, truncated, so the gauge and percentage move in
        // 1 KB steps.
        totalLen /= 1024;
        allTheReceivedBytes /= 1024;

        // Example: total 200 KB, received 50 KB and speed 5120 bytes/s give 1024*150/5120 = 30
        // seconds, shown as 0:30, and 50*100/200 = 25%.
        if (totalLen > 0) {
            long seconds;
            if (downloadSpeed != 0) {
                seconds = 1024 * ((totalLen) - allTheReceivedBytes) / downloadSpeed;
            } else {
                // With no measured speed, the estimate assumes 1 byte per second.
                seconds = 1024 * ((totalLen) - allTheReceivedBytes);
            }
            // abs keeps the estimate positive when more has arrived than the announced length.
            seconds = Math.abs(seconds);
            long minutes = seconds / 60;
            // Seconds below 10 get a leading zero, so 65 seconds displays as 1:05.
            seconds = seconds % 60;
            showStatus(false, (allTheReceivedBytes * 100 / totalLen) + "%",
                    allTheReceivedBytes + StringTable.get(159) + "/" + totalLen + StringTable.get(159),
                    StringTable.get(202) + minutes + ":" + (seconds >= 10 ? "" : "0") + seconds,
                    StringTable.get(203) + downloadSpeed + StringTable.get(204),
                    (int)totalLen, (int)allTheReceivedBytes);
        } else {
            // With no total, the gauge stays empty and the speed takes the place of the time
            // estimate.
            showStatus(false, "",
                    allTheReceivedBytes + StringTable.get(159),
                    StringTable.get(203) + downloadSpeed + StringTable.get(204),
                    "", (int)totalLen, 0);
        }

    }

    /**
     * Builds a new status form on each call, showing the decoded current URL and a gauge. A
     * cancelled transfer offers only continue; an active one offers stop and restart, plus
     * continue when AppMain.dirty is set. The range-support line is added unless done is true.
     */
    private void showStatus(boolean done, String title, String feddbackA, String feedbackB,
            String info, int total, int downloaded) {

        st = null;
        st = new Form(StringTable.get(207) + title);
        st.append(KeyEncoder.decode(lastRef));
        // Gauge needs a positive maximum, so an unknown total of 0 falls back to 1 with nothing
        // filled.
        st.append(new Gauge(feddbackA, false, total > 0 ? total : 1, downloaded));
        if (downloader.isCancelled()) {
            st.setTitle(StringTable.get(207) + title + StringTable.get(208));
            st.addCommand(continue_command);
        } else {
            st.addCommand(stop_command);

            if (AppMain.dirty) {
                st.addCommand(continue_command);
            }

            st.addCommand(restart_command);

            // An empty feedbackB adds no line, but info is appended even when empty.
            if (!feedbackB.equals("")) {
                StringItem stringItem = new StringItem((feedbackB) + "\n", "");
                stringItem.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                st.append(stringItem);
            }

            StringItem stringItem = new StringItem(info, "");
            stringItem.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            st.append(stringItem);

        }
        if (!done) {
            st.append(new StringItem(StringTable.get(209),
                    servint ? StringTable.get(152) : StringTable.get(153)));
        }
        // The listener must be set on each new form, since the commands belong to this form alone.
        st.setCommandListener(this);
        AppMain.show(st);
    }

    /**
     * Requires that showStatus has already built st; it switches st to the paused command set in
     * place instead of rebuilding it.
     */
    public final void showPausedCommands() {
        st.removeCommand(stop_command);
        st.removeCommand(restart_command);
        st.addCommand(continue_command);
    }

    /**
     * Always returns to the main form; a null name does nothing more. Otherwise name is placed in
     * front of the current path, or in front of the encoded URL when the path is empty, after a
     * KeyEncoder decode and encode.
     */
    public final void appendToPath(String name) {
        AppMain.show(mainForm);
        if (name == null) {
            return;
        }
        if (!path.getString().equals("")) {
            path.setString(name + KeyEncoder.encode(KeyEncoder.decode(path.getString())));
        } else {
            path.setString(name + KeyEncoder.encode(KeyEncoder.decode(lastURL)));
        }
    }

    /**
     * Editing the URL makes it the current reference and regenerates the path as basepath plus the
     * encoded URL, replacing any manual path edit.
     */
    public final void itemStateChanged(Item i) {
        if (i.equals(URL)) {
            lastRef = URL.getString();
            lastURL = lastRef;
            if (AppMain.platform != 0) {
                path.setString(basepath + KeyEncoder.encode(KeyEncoder.decode(lastURL)));
            }
        }
    }

    /**
     * Restores the form from lastRef, the last URL actually requested, so after redirects the
     * field shows the final address; the checkboxes are reset from AppMain.resume and
     * AppMain.dirty.
     */
    public final void showMainForm() {
        lastURL = lastRef;
        URL.setString(lastURL);
        if (AppMain.platform != 0) {
            path.setString(basepath + KeyEncoder.encode(KeyEncoder.decode(lastURL)));
            options.setSelectedIndex(0, AppMain.resume);
            options.setSelectedIndex(1, AppMain.dirty);
        }
        AppMain.show(mainForm);
        BacklightController.startFlash();
    }

    /**
     * Cleared whenever a confirm alert is answered or turns out to be unneeded; it is never set to
     * true in this class.
     */
    public static boolean alert_pending = false;
    /**
     * Screen shown by cancel, by accepting an alert while dirty and by continue while dirty; it is
     * not assigned in this class.
     */
    public static Displayable prev_form;

    /**
     * Picks one of four cases. Both values -1 asks a yes/no question. dlrecv at or above newtotal
     * shows nothing and only clears alert_pending. Otherwise the received and new totals are
     * reported, with a single button when suspend is false or yes/no when it is true. The alert
     * never times out, so the flow waits for commandAction.
     */
    public final void showConfirm(int dlrecv, long newtotal, boolean suspend) {
        Alert d;
        String msg;
        d = new Alert(StringTable.get(215), "", null, AlertType.CONFIRMATION);
        d.setTimeout(Alert.FOREVER);
        // Created before the branches so the two-button cases can add it; commandAction treats it
        // as acceptance and sets the downloader active.
        okAlertCommand = new Command(StringTable.get(152), Command.OK, 0);

        d.setCommandListener(this);
        if (dlrecv == -1 && newtotal == -1) {
            d.setTitle(StringTable.get(273));
            msg = (StringTable.get(272));
            d.addCommand(okAlertCommand);
            alertCommand = new Command(StringTable.get(153), Command.CANCEL, 1);
        } else if (dlrecv >= newtotal) {
            alert_pending = false;
            return;
        } else if (!suspend) {
            msg = StringTable.get(210) + "\n" + StringTable.get(211) + dlrecv + "\n" + StringTable.get(212) + newtotal;
            // This lone button is alertCommand, so pressing it deactivates the downloader and
            // returns to the main form, just like a no.
            alertCommand = new Command(StringTable.get(149), Command.OK, 0);
        } else {
            msg = StringTable.get(213) + "\n" + StringTable.get(211) + dlrecv + "\n" + StringTable.get(212) + newtotal + "\n" + StringTable.get(214);
            d.addCommand(okAlertCommand);
            alertCommand = new Command(StringTable.get(153), Command.CANCEL, 1);
        }
        d.addCommand(alertCommand);
        d.setString(msg);
        AppMain.show(d);
        BacklightController.startFlash();
    }

    private void createHandler() {
        try {
            switch (AppMain.platform) {
                case 1: {
                    // The transfers belong to DownloadController now, so downloader stays null
                    // on every platform and go returns early.
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    break;
                }
            }
        } catch (Exception x) {
            // A setup failure shows an error alert over the main form and leaves downloader null,
            // so go returns without starting.
            AppMain.showAlert("", StringTable.get(262) + x + StringTable.get(263), mainForm);
            downloader = null;
            return;
        }

    }

    /**
     * Sends up to five requests to resolve the current URL and returns a fresh connection to the
     * final address whose request is not yet sent. It returns null when the chain ends on a
     * redirect, when the downloader is cancelled or when an IOException occurs. The returned
     * connection carries only User-Agent, so the caller adds its own headers before reading.
     */
    public final HttpConnection openConnection() {
        HttpConnection hc = null;
        int n = 0, code;
        servint = true;
        Accept_Ranges = null;
        String cookie = null, referer = null;
        // The first request therefore sends its own URL as Referer.
        lastRef = lastURL;
        try {


            do {
                referer = lastRef;
                // From the second hop on, a Location without a scheme is treated as relative and
                // prefixed with the base of the previous URL.
                if (n > 0) {
                    if (lastURL.indexOf("://") == -1) {
                        lastURL = KeyEncoder.baseUrl(lastRef) + lastURL;
                    }
                    lastRef = lastURL;
                }
                hc = (HttpConnection) Connector.open(lastRef, Connector.READ_WRITE, true);
                if (hc == null) {
                    return hc;
                }
                // Traffic is only estimated: URL length plus 120 bytes per request.
                sentBytes += lastURL.length() + 120;
                if (cookie != null) {
                    hc.setRequestProperty("Cookie", cookie);
                }
                if (referer != null) {
                    hc.setRequestProperty("Referer", referer);
                }
                if (StringTable.userAgent == null || StringTable.userAgent.equals("")) {
                    StringTable.userAgent = "Opera/8.50 (Win32; U)";
                }
                hc.setRequestProperty("User-Agent", StringTable.userAgent);
                n++;
                // Checked after the headers are set but before the response is read, so a cancel
                // ends the chain without fetching a response.
                if (downloader.isCancelled()) {
                    hc.close();
                    hc = null;
                    break;
                }
                // Only the latest Set-Cookie value is kept and sent on the next hop.
                cookie = hc.getHeaderField("Set-Cookie");
                code = responseCode = hc.getResponseCode();
                // Only 301, 302 and 307 count as redirects; any other code, errors included, ends
                // the loop on the current URL.
                if (code == hc.HTTP_TEMP_REDIRECT || code == hc.HTTP_MOVED_TEMP || code == hc.HTTP_MOVED_PERM) {
                    lastURL = hc.getHeaderField("Location");
                    hc.close();
                    // A chain that ends here (no Location, or the fifth redirect) gives no connection.
                    hc = null;
                } else {
                    // The probe connection has already read its response, so a fresh one is opened
                    // for the caller to configure.
                    hc.close();
                    hc = (HttpConnection) Connector.open(lastRef, Connector.READ_WRITE, true);
                    hc.setRequestProperty("User-Agent", StringTable.userAgent);
                    break;
                }
            } while (lastURL != null && n < 5);
        } catch (IOException e) {
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException ce) {
            }
            // A caller cannot tell an I/O error from an ended chain, since both give null.
            return null;
        }
        return hc;
    }

    // Follows redirects and shows the server's response headers
    private void downloadFile() {
        // Stays set after the loop so the header fields below come from the final response; the
        // finally block closes it.
        HttpConnection hc = null;
        String cookie = null, referer = null;
        String message;
        final String line = "\n\n";
        int n = 0, code;
        lastRef = lastURL;
        servint = true;
        Accept_Ranges = null;
        try {

            // Unlike openConnection, this loop allows up to eleven requests, because n runs to 10
            // inclusive.
            do {
                referer = lastRef;
                if (n > 0) {
                    if (lastURL.indexOf("://") == -1) {
                        lastURL = KeyEncoder.baseUrl(lastRef) + lastURL;
                    }
                    lastRef = lastURL;
                }

                hc = (HttpConnection) Connector.open(lastRef, Connector.READ_WRITE, true);

                // A null connection is turned into an exception so that the generic failure alert
                // appears.
                if (hc == null) {
                    throw new Exception();
                }
                if (cookie != null) {
                    hc.setRequestProperty("Cookie", cookie);
                }
                if (referer != null) {
                    hc.setRequestProperty("Referer", referer);
                }


                if (StringTable.userAgent == null || StringTable.userAgent.equals("")) {
                    StringTable.userAgent = "Opera/8.50 (Win32; U)";
                }
                hc.setRequestProperty("User-Agent", StringTable.userAgent);

                hc.setRequestProperty("Range", "bytes=0-");
                sentBytes += lastURL.length() + 120;
                n += 1;

                Accept_Ranges = hc.getHeaderField("Accept-Ranges");

                // Range support is assumed unless the header is missing or equals none in any
                // letter case; Accept-Ranges: bytes gives true, NONE gives false.
                servint = Accept_Ranges == null || Accept_Ranges.toUpperCase().equals("NONE") ? false : true;

                cookie = hc.getHeaderField("Set-Cookie");

                code = responseCode = hc.getResponseCode();

                // continue jumps to the loop condition, so a missing Location header ends the
                // loop.
                if (code == hc.HTTP_TEMP_REDIRECT || code == hc.HTTP_MOVED_TEMP || code == hc.HTTP_MOVED_PERM) {
                    lastURL = hc.getHeaderField("Location");
                    hc.close();
                    continue;
                }
                break;
            } while (lastURL != null && n <= 10);

            // The report lists the final URL, date, last-modified time, message, code, length and
            // range support, separated by blank lines; an unknown length prints as -1.
            message = StringTable.get(264) + lastRef + line +
                    StringTable.get(265) + formatDate(hc.getDate()) + line +
                    StringTable.get(266) + formatDate(hc.getLastModified()) + line +
                    StringTable.get(267) + hc.getResponseMessage() + line +
                    StringTable.get(268) + hc.getResponseCode() + line +
                    StringTable.get(269) + (int) hc.getLength() + line +
                    (servint ? StringTable.get(185) : StringTable.get(186));
            // Received traffic is estimated as the report length plus 200 bytes.
            receivedBytes += message.length() + 200;
            // The final URL after redirects replaces the user's entry and regenerates the path.
            lastURL = lastRef;
            URL.setString(lastURL);
            if (AppMain.platform != 0) {
                path.setString(basepath + KeyEncoder.encode(KeyEncoder.decode(lastURL)));
            }
            AppMain.showAlert(StringTable.get(216), message, mainForm);

        } catch (Exception e) {
            // Any failure, including a null connection or an unreadable header, shows the same
            // alert with no detail.
            AppMain.showAlert(StringTable.get(187), StringTable.get(188), mainForm);
        } finally {
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Pads one-digit values, so 7 becomes 07, while 12 and four-digit years pass through
     * unchanged.
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    /**
     * Shows a millisecond timestamp as day/month/year hour:minute:second in the default time zone;
     * Calendar.MONTH starts at 0, hence the +1. HttpConnection returns 0 for an absent date
     * header, which prints the epoch start.
     */
    public static final String formatDate(long l) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(l));
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "/"
                + twoDigits(c.get(Calendar.MONTH) + 1) + "/"
                + twoDigits(c.get(Calendar.YEAR)) + " "
                + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
                + twoDigits(c.get(Calendar.MINUTE)) + ":"
                + twoDigits(c.get(Calendar.SECOND));
    }

    /**
     * Encodes each char as two bytes, high byte first, so a 3-char string gives 6 bytes; 'A'
     * (0x0041) becomes 0x00, 0x41.
     */
    private static byte[] getBytes(String s) {

        byte[] result = new byte[s.length() * 2];
        char c;
        // i advances two array positions per char while j advances one string position.
        for (int i = 0, j = 0, length = result.length; i < length;) {
            c = s.charAt(j++);
            result[i++] = (byte) (c >> 8);
            result[i++] = (byte) (c & 0x00FF);
        }
        return result;
    }

    /**
     * Reverses getBytes by joining each high/low byte pair into one char; masking the low byte
     * stops sign extension, so 0x00,0xE9 gives char 0xE9. An odd-length buffer throws on the
     * missing low byte, and loadHistory's catch absorbs this.
     */
    private String getString(byte[] buffer) {
        String result = "";
        final int len = buffer.length;
        for (int j = 0; j < len;) {
            result = result + (char) ((buffer[j++] << 8) | (buffer[j++] & 0x00FF));
        }
        return result;
    }

    /**
     * Reads the one record written by saveHistory into the static vector. Only a store with
     * exactly one record is read, and its id is taken to be 1, as in a store that saveHistory has
     * just recreated.
     */
    private void loadHistory() {
        final String RECORDNAME = "modsdh";
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore(RECORDNAME, true);
            if (rs == null || history == null) {
                return;
            }
            if (rs.getNumRecords() == 1) {
                byte[] bs = rs.getRecord(1);

                if (bs == null || bs.length == 0) {
                    return;
                }
                // Decoded text is a run of entries whose fields each end in a newline char.
                String getS = getString(bs);
                final int lg = getS.length();
                // each entry is three newline-terminated fields: url, path, status
                for (int i = 0; i < lg;) {
                    // Java evaluates the arguments left to right, so i moves to each newline and
                    // then past it as the three fields are cut. A truncated last entry makes
                    // indexOf return -1 and substring throw, which keeps the entries already
                    // added.
                    history.addElement(new String[]{
                                getS.substring(i, i = getS.indexOf("\n", i)),
                                getS.substring(i = i + 1, i = getS.indexOf("\n", i)),
                                getS.substring(i = i + 1, i = getS.indexOf("\n", i))
                            });
                    // Steps past the third newline; for the six chars u, newline, p, newline, s,
                    // newline, the element is {u, p, s} and i reaches 6, the length, so the loop
                    // ends.
                    i++;
                }
            }

        } catch (RuntimeException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites the history from scratch: deleting the store first leaves it with either no records
     * or one record holding all entries. Static, so it can run without a screen instance;
     * loadHistory reverses its encoding.
     */
    public final static void saveHistory() {
        final String RECORDNAME = "modsdh";
        RecordStore rs = null;
        try {
            // A missing store on the first save is expected and ignored.
            RecordStore.deleteRecordStore(RECORDNAME);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        try {
            rs = RecordStore.openRecordStore(RECORDNAME, true);
            if (rs == null) {
                return;
            }
            // An empty history leaves a newly created store with no records, which loadHistory
            // reads as no entries.
            if (history == null || history.isEmpty()) {
                return;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = 0, s = history.size(); i < s; i++) {
                String[] urlpaths = (String[]) history.elementAt(i);
                baos.write(getBytes(urlpaths[0]));
                // The bytes 0 and '\n' form the char 0x000A in getBytes encoding, the newline
                // separator that loadHistory splits on.
                baos.write(0);
                baos.write('\n');
                baos.write(getBytes(urlpaths[1]));
                baos.write(0);
                baos.write('\n');
                baos.write(getBytes(urlpaths[2]));
                baos.write(0);
                baos.write('\n');
            }
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

        } catch (IOException e) {
            return;
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Matches the Command instance to handle the main form, status form, history list and alerts.
     * Before dispatch it always re-reads the path field into basepath and the URL field into
     * lastURL, so every branch acts on what the form holds, even when the command came from
     * another screen.
     */
    public final void commandAction(Command c, Displayable d) {
        basepath = KeyEncoder.baseUrl(path.getString());

        lastURL = URL.getString();

        if (c == go_command) {

            // go, exit and history are added only on nonzero platforms, where init has created
            // history and the options item exists.
            if (downloader == null) {
                createHandler();
                if (downloader == null) {
                    return;
                }
            }

            String dir = path.getString();

            if (AppMain.platform != 1) {
                AppMain.useProxy = mode.isSelected(0);
            } else {
                AppMain.useProxy = false;
            }

            // The checkbox states become the global resume and dirty flags before the transfer
            // starts.
            AppMain.resume = options.isSelected(0);
            AppMain.dirty = options.isSelected(1);
            if (AppMain.dirty) {
                AppMain.show(prev_form);
            }
            downloader.start(dir);

            // Each URL is stored once: an existing entry with that URL leaves the list unchanged,
            // even if the path differs.
            boolean found = false;
            for (int i = 0, s = history.size(); i < s; i++) {
                String[] urls = (String[]) history.elementAt(i);
                if (urls == null) {
                    continue;
                }
                if (urls[0].equals(lastURL)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String[] urlhistory = new String[3];
                urlhistory[0] = lastURL;
                urlhistory[1] = dir;
                urlhistory[2] = "-/-";
                // At 30 entries the oldest, at index 0, is dropped first, so adding an entry never
                // grows the list past 30.
                if (history.size() == 30) {
                    history.removeElementAt(0);
                }
                history.addElement(urlhistory);
                // Only marks the change; writing to the store is left to saveHistory.
                AppMain.bookmarksChanged = true;
            }
        } else if (c == exit_command) {
            midlet.openScreen(1, null);
        } else if (c == fetch) {
            //thread caller
            new Thread(new Runnable() {

                // downloadFile blocks on network calls, so it runs on its own thread instead of
                // inside the command callback.
                final public void run() {
                    downloadFile();
                }
            }).start();
        } else if (c == history_command) {

            if (history == null || history.isEmpty()) {
                return;
            }
            // A new list is built on each call in history order, so a list index equals the vector
            // index used by select, info and delete.
            final List h = new List(StringTable.get(217),
                    Choice.IMPLICIT);

            h.setSelectCommand(selectCommand);
            h.addCommand(delete_command);
            h.addCommand(info_command);
            h.addCommand(back_command);
            h.setCommandListener(this);

            for (int i = 0, s = history.size(); i < s; i++) {
                String[] urlbrowser = (String[]) history.elementAt(i);
                h.append(urlbrowser[0], null);
            }

            AppMain.show(h);

        } else if (c == selectCommand) {
            // Only a List source is handled, which is the history list built above.
            if (d instanceof List) {
                List h = (List) d;
                int selected = h.getSelectedIndex();
                String[] urlpath = (String[]) history.elementAt(selected);
                URL.setString(urlpath[0]);
                path.setString(urlpath[1]);
                AppMain.show(mainForm);
            }
        } else if (c == info_command) {
            if (d instanceof List) {
                List h = (List) d;
                int selected = h.getSelectedIndex();
                String[] urlpath = (String[]) history.elementAt(selected);

                AppMain.showAlert("", StringTable.get(189) + urlpath[0] + StringTable.get(218) + urlpath[1], mainForm);
            }
        } else if (c == delete_command) {
            if (d instanceof List) {
                List list = (List) d;
                int selected;
                // An empty list or a selected index of -1 removes nothing.
                if (list.size() == 0 || (selected = list.getSelectedIndex()) == -1) {
                    return;
                }
                try {
                    history.removeElementAt(selected);
                    AppMain.bookmarksChanged = true;
                } catch (ArrayIndexOutOfBoundsException e) {
                    AppMain.show(mainForm);
                }
                // Reuses the history branch to rebuild the list from the remaining entries.
                if (!history.isEmpty()) {
                    commandAction(history_command, list);
                } else {
                    AppMain.show(mainForm);
                }
            }
        } else if (c == back_command || c == closeCommand) {

            AppMain.show(mainForm);
        } else if (c == cancel) {
            // cancel leaves the main form for prev_form.
            AppMain.show(prev_form);
        } else if (c == okAlertCommand) {
            // Accepting the alert lets the downloader carry on; with dirty set, control returns to
            // the previous screen.
            downloader.setActive(true);
            alert_pending = false;
            if (AppMain.dirty) {
                AppMain.show(prev_form);
            }
        } else if (c == alertCommand) {
            // Declining, or pressing the single-button alert, deactivates the downloader and
            // returns to the main form.
            downloader.setActive(false);
            alert_pending = false;
            AppMain.show(mainForm);
        } else if (c == stop_command) {
            // stop only cancels and clears dirty; the current screen stays shown.
            downloader.cancel();
            AppMain.dirty = false;
        } else if (c == restart_command) {
            // Restart cancels, closes streams and stops the downloader in that order, then resets
            // both flags and returns to the main form.
            downloader.cancel();
            downloader.closeStreams();
            downloader.stop();
            cancelByUser = false;
            AppMain.dirty = false;
            AppMain.show(mainForm);
        } else if (c == continue_command) {
            // Continue clears cancelByUser, then goes to prev_form when dirty, to the main form
            // once the download has finished, and otherwise stays put.
            cancelByUser = false;
            if (AppMain.dirty) {
                AppMain.show(prev_form);
            } else if (downloader.isFinished()) {
                AppMain.show(mainForm);
            }
        }

    }

}
