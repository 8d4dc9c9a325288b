/*
 * Builds and drives the settings screens: four menu lists, a memory report, and forms for the two
 * backlight settings, proxy and home address. menuState picks which list showCurrentMenu builds,
 * and commandAction matches a chosen list entry by its text to move between menus or open a form.
 * Each form stores the list that opened it in returnScreen, and OK or Cancel go back there. The
 * form and item fields are created by the show methods and later read by commandAction and
 * itemStateChanged, so a form must be shown before its OK command is handled. On OK, values are
 * written into static settings on BacklightController, AppMain and StringTable and then saved.
 */
import java.util.Vector;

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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SettingsMenu implements CommandListener, ItemStateListener {

    /**
     * This is the screen shown after OK, Cancel or returnCommand. Each form builder sets it to the
     * list that opened the form.
     */
    private Displayable returnScreen;
  /**
   * Holds either the memory report or the home address form, whichever was built last.
   * commandAction recognises the home form by comparing against it.
   */
  public Form form;
  public TextField urlField;

  // -1 leaves the settings, 0 is the main menu, 1 to 3 are its sub menus
  public int menuState = -1;

  /**
   * commandAction identifies commands by reference, so each command must be the same instance that
   * was added to a screen.
   */
  private final Command selectCommand = new Command(StringTable.get(148), Command.OK, 1);
  private final Command backCommand = new Command(StringTable.get(149), Command.BACK, 0);
  private final Command clearCacheCommand = new Command(StringTable.get(150), Command.ITEM, 1);
  private final Command listBackCommand = new Command(StringTable.get(151), Command.BACK, 1);
  private final Command returnCommand = new Command(StringTable.get(153), Command.BACK, 0);
  /**
   * Although its type is BACK, commandAction treats this command as the confirmation that stores a
   * form's values.
   */
  private final Command okCommand = new Command(StringTable.get(154), Command.BACK, 1);
  private final Command cancelCommand = new Command(StringTable.get(155), Command.SCREEN, 1);
    private final Command installCommand = new Command(StringTable.get(277), Command.BACK, 1);
    private final Command checkUpdateCommand = new Command(StringTable.get(278), Command.BACK, 1);

  /**
   * These items are read on OK to store the backlight flash settings.
   */
  private Form generalForm;
  private Gauge sizeGauge;
    private ChoiceGroup generalOptions;

  private Form cacheForm;
  private Gauge cacheSizeGauge;
    private ChoiceGroup cacheOptions;

  /**
   * proxyChoices and customProxy are created only when serverHosts is non-empty, and until then
   * they stay null.
   */
  private Form proxyForm;
  private ChoiceGroup proxyEnabled;
  private TextField proxyAddress;
  private ChoiceGroup proxyChoices;
  private TextField customProxy;

  private AppMain browser;
  
  /**
   * Starting in state 0 means the first showCurrentMenu opens the main menu rather than the
   * canvas.
   */
  public SettingsMenu(AppMain browser) {
    this.browser = browser;
    this.menuState = 0;
  }

  /**
   * Which items appear depends on AppMain.platform. Matching by text keeps optional items from
   * shifting the handling of the others.
   */
  private void showMainMenu() {
    // The entry with text 130 is last in every list, and commandAction treats choosing it like
    // listBackCommand.
    List list = new List(StringTable.get(124), List.IMPLICIT);
    list.setSelectCommand(selectCommand);
    list.addCommand(listBackCommand);
    list.append(StringTable.get(125), null);
    list.append(StringTable.get(126), null);
    list.append(StringTable.get(127), null);
    if(AppMain.platform == 3) {
      list.append(StringTable.get(128), null);
    }
    if(AppMain.platform == 2 || AppMain.platform == 1) {
      list.append(StringTable.get(129), null);
    }
    list.append(StringTable.get(130), null);
    list.setCommandListener(this);
    // In state 0, going back sets -1, which leaves the settings.
    menuState = 0;
    AppMain.show(list);
  }

  private void showCacheMenu() {
    List list = new List(StringTable.get(125), List.IMPLICIT);
    list.setSelectCommand(selectCommand);
    list.addCommand(listBackCommand);
    list.append(StringTable.get(131), null);
    list.append(StringTable.get(132), null);
    // The login entry appears only when both loginName and loginPassword are non-empty.
    if(!AppMain.loginName.equals("") && !AppMain.loginPassword.equals("")) {
        list.append(StringTable.get(280), null);
    }
    list.append(StringTable.get(130), null);
    list.setCommandListener(this);
    menuState = 1;
    AppMain.show(list);
  }

  private void showAdvancedMenu() {
    List list = new List(StringTable.get(126), List.IMPLICIT);
    list.setSelectCommand(selectCommand);
    list.addCommand(listBackCommand);
    // With networkMode 0 only entries 135, 282 and 130 appear. Entry 133 also needs storage on, at
    // least one stored page, and a current page that is not local.
    if(AppMain.networkMode != 0) {
        if (AppMain.storageEnabled) {
            int size = PageStore.count();
            if(size > 0 && AppMain.canvas != null
              && AppMain.canvas.view != null
              && AppMain.canvas.view.page != null
              && !AppMain.canvas.view.page.isLocal()) {
                list.append(StringTable.get(133), null);
            }
      }
        list.append(StringTable.get(134), null);
    }
    list.append(StringTable.get(135), null);
    list.append(StringTable.get(282), null);
    list.append(StringTable.get(130), null);
    list.setCommandListener(this);
    menuState = 2;
    AppMain.show(list);
  }

    private void showSystemMenu() {
    List list = new List(StringTable.get(127), List.IMPLICIT);
    list.setSelectCommand(selectCommand);
    list.addCommand(listBackCommand);
      // Entry 136 is offered only when networkMode is not 0.
      if (AppMain.networkMode != 0) {
          list.append(StringTable.get(136), null);
    }
      list.append(StringTable.get(137), null);
      list.append(StringTable.get(138), null);
      list.append(StringTable.get(274), null);
      list.append(StringTable.get(287), null);
      list.append(StringTable.get(130), null);
    list.setCommandListener(this);
    menuState = 3;
    AppMain.show(list);
  }

    /**
     * In state -1 the canvas is shown and the state is reset to 0, so the next visit starts at the
     * main menu. Values outside -1 to 3 show nothing.
     */
    public final void showCurrentMenu() {
    switch(menuState) {
            case -1:
      AppMain.show(AppMain.canvas);
      menuState = 0;
      break;
            case 0:
      showMainMenu();
      break;
            case 1:
      showCacheMenu();
      break;
            case 2:
      showAdvancedMenu();
      break;
            case 3:
      showSystemMenu();
      break;
      default:
      break;
    }
  }

  /**
   * Each figure switches to the kilobyte text and is divided by 1024 only from 102400 bytes. For
   * example, 204800 received bytes are shown as 200 with the kilobyte text, while 102399 stay in
   * bytes.
   */
  private void showMemoryInfo() {
      final String BYTE = StringTable.get(158);
      final String KILOBYTE = StringTable.get(159);
      String kibiByteCache = BYTE;
      String kibiByteSms = BYTE;
      String kibiByteHeap = BYTE;
      String kibiByteFree = BYTE;
      String kibiByteSent = BYTE;

      // The total adds the four raw byte counts before any of them is divided. It converts only
      // when strictly above 102400, so a total of exactly 102400 stays in bytes.
      long tot = UrlFetchScreen.receivedBytes
              + StringTable.cacheUsed + StringTable.cacheFree
              + UrlFetchScreen.sentBytes;
      if (tot > 102400) {
          kibiByteCache = KILOBYTE;
          tot /= 1024;
      }
      long rec = UrlFetchScreen.receivedBytes;
      if (rec >= 102400) {
          kibiByteSms = KILOBYTE;
          rec /= 1024;
      }
      long cached = StringTable.cacheUsed;
      if (cached >= 102400) {
          kibiByteHeap = KILOBYTE;
          cached /= 1024;
      }
      long free = StringTable.cacheFree;
      if (free >= 102400) {
          kibiByteFree = KILOBYTE;
          free /= 1024;
      }
      long sent = UrlFetchScreen.sentBytes;
      if (sent >= 102400) {
          kibiByteSent = KILOBYTE;
          sent /= 1024;
      }

    // The clear-cache command calls this method again, so the report is rebuilt with the reset
    // counters.
    form = null;
    form = new Form(StringTable.get(137));
    form.addCommand(clearCacheCommand);
    form.addCommand(backCommand);

    StringItem cache = new StringItem(StringTable.get(162),
            "" + cached + kibiByteHeap + "/" + free + kibiByteFree);
    cache.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppMain.mediumFont ?
                Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    StringItem smsUsage = new StringItem(StringTable.get(163),
            "" + rec + kibiByteSms + "/" + sent + kibiByteSent);
    smsUsage.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppMain.mediumFont ?
                Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    form.append(StringTable.get(160) + tot + kibiByteCache + StringTable.get(161));
    form.append(cache);
    form.append(smsUsage);
    // The free heap, memory limit and total heap are always shown in bytes, without the kilobyte
    // conversion.
    StringItem used = new StringItem(StringTable.get(165),
            "" + Runtime.getRuntime().freeMemory() + BYTE);
    used.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppMain.mediumFont ?
                Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    StringItem plat = new StringItem(StringTable.get(290),
            "" + StringTable.memoryLimit + BYTE
                    + (StringTable.staticMemory ? " (Static)" : " (Dynamic)"));
    plat.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppMain.mediumFont ?
                Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    StringItem total = new StringItem(StringTable.get(166),
            "" + Runtime.getRuntime().totalMemory() + BYTE);
    total.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppMain.mediumFont ?
                Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    form.append(StringTable.get(164)
            + "");
    form.append(used);
    form.append(plat);
    form.append(total);

    form.setCommandListener(this);
    AppMain.show(form);
  }

    /**
     * The gauge runs up to 180 and starts at flashPeriod, and the checkbox starts at active.
     * Nothing is stored until OK.
     */
    private void showGeneralSettings(List last) {
        generalForm = new Form(StringTable.get(167));
        sizeGauge = new Gauge(StringTable.get(168)
                + BacklightController.flashPeriod + StringTable.get(173),
                true, 180, BacklightController.flashPeriod);
        generalForm.append(sizeGauge);
        generalOptions = new ChoiceGroup(StringTable.get(169),
                ChoiceGroup.MULTIPLE);
        generalOptions.append(StringTable.get(170), null);
        generalOptions.setSelectedIndex(0, BacklightController.active);
        generalForm.append(generalOptions);
        generalForm.addCommand(okCommand);
        generalForm.addCommand(cancelCommand);
        generalForm.setItemStateListener(this);
        generalForm.setCommandListener(this);
        returnScreen = last;
        AppMain.show(generalForm);
    }

  private void showCacheSettings(List last) {
      cacheForm = new Form(StringTable.get(171));
      // The gauge runs up to 60 and starts at timeoutMinutes. The unit text is 173 on platform 1
      // and 174 otherwise, and itemStateChanged repeats the same choice.
      cacheSizeGauge = new Gauge(StringTable.get(172)
              + BacklightController.timeoutMinutes + (AppMain.platform == 1 ?
              StringTable.get(173) : StringTable.get(174)),
              true, 60, BacklightController.timeoutMinutes);
      cacheForm.append(cacheSizeGauge);
      cacheOptions = new ChoiceGroup(StringTable.get(169),
              ChoiceGroup.MULTIPLE);
      cacheOptions.append(StringTable.get(170), null);
      cacheOptions.setSelectedIndex(0, BacklightController.enabled);
      cacheForm.append(cacheOptions);
      cacheForm.addCommand(okCommand);
      cacheForm.addCommand(cancelCommand);
      cacheForm.setItemStateListener(this);
      cacheForm.setCommandListener(this);
      returnScreen = last;
      AppMain.show(cacheForm);
  }

    /**
     * Minimums are applied while the user moves a gauge: a flash gauge moved to 4 is set to 10,
     * and its label is rebuilt from the corrected value. The timeout gauge is held at 1 or more in
     * the same way.
     */
    public final void itemStateChanged(Item item) {
    	ChoiceGroup cg;
        if(item.equals(sizeGauge)) {
      if(sizeGauge.getValue() <= 10) sizeGauge.setValue(10);
            item.setLabel(StringTable.get(168) + sizeGauge.getValue()
              + StringTable.get(173));
        } else if(item.equals(cacheSizeGauge)) {
            if(cacheSizeGauge.getValue() <= 1) cacheSizeGauge.setValue(1);
            item.setLabel(StringTable.get(172)
                    + cacheSizeGauge.getValue()
                    + (AppMain.platform == 1
                    ? StringTable.get(173) : StringTable.get(174)));
        } else if (item.equals(proxyEnabled)) {
      cg = (ChoiceGroup) item;
      // Clearing the proxy checkbox makes the address field read-only, and ticking it makes it
      // editable URL input. This matches how showProxySettings first builds the field.
      if(!cg.isSelected(0)) proxyAddress.setConstraints(TextField.UNEDITABLE);
      else proxyAddress.setConstraints(TextField.URL);
    }
  }

  public final void showHistory() {
    // scrollPosition is clamped to 0 or more. With no view or page, nothing is shown.
    if (AppMain.canvas.view == null || AppMain.canvas.view.page == null) return;
    // When the history is null or empty, nothing is shown and the current screen stays.
    Vector history = BookmarkManager.readOperaBookmarks(Math.max(AppMain.canvas.view.scrollPosition, 0),
            AppMain.canvas.view.page.elements, true);
      TextBox view;
      if (history != null && history.size() > 0) {
          // The box is created with room for one character and then enlarged. setMaxSize returns
          // the size actually granted, and that size is used to cut the text.
          view = new TextBox(StringTable.get(282), "", 1, TextField.ANY);
          int len = view.setMaxSize(1024);
      String dataz = "";
      for(int i = 0, size = history.size(); i < size; i++) {
        // Entries are joined with a trailing space each, so "a", "b" and "c" become "a b c ".
        dataz += history.elementAt(i) + " ";
      }
      if(dataz.length() > len) dataz = dataz.substring(0, len);
      view.setString(dataz);
      view.addCommand(backCommand);
      view.setCommandListener(this);
          AppMain.show(view);
    }
  }

    private void showProxySettings(List last) {
    proxyForm = new Form(StringTable.get(287));
    proxyEnabled = new ChoiceGroup(StringTable.get(285), ChoiceGroup.MULTIPLE);
    proxyEnabled.append(StringTable.get(286), null);
    proxyForm.append(proxyEnabled);
    // The address field is editable only while the proxy is enabled, and itemStateChanged keeps it
    // in step with the checkbox.
    proxyEnabled.setSelectedIndex(0, AppMain.proxyEnabled);
    proxyAddress = new TextField(StringTable.get(291),
        AppMain.proxyAddress, 512,
            (AppMain.proxyEnabled ? TextField.URL : TextField.UNEDITABLE));
    proxyForm.append(proxyAddress);
    StringItem op = null;
    // The status line uses text 293 when the HTTP proxy host or port is null, and text 292
    // otherwise.
    if(Options.httpProxyHost == null || Options.httpProxyPort == null) {
      op = new StringItem(StringTable.get(293), "");
    } else op = new StringItem(StringTable.get(292), "");
    op.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC,
          AppMain.mediumFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    proxyForm.append(op);
    proxyForm.append(new Spacer(proxyForm.getWidth(), 10));
    op = new StringItem(StringTable.get(288),
        StringTable.getProperty("microedition.http_proxy"));
    op.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          AppMain.mediumFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
    proxyForm.append(op);
      if (AppMain.serverHosts != null && AppMain.serverHosts.length > 0) {
      proxyChoices = new ChoiceGroup(StringTable.get(289),
          ChoiceGroup.EXCLUSIVE);
      proxyForm.append(proxyChoices);
      boolean selected = false;
      for(int i = 0; i < AppMain.serverHosts.length; i++) {
        proxyChoices.append(AppMain.serverHosts[i], null);
        if(StringTable.baseUrl.equals("http://" + AppMain.serverHosts[i] + "/")) {
          proxyChoices.setSelectedIndex(i, true);
          selected = true;
        }
      }
      proxyChoices.append(StringTable.get(297), null);
      // The custom field exists only when serverHosts is non-empty. commandAction reads it only
      // under the same check.
      customProxy = new TextField("", "", 21, TextField.URL);
      proxyForm.append(customProxy);
      customProxy.setString(AppMain.customHost);
      // The custom entry is appended after all hosts, so its index equals serverHosts.length. It
      // is selected when no host matched baseUrl.
      if(!selected) proxyChoices.setSelectedIndex(AppMain.serverHosts.length, true);
    }
    proxyForm.append("-----------");
    proxyForm.addCommand(okCommand);
    proxyForm.addCommand(cancelCommand);
    proxyForm.setItemStateListener(this);
    proxyForm.setCommandListener(this);
    returnScreen = last;
    AppMain.show(proxyForm);
  }

    /**
     * The field is filled with domainA, domainB and domainC joined by dots only when all three are
     * non-null, and is empty otherwise.
     */
    private void showHomePageSettings(Displayable last) {
    form = null;
    form = new Form(StringTable.get(274));
    urlField = new TextField(StringTable.get(275),
      (StringTable.domainA != null && StringTable.domainB != null
         && StringTable.domainC != null ? StringTable.domainA + '.'
         + StringTable.domainB + '.' + StringTable.domainC : ""), 256, TextField.ANY);
    form.append(urlField);
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    // Install and update-check appear only when networkMode is not 0.
    if (AppMain.networkMode != 0) {
      form.addCommand(installCommand);
      form.addCommand(checkUpdateCommand);
    }
    form.setCommandListener(this);
    returnScreen = last;
    AppMain.show(form);
  }

  /**
   * Splits the text at its first two dots, so "a.b.c.d" gives domainA "a", domainB "b" and domainC
   * "c.d". Empty text clears all three and saves.
   */
  private void parseHomeUrl(String url) {
    if(url.equals("")) {
      StringTable.domainA = "";
      StringTable.domainB = "";
      StringTable.domainC = "";
      StringTable.save();
      return;
    }
      int pos = url.indexOf('.', 0);
      // Text without a dot changes nothing. With exactly one dot, only domainA is assigned, and
      // save runs only when a second dot is found.
      if (pos != -1) {
          // pos++ moves past the dot, so the middle part starts after it.
          StringTable.domainA = url.substring(0, pos++);
          int pre = pos;
          int post;
          if ((post = url.indexOf('.', pre)) != -1) {
              StringTable.domainB = url.substring(pre, post++);
              StringTable.domainC = url.substring(post);
      StringTable.save();
    }
  }
  }

    /**
     * The first chain handles commands for any screen. After that, only List screens go on to the
     * selection handling.
     */
    public final void commandAction(final Command c, Displayable s) {
        if(c == backCommand) {
      showCurrentMenu();
    } else if(c == clearCacheCommand) {
      // Clearing resets the four counters and drops the files, downloads and SMS sender, clearing
      // the sender's callback first. The report is then rebuilt to show the zeros.
      UrlFetchScreen.receivedBytes = UrlFetchScreen.sentBytes
          = StringTable.cacheUsed = StringTable.cacheFree = 0;
      browser.files = null;
      browser.downloads = null;
      if(browser.smsSender != null) browser.smsSender.callback = null;
      browser.smsSender = null;
      System.gc();
      showMemoryInfo();
        } else if (c == returnCommand) {
            AppMain.show(returnScreen);
        } else if (c == okCommand) {
            // OK works only on forms, and each form is recognised by comparing it with the stored
            // field.
            if (s instanceof Form) {
                Form form = (Form) s;
              if(form.equals(generalForm)) {
                  BacklightController.flashPeriod = sizeGauge.getValue();
                  BacklightController.active = generalOptions.isSelected(0);
                  BacklightController.setBlinking(BacklightController.active);
                  AppMain.saveSettings(true);
                } else if(form.equals(cacheForm)) {
                  BacklightController.timeoutMinutes = cacheSizeGauge.getValue();
                  BacklightController.enabled = cacheOptions.isSelected(0);
                  BacklightController.restoreBacklight();
                  AppMain.saveSettings(true);
        } else if(form.equals(proxyForm)) {
          AppMain.proxyEnabled = proxyEnabled.isSelected(0);
          AppMain.proxyAddress = proxyAddress.getString();
          // The host is changed only when the choices exist. customHost is stored from its field
          // even when a listed host is chosen.
          if(AppMain.serverHosts != null && AppMain.serverHosts.length > 0
              && proxyChoices != null && proxyChoices.size() > 0) {
                        // An index equal to serverHosts.length is the custom entry, so its text
                        // field supplies the host.
                        int pos = proxyChoices.getSelectedIndex();
            AppMain.customHost = customProxy.getString();
                        String proxyUrl = ((pos < AppMain.serverHosts.length) ?
                AppMain.serverHosts[proxyChoices.getSelectedIndex()]
                : AppMain.customHost);
            StringTable.baseUrl = "http://" + proxyUrl + "/";
          }
          // Saving runs whether or not the host was changed.
          StringTable.save();
                } else if (form.equals(this.form) && urlField != null) {
          parseHomeUrl(urlField.getString());
        }
                AppMain.show(returnScreen);
      }
        } else if (c == installCommand) {
            browser.openScreen(7, s);
        } else if (c == checkUpdateCommand) {
            browser.openScreen(8, s);
        } else if (c == cancelCommand) {
      // Only the two backlight forms call discardSettings. The proxy and home forms simply return,
      // because their values are stored only on OK.
      if(s instanceof Form) {
                Form f = (Form) s;
        if(f.equals(generalForm) || f.equals(cacheForm)) {
          AppMain.discardSettings(true);
        }
      }
      AppMain.show(returnScreen);
    }
        // Forms stop here. Only a List goes on to selection by entry text.
        if (!(s instanceof List)) return;

        // In state 8 with uiMode 1, the selection is consumed: the state is reset to 0 and
        // nothing else happens.
        if (BrowserPage.state == 8 && StringTable.uiMode == 1) {
            BrowserPage.state = 0;
            return;
        }
        List chooser = (List) s;
        // The selected entry's text is read before the back check, so listBackCommand also reads
        // the selection.
        final String value = chooser.getString(chooser.getSelectedIndex());
        // Going back from the main menu sets -1, so showCurrentMenu returns to the canvas. Going
        // back from sub menus 1 to 3 returns to the main menu.
        if (value.equals(StringTable.get(130)) || c == listBackCommand) {
            switch (menuState) {
                case 0:
                    menuState = -1;
                    break;
                case 1:
                case 2:
                case 3:
                    menuState = 0;
                    break;
                default:
                    break;
            }
            showCurrentMenu();
        } else if (value.equals(StringTable.get(125))) {
            menuState = 1;
            showCurrentMenu();
        } else if (value.equals(StringTable.get(126))) {
            menuState = 2;
            showCurrentMenu();
        } else if (value.equals(StringTable.get(127))) {
            menuState = 3;
            showCurrentMenu();
        } else if (value.equals(StringTable.get(128))) {
            // The current screen is cleared before the plugin screen is shown.
            AppMain.show(null);
            AppMain.canvas.pluginScreen.show(true);
        } else if (value.equals(StringTable.get(129))) {
            showCacheSettings(chooser);
        } else if (value.equals(StringTable.get(131))) {
            browser.openConnectionScreen(chooser);
        } else if (value.equals(StringTable.get(132))) {
            AppMain.openStartPage();
        } else if (value.equals(StringTable.get(280))) {
            AppMain.canvas.login();
        } else if (value.equals(StringTable.get(133))) {
            browser.openScreen(5, chooser);
        } else if (value.equals(StringTable.get(134))) {
            // The state is reset to 0 first, so coming back to settings lands on the main menu.
            menuState = 0;
            browser.openScreen(6, chooser);
        } else if (value.equals(StringTable.get(135))) {
            showGeneralSettings(chooser);
        } else if (value.equals(StringTable.get(282))) {
            showHistory();
        } else if (value.equals(StringTable.get(136))) {
            browser.openScreen(2, chooser);
        } else if (value.equals(StringTable.get(137))) {
            showMemoryInfo();
        } else if (value.equals(StringTable.get(274))) {
            showHomePageSettings(chooser);
        } else if (value.equals(StringTable.get(287))) {
            showProxySettings(chooser);
        } else if (value.equals(StringTable.get(138))
                && AppMain.canvas.view != null) {
            AppMain.canvas.view.open("opera:clearcacheddialog", false, false, null, null);
            AppMain.canvas.menuVisible = false;
            AppMain.show(AppMain.canvas);
        }
    }
}
