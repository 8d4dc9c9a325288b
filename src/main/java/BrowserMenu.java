/*
 * Builds and runs the browser's settings menus as MIDP LCDUI screens. A main list leads to three
 * sub-lists, and chosen entries open forms for backlight timing, proxy and server host, a dotted
 * address, usage statistics, key mapping and page text. One commandAction serves every screen: it
 * first handles Back, clear, Save, Cancel, dismiss and site commands by identity, then, for List
 * screens, acts on the selected entry by its label text. menuState records which list is current,
 * and showCurrentMenu rebuilds that list or, for negative states, returns to the canvas. Edited
 * values are copied into static fields of AppMain, StringTable and BacklightController and then
 * persisted.
 */
import java.util.Vector;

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
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registered as command listener on every screen it builds, and as item state listener on the
 * backlight and proxy forms. Both callbacks therefore tell screens and items apart by identity
 * with the stored fields.
 */
public final class BrowserMenu implements CommandListener, ItemStateListener {
	/**
	 * The list a form was opened from. Save, Cancel and dismiss on a form show it again. It is set
	 * by the label dispatch before a form opens and when a keyList entry is chosen.
	 */
	private Displayable currentDisplayable;
	/**
	 * Selects what showCurrentMenu shows: 0 the main list; 1, 2 and 3 the lists of showCacheMenu,
	 * showSaveMenu and showToolsMenu; -1 and -2 the canvas. The constructor resets it to 0.
	 */
	public int menuState = -1;
	public TextField addressField;
	/**
	 * Shared by the statistics screen and the address editor, and replaced on each rebuild. Only
	 * the address editor adds saveCommand, so only it reaches the Save branch that reads
	 * addressField.
	 */
	public Form infoForm;
	private Command selectCommand = new Command(StringTable.get(148), Command.OK, 1);
	private Command backCommand = new Command(StringTable.get(149), Command.BACK, 0);
	private Command clearCacheCommand = new Command(StringTable.get(150), Command.ITEM, 1);
	/**
	 * When StringTable.uiMode is 3, the close and cancel commands use ITEM type instead of BACK,
	 * which lets the device place them differently.
	 */
	private Command closeCommand = new Command(StringTable.get(151), (StringTable.uiMode == 3) ? Command.ITEM : Command.BACK, 0);
	private Command dismissCommand = new Command(StringTable.get(153), Command.BACK, 0);
	private Command saveCommand = new Command(StringTable.get(154), Command.OK, 1);
	private Command cancelCommand = new Command(StringTable.get(155), (StringTable.uiMode == 3) ? Command.ITEM : Command.BACK, 1);
	private Command siteCommand = new Command(StringTable.get(277), Command.ITEM, 1);
	private Command deleteSiteCommand = new Command(StringTable.get(278), Command.ITEM, 1);
	/**
	 * Rebuilt on each showMemoryForm call. The gauge edits BacklightController.flashPeriod in the
	 * range 0 to 180, raised to at least 10 after any change. The choice edits
	 * BacklightController.active.
	 */
	private Form memoryForm;
	private Gauge memoryGauge;
	private ChoiceGroup memoryChoice;
	/**
	 * Rebuilt on each showDiskForm call. The gauge edits timeoutMinutes in the range 0 to 60,
	 * raised to at least 1 after any change. The choice edits BacklightController.enabled.
	 */
	private Form diskForm;
	private Gauge diskGauge;
	private ChoiceGroup diskChoice;
	private Form proxyForm;
	private ChoiceGroup proxyToggle;
	private TextField proxyHostField;
	/**
	 * proxyListChoice and proxyCustomField are created only when AppMain.serverHosts has entries.
	 */
	private ChoiceGroup proxyListChoice;
	private TextField proxyCustomField;
	private AppMain controller;
	private List keyList;
	private List keyAssignList;
	/**
	 * The digit, 0 to 9, of the key being reassigned, read from the chosen keyList label; it
	 * starts at -1. useAltKey is set when that label had the '#' prefix, and it selects
	 * altKeyActions instead of keyActions.
	 */
	private int selectedKeySlot = -1;
	private boolean useAltKey = false;

	/**
	 * Keeps the owner, which the dispatch uses to open other screens and to drop its files,
	 * downloads and sender when statistics are cleared.
	 */
	public BrowserMenu(AppMain owner) {
		this.controller = owner;
		this.menuState = 0;
	}

