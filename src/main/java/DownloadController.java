/*
 * Drives a device download screen: the main form collects a URL and a destination path, and Go
 * builds a platform-specific Cancellable transfer and starts it with that path. openConnection,
 * showProgress, showErrorAlert and showFinishedCommands are public entry points that open the HTTP
 * connection and build the screens used while a transfer runs. commandAction handles every command
 * on every screen and turns pause, cancel, resume and alert choices into cancel, stop or setActive
 * calls on that one transfer object. The Info command runs fetchHeaders on a new thread. Visited
 * URLs go into a static bookmark Vector capped at 30, which loadBookmarks and saveBookmarks keep
 * in a RecordStore as two-byte characters.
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

public final class DownloadController implements CommandListener, ItemStateListener {
	/**
	 * Running size estimate for header reports: each fetchHeaders call adds the report length plus
	 * 200.
	 */
	public static int fetchCount = 0;
	/**
	 * Rough traffic estimate: every connection attempt adds the URL length plus 120.
	 */
	public static int bytesTransferred = 0;
	/**
	 * Cleared by showErrorAlert when no alert is needed and by the alert's stop and continue
	 * commands.
	 */
	public static boolean alertShowing = false;
	/**
	 * Screen shown by Cancel, and by Go, Resume and the alert's stop choice when the dirty option
	 * is set.
	 */
	public static Displayable returnScreen;
	/**
	 * Created lazily on the first Go; stays null on platforms with no transfer class or when
	 * construction throws.
	 */
	private Cancellable transfer;
	private AppMain midlet;
	public Form mainForm;
	private TextField urlField;
	private TextField pathField;
	private ChoiceGroup proxyGroup;
	private ChoiceGroup optionGroup;
	private Command goCommand = new Command(StringTable.get(178), Command.SCREEN, 1);
	private Command browseCommand = new Command(StringTable.get(179), Command.SCREEN, 2);
	private Command infoCommand = new Command(StringTable.get(180), Command.SCREEN, 3);
	private Command bookmarksCommand = new Command(StringTable.get(181), Command.SCREEN, 4);
	public Command cancelCommand = new Command(StringTable.get(151), Command.BACK, 5);
	private Command saveCommand = new Command(StringTable.get(304), Command.SCREEN, 6);
	private Command loadCommand = new Command(StringTable.get(305), Command.SCREEN, 7);
	public Form progressForm;
	private Command okCommand = new Command(StringTable.get(149), Command.OK, 1);
	/**
	 * currentUrl is the typed URL or the latest redirect target; requestUrl is the URL actually
	 * requested and shown on the progress form.
	 */
	private String currentUrl = "";
	public String requestUrl = "";
	/**
	 * Reset to true at the start of openConnection and fetchHeaders; only fetchHeaders recomputes
	 * it from Accept-Ranges.
	 */
	public boolean rangeSupported;
	public int responseCode;
	public String acceptRanges = null;
	/**
	 * Reset to false on Go, Resume and cancel-download.
	 */
	public static boolean stopped = false;
	/**
	 * Recreated on each showErrorAlert call; commandAction matches by identity, so only the newest
	 * alert's commands take effect.
	 */
	private Command stopCommand, continueCommand;
	/**
	 * Directory part placed in front of the encoded URL to form the default destination; every
	 * command recomputes it from the path field.
	 */
	private String pathPrefix;
	/**
	 * Static, so it is shared by all instances; each element is a String[3] of URL, path and a
	 * third field set to "-/-".
	 */
	private static Vector bookmarks = null;
	private Command selectCommand = new Command(StringTable.get(149), Command.SCREEN, 1);
	private Command openCommand = new Command(StringTable.get(155), Command.BACK, 1);
	private Command removeCommand = new Command(StringTable.get(182), Command.SCREEN, 2);
	private Command detailsCommand = new Command(StringTable.get(183), Command.SCREEN, 3);
	private Command resumeCommand = new Command(StringTable.get(151), Command.SCREEN, 1);
	private Command pauseCommand = new Command(StringTable.get(205), Command.SCREEN, 2);
	private Command cancelDownloadCommand = new Command(StringTable.get(206), Command.BACK, 0);

	/**
	 * Forms are not built here; initialize must run before any screen method.
	 */
	public DownloadController (AppMain parent) {
		// Store a reference to the midlet, needed for navigation
		midlet = parent;
		// make sure busy is false
		AppMain.busy = false;
		// Clear requestUrl
		requestUrl = "";
	}

	public final void initialize () {
		buildMainForm();
		if (AppMain.platform != 0) {
			// Loaded once per process: after the first load the Vector is non-null. On platform 0
			// it stays null.
			if (bookmarks == null) {
				bookmarks = new Vector();
				// Load bookmarks from RecordStore
				loadBookmarks();
			}
		}
	} /** End of initialize */

	/**
	 * Chooses the default drive prefix from AppMain.platform, and from sunVariant on platform 3. A
	 * non-empty AppMain.basePath replaces pathPrefix, while the field still shows the default.
	 */
	private void buildMainForm () {
		urlField = new TextField(StringTable.get(189), "", 1, TextField.URL);
		urlField.setMaxSize(1024);
		pathField = new TextField(StringTable.get(190), "", 1, TextField.ANY);
		pathField.setMaxSize(1024);
		String platformName = "";
		if (AppMain.platform == 1) {
			platformName = "Moto";
			pathField.setString("a/");
			pathPrefix = (AppMain.basePath.equals("") ? "a/" : AppMain.basePath);
		} else if (AppMain.platform == 2) {
			platformName = "Siem";
			pathField.setString("0:/");
			pathPrefix = (AppMain.basePath.equals("") ? "0:/" : AppMain.basePath);
		} else if (AppMain.platform == 3) {
			platformName = "SUN";
			if (AppMain.sunVariant == 1) {
				pathField.setString("c/");
				pathPrefix = (AppMain.basePath.equals("") ? "c/" : AppMain.basePath);
			} else if (AppMain.sunVariant == 2) {
				pathField.setString("0:/");
				pathPrefix = (AppMain.basePath.equals("") ? "0:/" : AppMain.basePath);
			} else {
				pathField.setString("c:/");
				pathPrefix = (AppMain.basePath.equals("") ? "c:/" : AppMain.basePath);
			}
		}

		mainForm = new Form(StringTable.get(191) + platformName);
		mainForm.append(urlField);
		// Platforms 0 and 4 get only the URL field with save, load, info and cancel. Because Go
		// exists only on platforms 1 to 3, the proxyGroup read in commandAction always finds the
		// group built.
		if (AppMain.platform != 0 && AppMain.platform != 4) {
			mainForm.append(pathField);
			if (AppMain.platform != 1) {
				proxyGroup = new ChoiceGroup(StringTable.get(192), Choice.MULTIPLE);
				proxyGroup.append(StringTable.get(193), null);
				mainForm.append(proxyGroup);
			}
			// Index 0 maps to AppMain.resume and index 1 to AppMain.dirty, both on Go and in
			// restoreForm.
			optionGroup = new ChoiceGroup(StringTable.get(197), Choice.MULTIPLE);
			optionGroup.append(StringTable.get(198), null);
			optionGroup.append(StringTable.get(199), null);
			mainForm.append(optionGroup);
			mainForm.addCommand(browseCommand);
			mainForm.addCommand(goCommand);
			mainForm.addCommand(bookmarksCommand);
			mainForm.setItemStateListener(this);
		}
		mainForm.addCommand(saveCommand);
		mainForm.addCommand(loadCommand);
		mainForm.addCommand(infoCommand);
		mainForm.addCommand(cancelCommand);
		mainForm.setCommandListener(this);
	} /** End of buildMainForm */

	/**
	 * Builds a new progress form on every call. hideTransferStats gives a fixed label with an
	 * empty gauge; sizeKnown shows only the total with the gauge at 0; otherwise it shows percent,
	 * amounts, remaining time and speed.
	 */
	public final void showProgress (
		boolean hideTransferStats, boolean sizeKnown,
		long startTime, long size, long fileLength, long startLength) {

		String title1 = "";
		String title2 = "";
		String title3 = "";
		String title4 = "";
		int value = 0;
		int upper = 0;

		progressForm = null;

		if (hideTransferStats) {
			buildProgressForm(true, title1, StringTable.get(200), title2, title3, value, upper);
			return;
		}

		// K is the total and KK the amount received, both in KiB. Integer division makes a size
		// under 1024 bytes give K = 0, which takes the branch without a total.
		long K = size / 1024;
		long KK = fileLength / 1024;
		long now = System.currentTimeMillis();
		long elapsed = now - startTime;
		long speed = 0;
		if (sizeKnown) {
			if (size <= 0) {
				title1 = "";
				title2 = StringTable.get(201);
				title2 += "?";
				title3 = "";
				title4 = "";
				value = 0;
				upper = 0;
			} else {
				title1 = "";
				title2 = StringTable.get(201) + K + StringTable.get(159);
				title3 = "";
				title4 = "";
				value = 0;
				upper = (int) K;
			}
		} else {
			if (elapsed != 0) {
				// Bytes per second since startTime, e.g. fileLength 300000, startLength 100000 and
				// 4000 ms elapsed give 1000*200000/4000 = 50000.
				speed = (int) (1000 * (fileLength - startLength) / elapsed);
			}
			if (K > 0) {
				// startLength bytes were downloaded at startTime
				long etr = 0;
				if (speed != 0) {
					// Remaining seconds, e.g. K 2000, KK 500 and speed 51200 give 1024*1500/51200
					// = 30, shown as 0:30.
					etr = 1024 * (K - KK) / speed; // in secs
				} else {
					// With zero speed the remaining KiB times 1024 is used, as if one byte arrived
					// per second.
					etr = 1024 * (K - KK);
				}
				// abs keeps minutes and seconds non-negative when KK exceeds K.
				long etrm = Math.abs(etr) / 60;
				long etrs = Math.abs(etr) % 60;
				// Pads seconds to two digits, so 65 s shows as 1:05.
				String etrz = (etrs < 10 ? "0" : "");
				// File size = K KiB
				title1 = (KK * 100 / K) + "%";
				title2 = KK + StringTable.get(159) + "/" + K + StringTable.get(159);
				title3 = StringTable.get(202) + etrm + ":" + etrz + etrs;
				title4 = StringTable.get(203) + speed + StringTable.get(204);
				value = (int) KK;
				upper = (int) K;
			} else {
				title1 = "";
				title2 = KK + StringTable.get(159);
				title3 = StringTable.get(203) + speed + StringTable.get(204);
				title4 = "";
				value = 0;
				upper = (int) K;
			}
		}
		buildProgressForm(hideTransferStats, title1, title2, title3, title4, value, upper);
	} /** End of showProgress */

	private void buildProgressForm (
		boolean hideTransferStats, String title1, String title2, String title3, String title4, int value, int upper) {

		progressForm = new Form(StringTable.get(207) + title1);
		progressForm.append(KeyEncoder.decode(requestUrl));
		// A Gauge needs a positive maximum, so 1 is used when no total is known.
		progressForm.append(new Gauge(title2, false, (upper > 0 ? upper : 1), value));
		// A cancelled (paused) transfer gets the paused title suffix and only the resume command.
		// A running one gets pause and cancel, plus resume when the dirty option is on.
		if (transfer.isCancelled()) {
			progressForm.setTitle(StringTable.get(207) + title1 + StringTable.get(208));
			progressForm.addCommand(resumeCommand);
		} else {
			progressForm.addCommand(pauseCommand);
			if (AppMain.dirty) progressForm.addCommand(resumeCommand);
			progressForm.addCommand(cancelDownloadCommand);
			if (!title3.equals("")) {
				StringItem si1 = new StringItem(title3 + "\n", "");
				si1.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
				progressForm.append(si1);
			}
			StringItem si2 = new StringItem(title4, "");
			si2.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
			progressForm.append(si2);
		}
		// In hidden-stats mode showProgress passes true, so the range line is left out.
		if (!hideTransferStats)
			progressForm.append(new StringItem(StringTable.get(209), rangeSupported?StringTable.get(152):StringTable.get(153)));
		progressForm.setCommandListener(this);
		AppMain.show(progressForm);
	} /** End of buildProgressForm */

	/**
	 * Needs a form already built by showProgress, which sets progressForm to null before
	 * rebuilding it.
	 */
	public final void showFinishedCommands () {
		progressForm.removeCommand(pauseCommand);
		progressForm.removeCommand(cancelDownloadCommand);
		progressForm.addCommand(resumeCommand);
	} /** End of showFinishedCommands */

	/**
	 * Returns to the main form. A null argument changes nothing. Otherwise the argument becomes
	 * the prefix and is joined to the existing path or, if that is empty, to the URL.
	 */
	public final void appendUrl (String file) {
		AppMain.show(mainForm);
		if (file == null) { return; }
		pathPrefix = file;
		// The text goes through KeyEncoder.decode and then encode before being appended.
		if (!pathField.getString().equals("")) {
			pathField.setString(file + KeyEncoder.encode(KeyEncoder.decode(pathField.getString())));
		} else {
			pathField.setString(file + KeyEncoder.encode(KeyEncoder.decode(currentUrl)));
		}
	} /** End of appendUrl */

	/**
	 * The listener is set only on platforms 1 to 3, so each URL edit there also rebuilds the
	 * default path from prefix plus encoded URL.
	 */
	public final void itemStateChanged (Item item) {
		if (item.equals(urlField)) {
			requestUrl = urlField.getString();
			currentUrl = requestUrl;
			if (AppMain.platform != 0) {
				pathField.setString(pathPrefix + KeyEncoder.encode(KeyEncoder.decode(currentUrl)));
			}
		}
	} /** End of itemStateChanged */

	/** Shows the main form again with the last request URL */

	public final void restoreForm () {
		// requestUrl holds the last request, so after a redirect the form shows the final URL.
		currentUrl = requestUrl;
		urlField.setString(currentUrl);
		// Construct default filename to follow current prefix
		if (AppMain.platform != 0 && AppMain.platform != 4) {
			pathField.setString(pathPrefix + KeyEncoder.encode(KeyEncoder.decode(currentUrl)));
			optionGroup.setSelectedIndex(0, AppMain.resume);
			optionGroup.setSelectedIndex(1, AppMain.dirty);
		}
		AppMain.show(mainForm);
		BacklightController.startFlash();
	} /** End of restoreForm */

	/** Launch an alert */

	public final void showErrorAlert(final int fileLength, final long K, final boolean rangeSupported) {
		// render alert and handle options
		String alertMessage;
		// Three outcomes: both arguments -1 gives a two-choice alert with its own title;
		// fileLength at or above K gives no alert; otherwise the message lists both sizes and
		// offers stop and continue when ranges are supported, or continue alone when they are not.
		Alert alert = new Alert(StringTable.get(215), "", null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		// In commandAction, stop calls transfer.setActive(true); continue calls setActive(false)
		// and returns to the main form.
		stopCommand = new Command(StringTable.get(152), Command.OK, 0);
		alert.setCommandListener(this);
		if (fileLength == -1 && K == -1) {
			alert.setTitle(StringTable.get(273));
			alertMessage = StringTable.get(272);
			alert.addCommand(stopCommand);
			continueCommand = new Command(StringTable.get(153), Command.CANCEL, 1);
		} else {
			// Nothing is shown, e.g. fileLength 5000 and K 4000, so the flag is cleared here.
			if (fileLength >= K) {
				alertShowing = false;
				return;
			}
			if (!rangeSupported) {
				alertMessage = StringTable.get(210)
					+ "\n"
					+ StringTable.get(211) + fileLength
					+ "\n"
					+ StringTable.get(212) + K;
				// When continue is the only choice it is an OK-type command.
				continueCommand = new Command(StringTable.get(149), Command.OK, 0);
			} else {
				alertMessage = StringTable.get(213)
					+ "\n"
					+ StringTable.get(211) + fileLength
					+ "\n"
					+ StringTable.get(212) + K
					+ "\n"
					+ StringTable.get(214);
				alert.addCommand(stopCommand);
				continueCommand = new Command(StringTable.get(153), Command.CANCEL, 1);
			}
		}
		alert.addCommand(continueCommand);
		alert.setString(alertMessage);
		AppMain.show(alert);
		BacklightController.startFlash();
	} /** End of showErrorAlert */

	/**
	 * Only platforms 1, 2 and 3 have a transfer class. Elsewhere transfer stays null and Go
	 * returns without doing anything.
	 */
	private void createTransfer() {
		try {
			switch (AppMain.platform) {
				case 1: {
					transfer = new DownloadTask(this);
					break;
				}
				case 2: {
					transfer = new SiemensTransfer(this);
					break;
				}
				case 3: {
					transfer = new HttpDownloader(this);
					break;
				}
				default: /** no file transfer on other platforms */ {
					break;
				}
			}
		} catch (Exception e) {
			AppMain.showAlert("", StringTable.get(262) + e + StringTable.get(263), mainForm);
			transfer = null;
		}
	} /** End of createTransfer */

	/** Opens connection to the given uri */

	public final HttpConnection openConnection() {
		// Follows redirects, sending the previous URL as Referer and the last Set-Cookie as
		// Cookie. On a non-redirect response the probe is closed and a new connection to the same
		// URL, carrying only User-Agent, is returned unread. Returns null when cancelled or on
		// IOException.
		HttpConnection h = null;
		String c = null;
		String r = null;
		int n = 0;
		// This method never reads Accept-Ranges, so rangeSupported is always true after it.
		rangeSupported = true;
		acceptRanges = null;
		requestUrl = currentUrl;
		try {
			do {
				// r keeps this hop's URL so the next request sends it as Referer; on the first
				// pass it equals the request itself.
				r = requestUrl;
				if (n > 0) {
					// A relative Location is prefixed with KeyEncoder.baseUrl of the previous
					// request URL.
					if (currentUrl.indexOf("://") == (-1)) {
						currentUrl = KeyEncoder.baseUrl(requestUrl) + currentUrl;
					}
					requestUrl = currentUrl;
				}
				// Mode = Read-write
				h = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
				if (h == null) return h;
				bytesTransferred += (currentUrl.length() + 120);
				if (c != null) {
					h.setRequestProperty("Cookie", c);
				}
				if (r != null) {
					h.setRequestProperty("Referer", r);
				}
				if (StringTable.userAgent == null || StringTable.userAgent.equals("")) {
					StringTable.userAgent = "Opera/8.50 (Win32; U)";
				}
				h.setRequestProperty("User-Agent", StringTable.userAgent);
				n++;
				// Checked before getHeaderField, which is the call that sends the request on an
				// HttpConnection, so a cancelled transfer sends nothing here.
				if (transfer.isCancelled()) {
					h.close();
					h = null;
					return h;
				}
				c = h.getHeaderField("Set-Cookie");
				responseCode = h.getResponseCode();
				// Only 301, 302 and 307 count as redirects; every other code, including errors,
				// ends the loop with a connection.
				if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
					currentUrl = h.getHeaderField("Location");
					h.close();
					// A chain that ends here (no Location, or the fifth redirect) gives no connection.
					h = null;
				} else {
					h.close();
					// This second request carries neither Cookie nor Referer.
					h = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
					h.setRequestProperty("User-Agent", StringTable.userAgent);
					break;
				}
			} while (currentUrl != null && n < 5);
		} catch (IOException e) {
			try {
				if (h != null) { h.close(); }
			} catch (IOException ce) { }
			h = null;
		}

		return h;
	} /** End of openConnection */

	/** Makes a connection for the headers */

	private void fetchHeaders () {
		// Follows the same redirect walk as openConnection, but also sends Range: bytes=0- and
		// reads Accept-Ranges on each hop, for up to eleven requests. The last response's headers
		// are formatted into a report shown over the main form, and the URL and path fields move
		// to the final URL.
		String u = "";
		HttpConnection h = null;
		String c = null;
		String r = null;
		int n;
		rangeSupported = true;
		acceptRanges = null;
		requestUrl = currentUrl;
		try {
			n = 0;
			do {
				r = requestUrl;
				if (n > 0) {
					if (currentUrl.indexOf("://") == (-1)) {
						currentUrl = KeyEncoder.baseUrl(requestUrl) + currentUrl;
					}
					requestUrl = currentUrl;
				}
				h = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
				// A null connection becomes the generic failure alert through the catch below.
				if (h == null)  { throw new Exception(); }
				if (c != null) {
					h.setRequestProperty("Cookie", c);
				}
				if (r != null) {
					h.setRequestProperty("Referer", r);
				}
				if (StringTable.userAgent == null || StringTable.userAgent.equals("")) {
					StringTable.userAgent = "Opera/8.50 (Win32; U)";
				}
				h.setRequestProperty("User-Agent", StringTable.userAgent);
				h.setRequestProperty("Range", "bytes=0-");
				bytesTransferred += (currentUrl.length() + 120);
				n++;
				// only check for string if getHeaderField not null
				acceptRanges = h.getHeaderField("Accept-Ranges");
				// A missing header means unsupported; any value except "none", in any case, means
				// supported.
				rangeSupported = (((acceptRanges != null) && !(acceptRanges.toUpperCase().equals("NONE"))) ? true : false);
				c = h.getHeaderField("Set-Cookie");
				responseCode = h.getResponseCode();
				if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
					currentUrl = h.getHeaderField("Location");
					h.close();
				} else {
					break;
				}
			} while (currentUrl != null && n <= 10);
			// Other fields: last-modified, date, etc
			u = (
				StringTable.get(264)
				+ requestUrl + "\n\n"
				+ StringTable.get(265) + formatDate(h.getDate()) + "\n\n"
				+ StringTable.get(266) + formatDate(h.getLastModified()) + "\n\n"
				+ StringTable.get(267) + h.getResponseMessage() + "\n\n"
				+ StringTable.get(268) + h.getResponseCode() + "\n\n"
				+ StringTable.get(269) + (int)h.getLength() + "\n\n"
				+ StringTable.get(rangeSupported?185:186)
			);
			fetchCount += (u.length() + 200);
			// Brings the form up to date with where the redirects ended.
			currentUrl = requestUrl;
			urlField.setString(currentUrl);
			if (AppMain.platform != 0) {
				pathField.setString(pathPrefix + KeyEncoder.encode(KeyEncoder.decode(currentUrl)));
			}
			AppMain.showAlert(StringTable.get(216), u, mainForm);
		} catch (Exception e) {
			// Any failure, including one while reading headers for the report, gives the same
			// generic alert.
			AppMain.showAlert(StringTable.get(187), StringTable.get(188), mainForm);
		} finally {
			// Connection closing
			try {
				if (h != null) { h.close(); }
			} catch (IOException e) { }
		} // end: try-catch-finally
	} /** End of fetchHeaders */

	/**
	 * Pads values below 10, so 7 becomes "07"; a four-digit year passes through unchanged.
	 */
	private static String twoDigits (int in) {
		return (in < 10 ? "0" : "") + in;
	} /** End of twoDigits */

	/**
	 * Formats as day/month/year hour:minute:second in the default Calendar time zone. A 0 input,
	 * as HttpConnection returns for a missing date header, gives the epoch.
	 */
	public static String formatDate (long input) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(input));
		String date = twoDigits(c.get(Calendar.DATE));
		// Calendar months start at zero, hence the +1.
		date += "/" + twoDigits(c.get(Calendar.MONTH) + 1);
		date += "/" + twoDigits(c.get(Calendar.YEAR));
		date += " " + twoDigits(c.get(Calendar.HOUR_OF_DAY));
		date += ":" + twoDigits(c.get(Calendar.MINUTE));
		date += ":" + twoDigits(c.get(Calendar.SECOND));
		return date;
	} /** End of formatDate */

	/**
	 * Big-endian two bytes per char, e.g. 'A' (0x0041) becomes 0x00, 0x41; the output is always
	 * twice the string length.
	 */
	private static byte[] toBytes (String s) {
		byte[] r = new byte[2*s.length()];
		for (int i = 0, j = 0; i < r.length; i += 2, j++) {
			char c = s.charAt(j);
			r[i] = (byte)(c >> 8);
			r[i+1] = (byte)(c & 0x00FF);
		}
		return r;
	} /** End of toBytes */

	/**
	 * Reverses toBytes by pairing bytes. An odd-length array throws at the last pair, which
	 * loadBookmarks absorbs.
	 */
	private static String fromBytes (byte[] in) {
		String out = "";
		for (int i = 0; i < in.length; i += 2) {
			// Masking the low byte stops negative bytes from sign-extending over the high byte.
			out += (char)((in[i] << 8) | (0xFF & in[i+1]));
		}
		return out;
	} /** End of fromBytes */

	/**
	 * Decodes the single record and splits it into triples of newline-terminated fields. A field
	 * with no newline makes indexOf return -1 and substring throw; the exception is swallowed, and
	 * triples already added are kept.
	 */
	private void loadBookmarks () {
		String recordName = "modsdh";
		RecordStore recordStore = null;
		try {
			// Creating the store when missing means a first run sees zero records and loads
			// nothing.
			recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore == null || bookmarks == null) return;
			byte[] data = null;
			// saveBookmarks recreates the store before adding, so its single record always gets ID
			// 1.
			if (recordStore.getNumRecords() == 1) {
				data = recordStore.getRecord(1);
				if (data == null || data.length == 0) return;
				String input = fromBytes(data);
				int start = 0, stop = 0;
				int len = input.length();
				while (start < len) {
					String[] bm = new String[3];
					// Each bookmark uses exactly three newline-ended fields, matching the three
					// separators written per entry.
					stop = input.indexOf("\n", start);
						bm[0] = input.substring(start, stop);
						start = stop + 1;
					stop = input.indexOf("\n", start);
						bm[1] = input.substring(start, stop);
						start = stop + 1;
					stop = input.indexOf("\n", start);
						bm[2] = input.substring(start, stop);
						start = stop + 1;
					bookmarks.addElement(bm);
				}
			}
		} catch (RuntimeException e) { /* conversion exception */
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) { recordStore.closeRecordStore(); }
			} catch (Exception e) { }
		}
	} /** End of loadBookmarks */

	/**
	 * Deletes and recreates the whole store. An empty list leaves zero records, so the next load
	 * yields none.
	 */
	public static void saveBookmarks () {
		String recordName = "modsdh";
		RecordStore recordStore = null;
		try {
			// A missing store on first save is expected and ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		}
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore == null) return;
			// Only the triple of each entry is written; order matches the Vector, so the 30-entry
			// eviction order survives a reload.
			if (bookmarks != null && !bookmarks.isEmpty()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len = bookmarks.size();
				for (int i = 0; i < len; i++) {
					String[] bm = (String[])bookmarks.elementAt(i);
					out.write(toBytes(bm[0]));
					// The 0 byte followed by '\n' forms the pair 0x000A, which fromBytes reads
					// back as a single '\n' separating fields.
					out.write((int)'\0');
					out.write((int)'\n');
					out.write(toBytes(bm[1]));
					out.write((int)'\0');
					out.write((int)'\n');
					out.write(toBytes(bm[2]));
					out.write((int)'\0');
					out.write((int)'\n');
				}
				recordStore.addRecord(out.toByteArray(), 0, out.toByteArray().length);
			}
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) { recordStore.closeRecordStore(); }
			} catch (Exception e) { }
		}
	} /** End of saveBookmarks */

	/**
	 * Every command first refreshes pathPrefix and currentUrl from the form fields, before any
	 * branch reads them.
	 */
	public final void commandAction (Command command, Displayable displayable) {
		// KeyEncoder.baseUrl is applied to the path text to get its directory part.
		pathPrefix = KeyEncoder.baseUrl(pathField.getString());
		currentUrl = urlField.getString();
		if (command == goCommand) {
			if (transfer == null) {
				createTransfer();
				if (transfer == null) return;
			}
			String path = pathField.getString();
			// Platform 1 has no proxy group, so proxy use is forced off there.
			AppMain.useProxy = (AppMain.platform != 1 ? proxyGroup.isSelected(0) : false);
			AppMain.resume = optionGroup.isSelected(0);
			AppMain.dirty = optionGroup.isSelected(1);
			// With the dirty option set, Go leaves at once for returnScreen instead of staying on
			// the form.
			if (AppMain.dirty) {
				AppMain.show(returnScreen);
			}
			// Only the running download's progress shows again, and only while the user watches it.
			stopped = false;
			progressForm = null;
			// Begin transfer, passing downloadDestination path
			transfer.start(path);
			// Add bookmark
			boolean dupFound = false;
			// Duplicates are matched by URL alone, so the same URL with a new path is not recorded
			// again.
			for (int i = 0, len = bookmarks.size(); i < len; i++) {
				String[] bm = (String[])bookmarks.elementAt(i);
				if (bm != null) {
					if (bm[0].equals(currentUrl)) {
						dupFound = true;
						break;
					}
				}
			}
			if (!dupFound) {
				String[] bm = new String[3];
				bm[0] = currentUrl;
				bm[1] = path;
				bm[2] = "-/-";
				// At the cap the oldest entry at index 0 is dropped, so the 31st new URL evicts
				// the first.
				if (bookmarks.size() == 30) bookmarks.removeElementAt(0);
				bookmarks.addElement(bm);
				AppMain.bookmarksChanged = true;
			}
		} else if (command == saveCommand) {
			// Save copies the URL text to the shared Clipboard; Load pastes it back only if it is
			// non-empty.
			if (urlField != null && urlField.size() > 0) {
				Clipboard.text = urlField.getString();
			}
		} else if (command == loadCommand) {
			if (urlField != null && Clipboard.text.length() > 0) {
				urlField.setString(Clipboard.text);
			}
		} else if (command == infoCommand) {
			// Get file info
			Thread c = new Thread(new Runnable() { public final void run () { fetch(DownloadController.this); } });
			c.start();
		} else if (command == browseCommand) {
			midlet.openScreen(1, null);
		} else if (command == bookmarksCommand) {
			// Show bookmarks list
			if (bookmarks == null || bookmarks.isEmpty()) return;
			// Entries follow the Vector order, so the selected List index is also the bookmark
			// index.
			List l = new List(StringTable.get(217), List.IMPLICIT);
			l.setSelectCommand(selectCommand);
			l.addCommand(removeCommand);
			l.addCommand(detailsCommand);
			l.addCommand(openCommand);
			l.setCommandListener(this);
			for (int i = 0, len = bookmarks.size(); i < len; i++) {
				String[] bm = (String[])bookmarks.elementAt(i);
				l.append(bm[0], null);
			}
			AppMain.show(l);
		} else if (command == selectCommand) {
			if (displayable instanceof List) {
				List l = (List)displayable;
				int selIndex = l.getSelectedIndex();
				// Fills both URL and path from the chosen entry.
				String[] bm = (String[])bookmarks.elementAt(selIndex);
				urlField.setString(bm[0]);
				pathField.setString(bm[1]);
				AppMain.show(mainForm);
			}
		} else if (command == detailsCommand) {
			if (displayable instanceof List) {
				List l = (List)displayable;
				int selIndex = l.getSelectedIndex();
				String[] bm = (String[])bookmarks.elementAt(selIndex);
				AppMain.showAlert("", StringTable.get(189) + bm[0] + StringTable.get(218) + bm[1], mainForm);
			}
		} else if (command == removeCommand) {
			if (displayable instanceof List) {
				List l = (List)displayable;
				if (l.size() == 0) return;
				int i = l.getSelectedIndex();
				// -1 means nothing is selected.
				if (i == -1) return;
				try {
					bookmarks.removeElementAt(i);
					AppMain.bookmarksChanged = true;
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					AppMain.show(mainForm);
				}
				// Calling back with bookmarksCommand builds a new List that reflects the removal.
				if (!bookmarks.isEmpty()) {
					// Rebuild the bookmarks list
					commandAction(bookmarksCommand, l);
					return;
				} else {
					AppMain.show(mainForm);
				}
			}
		} else if (command == okCommand || command == openCommand) {
			AppMain.show(mainForm);
		} else if (command == cancelCommand) {
			AppMain.show(returnScreen);
		} else if (command == resumeCommand) {
			// Without the dirty option, Resume keeps the progress screen until the transfer
			// reports it is finished, then shows the main form.
			stopped = false;
			if (AppMain.dirty) {
				AppMain.show(returnScreen);
			} else {
				if (!transfer.isFinished()) return;
				AppMain.show(mainForm);
			}
		} else if (command == pauseCommand) {
			// After cancel, the next progress form shows the paused title and only Resume.
			transfer.cancel();
			AppMain.dirty = false;
			return;
		} else if (command == cancelDownloadCommand) {
			// Cancels, closes streams and stops the transfer, then clears both flags and returns
			// to the main form.
			transfer.cancel();
			transfer.closeStreams();
			transfer.stop();
			stopped = false;
			AppMain.dirty = false;
			AppMain.show(mainForm);
		} else if (command == stopCommand) {
			// Stop and continue come only from the alert built in showErrorAlert.
			transfer.setActive(true);
			alertShowing = false;
			if (!AppMain.dirty) return;
			AppMain.show(returnScreen);
		} else if (command == continueCommand) {
			// AlertListener
			transfer.setActive(false);
			alertShowing = false;
			AppMain.show(mainForm);
		}
	} /** End of commandAction */

	/**
	 * Static entry used by the Info thread to run fetchHeaders on the given controller.
	 */
	public static void fetch (DownloadController controller) {
		controller.fetchHeaders();
	} /** End of fetch */
} /** End of DownloadController */