	/**
	 * Builds a new list on each call. Selection fires selectCommand, which commandAction does not
	 * handle by identity, so it falls through to the label dispatch.
	 */
	private void showMainMenu() {
		List mainMenu = new List(StringTable.get(124), List.IMPLICIT);
		mainMenu.addCommand(this.closeCommand);
		mainMenu.setSelectCommand(this.selectCommand);
		mainMenu.append(StringTable.get(125), null);
		mainMenu.append(StringTable.get(126), null);
		mainMenu.append(StringTable.get(127), null);
		// The entries depend on platform. Dispatch matches labels, not positions, so varying
		// indexes are fine.
		if (AppMain.platform == 3) {
			mainMenu.append(StringTable.get(128), null);
		}
		if (AppMain.platform == 2 || AppMain.platform == 1) {
			mainMenu.append(StringTable.get(129), null);
		}
		// The entry at index 130 closes each list. Choosing it, or closeCommand, moves menuState
		// up one level.
		mainMenu.append(StringTable.get(130), null);
		mainMenu.setCommandListener(this);
		this.menuState = 0;
		AppMain.show(mainMenu);
	}

	private void showCacheMenu() {
		List cacheMenu = new List(StringTable.get(125), List.IMPLICIT);
		cacheMenu.setSelectCommand(this.selectCommand);
		cacheMenu.addCommand(this.closeCommand);
		cacheMenu.append(StringTable.get(131), null);
		cacheMenu.append(StringTable.get(132), null);
		// This entry is offered only when both a login name and a password are non-empty.
		if ((!AppMain.loginName.equals("")) && (!AppMain.loginPassword.equals(""))) {
			cacheMenu.append(StringTable.get(280), null);
		}
		cacheMenu.append(StringTable.get(130), null);
		cacheMenu.setCommandListener(this);
		this.menuState = 1;
		AppMain.show(cacheMenu);
	}

	private void showSaveMenu() {
		List saveMenu = new List(StringTable.get(126), List.IMPLICIT);
		saveMenu.addCommand(this.closeCommand);
		saveMenu.setSelectCommand(this.selectCommand);
		// With networkMode 0, only the last four entries are listed. Entry 133 also needs storage
		// enabled, at least one stored page, and a current page that is not local.
		if (AppMain.networkMode != 0) {
			if (AppMain.storageEnabled && PageStore.count() > 0) {
				if (AppMain.canvas != null && AppMain.canvas.view != null && AppMain.canvas.view.page != null && !AppMain.canvas.view.page.isLocal()) {
					saveMenu.append(StringTable.get(133), null);
				}
			}
			saveMenu.append(StringTable.get(134), null);
		}
		saveMenu.append(StringTable.get(135), null);
		saveMenu.append(StringTable.get(282), null);
		saveMenu.append(StringTable.get(308), null);
		saveMenu.append(StringTable.get(130), null);
		saveMenu.setCommandListener(this);
		this.menuState = 2;
		AppMain.show(saveMenu);
	}

	private void showToolsMenu() {
		List toolsMenu = new List(StringTable.get(127), List.IMPLICIT);
		toolsMenu.addCommand(this.closeCommand);
		toolsMenu.setSelectCommand(this.selectCommand);
		// Entry 136 appears only when networkMode is non-zero.
		if (AppMain.networkMode != 0) {
			toolsMenu.append(StringTable.get(136), null);
		}
		toolsMenu.append(StringTable.get(137), null);
		toolsMenu.append(StringTable.get(138), null);
		toolsMenu.append(StringTable.get(274), null);
		toolsMenu.append(StringTable.get(32), null);
		toolsMenu.append(StringTable.get(287), null);
		toolsMenu.append(StringTable.get(130), null);
		toolsMenu.setCommandListener(this);
		this.menuState = 3;
		AppMain.show(toolsMenu);
	}

	/**
	 * State -1 also sends BrowserPage.backCommand to the canvas, as if it had been pressed there.
	 * Both negative states reset menuState to 0, so the next opening starts at the main list. A
	 * value outside -2 to 3 shows nothing.
	 */
	public final void showCurrentMenu() {
		switch (this.menuState) {
			case -2:
				AppMain.show(AppMain.canvas);
				this.menuState = 0;
				break;
			case -1:
				AppMain.show(AppMain.canvas);
				AppMain.canvas.commandAction(BrowserPage.backCommand, AppMain.canvas);
				this.menuState = 0;
				break;
			case 0:
				this.showMainMenu();
				break;
			case 1:
				this.showCacheMenu();
				break;
			case 2:
				this.showSaveMenu();
				break;
			case 3:
				this.showToolsMenu();
		}
	}

	private void showStatistics() {
		String memoryUnit = StringTable.get(158);
		String bytesUnit = StringTable.get(159);
		String totalUnit = memoryUnit;
		String downloadUnit = memoryUnit;
		String cacheUnit = memoryUnit;
		String maxCacheUnit = memoryUnit;
		String freeSpaceUnit = memoryUnit;
		// The total is the sum of the four counters, taken before any of them is scaled.
		long totalBytes = DownloadController.fetchCount + DownloadController.bytesTransferred + StringTable.cacheUsed + StringTable.cacheFree;
		long downloadedBytes = DownloadController.fetchCount;
		long freeSpace = DownloadController.bytesTransferred;
		long cacheSize = StringTable.cacheUsed;
		long maxCacheSize = StringTable.cacheFree;
		long totalSize = totalBytes;
		// values from 100 KB upwards are shown in the larger unit
		if (totalBytes >= 100 * 1024) {
			// From 102400 upward, a figure is divided by 1024 and given the unit at index 159
			// instead of 158. For example, 150000 becomes 146 by integer division, while 102399
			// stays unscaled.
			totalSize = totalBytes / 1024;
			totalUnit = bytesUnit;
		}
		if (downloadedBytes >= 100 * 1024) {
			downloadedBytes /= 1024;
			downloadUnit = bytesUnit;
		}
		if (cacheSize >= 100 * 1024) {
			cacheSize /= 1024;
			cacheUnit = bytesUnit;
		}
		if (maxCacheSize >= 100 * 1024) {
			maxCacheSize /= 1024;
			maxCacheUnit = bytesUnit;
		}
		if (freeSpace >= 100 * 1024) {
			freeSpace /= 1024;
			freeSpaceUnit = bytesUnit;
		}
		// Rebuilt on each call, so clearCacheCommand can show the zeroed figures by calling this
		// again.
		this.infoForm = null;
		this.infoForm = new Form(StringTable.get(137));
		this.infoForm.addCommand(this.clearCacheCommand);
		this.infoForm.addCommand(this.backCommand);
		StringItem cacheItem = new
		StringItem(StringTable.get(162), new
		StringBuffer().append(cacheSize).append(cacheUnit).append("/").append(maxCacheSize).append(maxCacheUnit).toString());
		// Font.getFont(0, 0, size) asks for the system face in plain style, medium size when
		// AppMain.mediumFont is set and small (8) otherwise. The other items here repeat this
		// choice.
		cacheItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		StringItem downloadsItem = new
		StringItem(StringTable.get(163), new
		StringBuffer().append(downloadedBytes).append(downloadUnit).append("/").append(freeSpace).append(freeSpaceUnit).toString());
		downloadsItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		this.infoForm.append(new
		StringBuffer(new
		StringBuffer().append(StringTable.get(160)).append(totalSize).append(totalUnit).append(StringTable.get(161)).toString()).toString());
		this.infoForm.append(cacheItem);
		this.infoForm.append(downloadsItem);
		StringItem runtimeItem = new
		StringItem(StringTable.get(165), new
		StringBuffer().append(Runtime.getRuntime().freeMemory()).append(memoryUnit).toString());
		runtimeItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		StringItem heapItem = new
		StringItem(StringTable.get(290), new
		StringBuffer().append(StringTable.memoryLimit).append(memoryUnit).append(StringTable.staticMemory ? " (Static)" : " (Dynamic)").toString());
		heapItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		StringItem totalMemoryItem = new
		StringItem(StringTable.get(166), new
		StringBuffer().append(Runtime.getRuntime().totalMemory()).append(memoryUnit).toString());
		totalMemoryItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		this.infoForm.append(new
		StringBuffer(StringTable.get(164)).toString());
		this.infoForm.append(runtimeItem);
		this.infoForm.append(heapItem);
		this.infoForm.append(totalMemoryItem);
		this.infoForm.setCommandListener(this);
		AppMain.show(this.infoForm);
	}

	/**
	 * The interactive gauge starts at BacklightController.flashPeriod. Its label carries the
	 * value, and itemStateChanged rewrites it while the gauge moves. Nothing is stored until Save.
	 */
	private void showMemoryForm() {
		this.memoryForm = new Form(StringTable.get(167));
		this.memoryGauge = new Gauge(new StringBuffer().append(StringTable.get(168)).append(BacklightController.flashPeriod).append(StringTable.get(173)).toString(), true, 180, BacklightController.flashPeriod);
		this.memoryForm.append(this.memoryGauge);
		this.memoryChoice = new ChoiceGroup(StringTable.get(169), Choice.MULTIPLE);
		this.memoryChoice.append(StringTable.get(170), null);
		this.memoryChoice.setSelectedIndex(0, BacklightController.active);
		this.memoryForm.append(this.memoryChoice);
		this.memoryForm.addCommand(this.saveCommand);
		this.memoryForm.addCommand(this.cancelCommand);
		this.memoryForm.setItemStateListener(this);
		this.memoryForm.setCommandListener(this);
		AppMain.show(this.memoryForm);
	}

	private void showDiskForm() {
		this.diskForm = new Form(StringTable.get(171));
		// The unit suffix is index 173 on platform 1 and 174 elsewhere. itemStateChanged keeps the
		// same rule when it relabels.
		this.diskGauge = new Gauge(new StringBuffer().append(StringTable.get(172)).append(BacklightController.timeoutMinutes).append(StringTable.get(AppMain.platform == 1 ? 173 : 174)).toString(), true, 60, BacklightController.timeoutMinutes);
		this.diskForm.append(this.diskGauge);
		this.diskChoice = new ChoiceGroup(StringTable.get(169), Choice.MULTIPLE);
		this.diskChoice.append(StringTable.get(170), null);
		this.diskChoice.setSelectedIndex(0, BacklightController.enabled);
		this.diskForm.append(this.diskChoice);
		this.diskForm.addCommand(this.saveCommand);
		this.diskForm.addCommand(this.cancelCommand);
		this.diskForm.setItemStateListener(this);
		this.diskForm.setCommandListener(this);
		AppMain.show(this.diskForm);
	}

	/**
	 * Gauge values are floored and the label is then rebuilt from the corrected value. For
	 * example, memoryGauge moved to 4 is set back to 10, and diskGauge moved to 0 is set back to
	 * 1.
	 */
	public final void itemStateChanged(Item selectedItem) {
		if (((Object) selectedItem).equals(this.memoryGauge)) {
			if (this.memoryGauge.getValue() <= 10) {
				this.memoryGauge.setValue(10);
			}
			selectedItem.setLabel(new
			StringBuffer().append(StringTable.get(168)).append(this.memoryGauge.getValue()).append(StringTable.get(173)).toString());
		} else if (((Object) selectedItem).equals(this.diskGauge)) {
			if (this.diskGauge.getValue() <= 1) {
				this.diskGauge.setValue(1);
			}
			selectedItem.setLabel(new
			StringBuffer().append(StringTable.get(172)).append(this.diskGauge.getValue()).append(StringTable.get(AppMain.platform == 1 ? 173 : 174)).toString());
		} else if (((Object) selectedItem).equals(this.proxyToggle)) {
			// the address field is only editable while the option is checked
			ChoiceGroup toggle = (ChoiceGroup) selectedItem;
			if (!toggle.isSelected(0)) {
				this.proxyHostField.setConstraints(TextField.UNEDITABLE);
			} else {
				this.proxyHostField.setConstraints(TextField.URL);
			}
		}
	}

	/**
	 * The preview starts at the current scroll position, with negative values treated as 0, and is
	 * cut to maxPreviewLength characters, as is the full view, which starts at 0. If no text is
	 * collected, nothing is shown.
	 */
	public static void showPageSource(boolean fullSource, boolean useRawHtml) {
		System.gc();
		// With no page loaded there is no source, and nothing is shown.
		if (AppMain.canvas.view == null || AppMain.canvas.view.page == null) return;
		Options.sourceTitle = AppMain.canvas.view.page.getTitle();
		// The length returned by setMaxSize(1024) caps the text collected for the scrolled
		// preview.
		Clipboard clipboard = new Clipboard(Options.sourceTitle, "", 1, 0);
		int maxPreviewLength = clipboard.setMaxSize(1024);
		String sourceData = null;
		if (!useRawHtml) {
			// The full view reads from position 0, and the preview from the scroll position. The
			// result is a Vector of text pieces taken from the page elements.
			Vector textLines = BookmarkManager.readOperaBookmarks(fullSource ? 0 : Math.max(AppMain.canvas.view.scrollPosition, 0), AppMain.canvas.view.page.elements, true);
			if (textLines == null || textLines.size() <= 0) return;
			String sourceText = "";
			int lineCount = textLines.size();
			for (int index = 0; index < lineCount; index++) {
				// Each piece is followed by one space, so the pieces "a", "b", "c" give "a b c "
				// before the length cut.
				sourceText = new StringBuffer().append(sourceText).append(textLines.elementAt(index)).append(" ").toString();
			}
			sourceData = sourceText.length() > maxPreviewLength ? sourceText.substring(0, maxPreviewLength) : sourceText;
		} else if (Options.rawSource != null) {
			// In raw mode, the stored raw source is converted with new String and shown without
			// the length cut.
			sourceData = new String(Options.rawSource);
		}
		if (sourceData != null) {
			clipboard.setString(sourceData);
		}
		clipboard.addCommand(BrowserPage.openCommand);
		// Paste is offered only when Clipboard.text holds a non-empty URL.
		if (Clipboard.text != null && !Clipboard.text.equals("")) {
			clipboard.addCommand(BrowserPage.pasteCommand);
		}
		clipboard.addCommand(BrowserPage.searchCommand);
		clipboard.addCommand(BrowserPage.sendCommand);
		// Next and previous commands are offered only in the full view.
		if (fullSource) {
			clipboard.addCommand(BrowserPage.nextCommand);
			clipboard.addCommand(BrowserPage.previousCommand);
		}
		clipboard.addCommand(BrowserPage.saveCommand);
		clipboard.addCommand(BrowserPage.backCommand);
		// Commands on this screen go to the canvas, not to this class, so the canvas handles all
		// of them.
		clipboard.setCommandListener(AppMain.canvas);
		AppMain.show(clipboard);
	}

	/**
	 * Fills the form from the current AppMain, Options and StringTable values. Nothing is stored
	 * until Save, when commandAction reads these fields back.
	 */
	private void showProxySettings() {
		this.proxyForm = new Form(StringTable.get(287));
		this.proxyToggle = new ChoiceGroup(StringTable.get(285), Choice.MULTIPLE);
		this.proxyToggle.append(StringTable.get(286), null);
		this.proxyForm.append(this.proxyToggle);
		this.proxyToggle.setSelectedIndex(0, AppMain.proxyEnabled);
		// Holds up to 512 characters. Its first constraints follow AppMain.proxyEnabled.
		this.proxyHostField = new TextField(StringTable.get(291), AppMain.proxyAddress, 512, AppMain.proxyEnabled ? TextField.URL : TextField.UNEDITABLE);
		this.proxyForm.append(this.proxyHostField);
		// The label depends only on whether both Options.httpProxyHost and httpProxyPort are set.
		// The item's text is empty in both cases.
		StringItem geoipItem = Options.httpProxyHost != null && Options.httpProxyPort != null ? new
		StringItem(StringTable.get(292), "") : new
		StringItem(StringTable.get(293), "");
		geoipItem.setFont(Font.getFont(0, 2, AppMain.mediumFont ? 0 : 8));
		this.proxyForm.append(geoipItem);
		this.proxyForm.append(new
		Spacer(this.proxyForm.getWidth(), 10));
		StringItem systemProxyItem = new
		StringItem(StringTable.get(288), StringTable.getProperty("microedition.http_proxy"));
		systemProxyItem.setFont(Font.getFont(0, 0, AppMain.mediumFont ? 0 : 8));
		this.proxyForm.append(systemProxyItem);
		if (AppMain.serverHosts != null && AppMain.serverHosts.length > 0) {
			// Exactly one host is selected.
			this.proxyListChoice = new ChoiceGroup(StringTable.get(289), Choice.EXCLUSIVE);
			this.proxyForm.append(this.proxyListChoice);
			boolean matchedPredefined = false;
			for (int index = 0; index < AppMain.serverHosts.length; index++) {
				this.proxyListChoice.append(AppMain.serverHosts[index], null);
				if (StringTable.baseUrl.equals(new
			StringBuffer().append("http://").append(AppMain.serverHosts[index]).append("/").toString())) {
					this.proxyListChoice.setSelectedIndex(index, true);
					matchedPredefined = true;
				}
			}
			// last entry stands for the custom host typed into the field below
			this.proxyListChoice.append(StringTable.get(297), null);
			// The custom host field holds at most 21 characters and is filled from
			// AppMain.customHost.
			this.proxyCustomField = new TextField("", "", 21, TextField.URL);
			this.proxyForm.append(this.proxyCustomField);
			this.proxyCustomField.setString(AppMain.customHost);
			// When baseUrl matched no listed host, the custom entry at index serverHosts.length is
			// selected instead.
			if (!matchedPredefined) {
				this.proxyListChoice.setSelectedIndex(AppMain.serverHosts.length, true);
			}
		}
		this.proxyForm.append("-----------");
		this.proxyForm.addCommand(this.saveCommand);
		this.proxyForm.addCommand(this.cancelCommand);
		this.proxyForm.setItemStateListener(this);
		this.proxyForm.setCommandListener(this);
		AppMain.show(this.proxyForm);
	}

	/**
	 * Lists digit keys 0 to 9 (codes 48 to 57) for the normal mapping, then again with a '#'
	 * prefix for the alternate mapping. Keys whose action has no name are left out, so positions
	 * do not match digits and commandAction reads the digit back from the label.
	 */
	private void showKeyMap() {
		this.keyList = new List(StringTable.get(32), List.IMPLICIT);
		for (int keyCode = 48; keyCode < 58; keyCode++) {
			String targetLabel = BrowserPage.actionName(AppMain.canvas.getKeyAction(keyCode, false));
			if (targetLabel != null) {
				this.keyList.append(new
			StringBuffer().append((char)keyCode).append(": ").append(targetLabel).toString(), null);
			}
		}
		for (int keyCode = 48; keyCode < 58; keyCode++) {
			String targetLabel = BrowserPage.actionName(AppMain.canvas.getKeyAction(keyCode, true));
			if (targetLabel != null) {
				this.keyList.append(new
			StringBuffer().append("#").append((char)keyCode).append(": ").append(targetLabel).toString(), null);
			}
		}
		this.keyList.addCommand(this.saveCommand);
		this.keyList.addCommand(this.cancelCommand);
		this.keyList.setCommandListener(this);
		AppMain.show(this.keyList);
	}

	/**
	 * Lists every entry of BrowserPage.actions in order, so a list index equals an action number,
	 * and preselects the key's current action. The choice is stored only when backCommand arrives
	 * from this list.
	 */
	private void showKeySlot(int keyIndex, boolean altMode) {
		this.keyAssignList = new List(StringTable.get(148), Choice.EXCLUSIVE);
		for (int index = 0; index < BrowserPage.actions.length; index++) {
			this.keyAssignList.append(BrowserPage.actionName(index), null);
		}
		this.keyAssignList.addCommand(this.closeCommand);
		this.keyAssignList.addCommand(this.backCommand);
		// The key code is rebuilt as the slot plus 48. The current action must be a valid index
		// into BrowserPage.actions.
		int currentSelection = altMode ? AppMain.canvas.getKeyAction(keyIndex + 48, true) : AppMain.canvas.getKeyAction(keyIndex + 48, false);
		this.keyAssignList.setSelectedIndex(currentSelection, true);
		this.keyAssignList.setCommandListener(this);
		AppMain.show(this.keyAssignList);
	}

	/**
	 * Prefills the field with domainA.domainB.domainC when all three parts are non-null, and
	 * leaves it empty otherwise. The two site commands are added only when networkMode is
	 * non-zero.
	 */
	private void showUrlEditor() {
		this.infoForm = null;
		this.infoForm = new Form(StringTable.get(274));
		this.addressField = new TextField(StringTable.get(275), StringTable.domainA != null && StringTable.domainB != null && StringTable.domainC != null ? new
		StringBuffer().append(StringTable.domainA).append('.').append(StringTable.domainB).append('.').append(StringTable.domainC).toString() : "", 256, TextField.ANY);
		this.infoForm.append(this.addressField);
		this.infoForm.addCommand(this.saveCommand);
		this.infoForm.addCommand(this.cancelCommand);
		if (AppMain.networkMode != 0) {
			this.infoForm.addCommand(this.siteCommand);
			this.infoForm.addCommand(this.deleteSiteCommand);
		}
		this.infoForm.setCommandListener(this);
		AppMain.show(this.infoForm);
	}

	// splits "first.second.rest" into its three parts; input without two dots is ignored
	private static void applyProxyAddress(String inputProxy) {
		// Empty input clears all three parts and is saved. When a dot is missing, the method
		// returns before StringTable.save.
		if (inputProxy.equals("")) {
			StringTable.domainA = "";
			StringTable.domainB = "";
			StringTable.domainC = "";
		} else {
			int firstDot = inputProxy.indexOf(46, 0);
			if (inputProxy.indexOf(46, firstDot + 1) == -1) return;
			// For "a.b.c.d", firstDot 1 gives domainA "a", and secondDot 3 gives domainB "b" and
			// domainC "c.d". Each post-increment moves the next start past its dot.
			StringTable.domainA = inputProxy.substring(0, firstDot++);
			int secondDot = inputProxy.indexOf(46, firstDot);
			if (secondDot == -1) return;
			StringTable.domainB = inputProxy.substring(firstDot, secondDot++);
			StringTable.domainC = inputProxy.substring(secondDot);
		}
		StringTable.save();
	}

	/**
	 * Runs in two stages: commands are first matched by identity, then List screens go through the
	 * label dispatch unless a branch returned early. Back first reshows the current menu. For
	 * keyAssignList, the list stage then replaces that menu with the key map.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.showCurrentMenu();
		} else if (command == this.clearCacheCommand) {
			DownloadController.fetchCount = 0;
			DownloadController.bytesTransferred = 0;
			StringTable.cacheUsed = 0;
			StringTable.cacheFree = 0;
			this.controller.files = null;
			this.controller.downloads = null;
			if (this.controller.smsSender != null) {
				this.controller.smsSender.callback = null;
			}
			this.controller.smsSender = null;
			System.gc();
			this.showStatistics();
		} else if (command != this.dismissCommand) {
			if (command == this.saveCommand) {
				// Forms are matched by identity with the stored fields. Each branch copies widget
				// values into static settings and persists them, and every form then returns to
				// currentDisplayable.
				if (displayable instanceof Form) {
					Form currentForm = (Form) displayable;
					if (((Object) currentForm).equals(this.memoryForm)) {
						BacklightController.flashPeriod = this.memoryGauge.getValue();
						BacklightController.active = this.memoryChoice.isSelected(0);
						BacklightController.setBlinking(BacklightController.active);
						AppMain.saveSettings(true);
					} else if (((Object) currentForm).equals(this.diskForm)) {
						BacklightController.timeoutMinutes = this.diskGauge.getValue();
						BacklightController.enabled = this.diskChoice.isSelected(0);
						BacklightController.restoreBacklight();
						AppMain.saveSettings(true);
					} else if (((Object) currentForm).equals(this.proxyForm)) {
						AppMain.proxyEnabled = this.proxyToggle.isSelected(0);
						AppMain.proxyAddress = this.proxyHostField.getString();
						// The host list is read only when it was built. An index past the listed
						// hosts means the custom field: with 3 hosts, index 3 uses customHost.
						if (AppMain.serverHosts != null && AppMain.serverHosts.length > 0 && this.proxyListChoice != null && this.proxyListChoice.size() > 0) {
							int selectedProxy = this.proxyListChoice.getSelectedIndex();
							AppMain.customHost = this.proxyCustomField.getString();
							String proxyHost = selectedProxy < AppMain.serverHosts.length ? AppMain.serverHosts[this.proxyListChoice.getSelectedIndex()] : AppMain.customHost;
							StringTable.baseUrl = new
					StringBuffer().append("http://").append(proxyHost).append("/").toString();
						}
						StringTable.save();
					} else if (((Object) currentForm).equals(this.infoForm) && this.addressField != null) {
						applyProxyAddress(this.addressField.getString());
					}
					AppMain.show(this.currentDisplayable);
				} else if (displayable == this.keyList) {
					// Saving the key map passes false, while the gauge forms pass true. The
					// canvas's keyMapChanged flag is cleared, and the list for state 3 is rebuilt.
					AppMain.saveSettings(false);
					this.menuState = 3;
					if (AppMain.canvas != null) {
						AppMain.canvas.keyMapChanged = false;
					}
					this.showCurrentMenu();
					return;
				}
			} else if (command == this.siteCommand) {
				this.controller.openScreen(7, displayable);
			} else if (command == this.deleteSiteCommand) {
				this.controller.openScreen(8, displayable);
			} else if (command == this.cancelCommand) {
				// Cancel on the two gauge forms calls discardSettings(true), and on keyList calls
				// discardSettings(false). The proxy and address forms only return to
				// currentDisplayable.
				if (displayable == this.memoryForm || displayable == this.diskForm) {
					AppMain.discardSettings(true);
				} else if (displayable == this.keyList) {
					AppMain.discardSettings(false);
					this.menuState = 3;
					this.showCurrentMenu();
					return;
				}
				AppMain.show(this.currentDisplayable);
			}
		} else {
			AppMain.show(this.currentDisplayable);
		}
		// Form screens stop here, so only List screens reach the label dispatch below.
		if (!(displayable instanceof List)) {
			return;
		}
		// With BrowserPage.state 8 and uiMode 1, the list selection is dropped and the mode is reset to
		// 0.
		if (BrowserPage.state == 8) {
			if (StringTable.uiMode == 1) {
				BrowserPage.state = 0;
				return;
			}
		}
		List currentList = (List) displayable;
		int selectedIndex = currentList.getSelectedIndex();
		String selectedLabel = currentList.getString(selectedIndex);
		// keyList has no select command set, so a selection arrives as List.SELECT_COMMAND. The
		// other lists use selectCommand and go on to the label dispatch.
		if (command == List.SELECT_COMMAND && currentList == this.keyList) {
			this.currentDisplayable = currentList;
			this.selectedKeySlot = selectedIndex;
			String selectedKeyLabel = currentList.getString(selectedIndex);
			// entries look like "5: ..." or "#5: ..."; the digit gives the key slot
			this.useAltKey = selectedKeyLabel.startsWith("#");
			// For example, "#7: N" sets useAltKey, and '7' - 48 gives slot 7.
			this.selectedKeySlot = selectedKeyLabel.charAt(this.useAltKey ? 1 : 0) - 48;
			this.showKeySlot(this.selectedKeySlot, this.useAltKey);
		} else if (command == this.backCommand && currentList == this.keyAssignList) {
			// The highlighted index of keyAssignList is the new action number, written at the
			// key's slot. For example, slot 7 with '#' writes altKeyActions[7].
			if (this.selectedKeySlot >= 0) {
				(this.useAltKey ? BrowserPage.altKeyActions : BrowserPage.keyActions)[this.selectedKeySlot] = selectedIndex;
			}
			this.showKeyMap();
		} else {
			// Moves up one level: from the main list to state -1, and from a sub-list to the main
			// list. From keyAssignList it returns to the key map without storing a choice.
			if (selectedLabel.equals(StringTable.get(130)) || command == this.closeCommand) {
				if (currentList == this.keyAssignList) {
					this.showKeyMap();
					return;
				}
				switch (this.menuState) {
					case 0:
						this.menuState = -1;
						break;
					case 1:
					case 2:
					case 3:
						this.menuState = 0;
				}
				this.showCurrentMenu();
			} else if (selectedLabel.equals(StringTable.get(125))) {
				// The three sub-lists open by setting menuState and rebuilding through
				// showCurrentMenu.
				this.menuState = 1;
				this.showCurrentMenu();
			} else if (selectedLabel.equals(StringTable.get(126))) {
				this.menuState = 2;
				this.showCurrentMenu();
			} else if (selectedLabel.equals(StringTable.get(127))) {
				this.menuState = 3;
				this.showCurrentMenu();
			} else if (selectedLabel.equals(StringTable.get(128))) {
				// Entry 128 exists only on platform 3.
				AppMain.show(null);
				AppMain.canvas.pluginScreen.show(true);
			} else if (selectedLabel.equals(StringTable.get(129))) {
				// currentDisplayable is stored before each form opens, so Save and Cancel return
				// to this list.
				this.currentDisplayable = currentList;
				this.showDiskForm();
			} else if (selectedLabel.equals(StringTable.get(32))) {
				this.showKeyMap();
			} else if (selectedLabel.equals(StringTable.get(131))) {
				this.controller.openConnectionScreen(currentList);
			} else if (selectedLabel.equals(StringTable.get(132))) {
				AppMain.openStartPage();
			} else if (selectedLabel.equals(StringTable.get(280))) {
				AppMain.canvas.login();
			} else if (selectedLabel.equals(StringTable.get(133))) {
				this.controller.openScreen(5, currentList);
			} else if (selectedLabel.equals(StringTable.get(134))) {
				// menuState is reset to 0 before this screen opens, so the next showCurrentMenu
				// call shows the main list instead of the one just left.
				this.menuState = 0;
				this.controller.openScreen(6, currentList);
			} else if (selectedLabel.equals(StringTable.get(135))) {
				this.currentDisplayable = currentList;
				this.showMemoryForm();
			} else if (selectedLabel.equals(StringTable.get(282))) {
				// Both page text entries set sourceViewOpen. This one shows text from the scroll
				// position, cut to length; the next shows it from the start with next and previous
				// commands.
				AppMain.sourceViewOpen = true;
				showPageSource(false, false);
			} else if (selectedLabel.equals(StringTable.get(308))) {
				AppMain.sourceViewOpen = true;
				showPageSource(true, false);
			} else if (selectedLabel.equals(StringTable.get(136))) {
				this.controller.openScreen(2, currentList);
			} else if (selectedLabel.equals(StringTable.get(137))) {
				this.currentDisplayable = currentList;
				this.showStatistics();
			} else if (selectedLabel.equals(StringTable.get(274))) {
				this.currentDisplayable = currentList;
				this.showUrlEditor();
			} else if (selectedLabel.equals(StringTable.get(287))) {
				this.currentDisplayable = currentList;
				this.showProxySettings();
			} else if (selectedLabel.equals(StringTable.get(138)) && AppMain.canvas.view != null) {
				AppMain.canvas.view.open("opera:clearcacheddialog", false, false, null, null);
				AppMain.canvas.menuVisible = false;
				AppMain.show(AppMain.canvas);
			}
		}
	}
}
