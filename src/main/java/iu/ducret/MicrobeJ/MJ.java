/*
 * Holds shared static state for the plugin's three windows (MicrobeJ, BatchJ, TrackJ). Each
 * get...Instance method creates one window object on first use, caches it and records the tracker
 * flag. The init methods let an already-built window register itself and reset the silent and log
 * flags. Status, warning and error messages go through show, which writes to the ImageJ status bar
 * and passes a Status object to each registered window; loadingState reaches the windows the same
 * way. An escape flag is kept alongside ImageJ's own, and helpers format durations, cache icons
 * and set the Swing look and feel.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class MJ {

  /**
   * escapePressed is set by setKeyDown or setEscape and cleared by resetEscape. silent suppresses
   * ImageJ output from log, show and showProgress. log makes show record level 0 messages as well
   * as warnings and errors.
   */
  static private boolean escapePressed, debugMode, silent, log;
  private static MicrobeJ microbej;
  private static BatchJ batchj;
  private static TrackJ trackJ;
  public static String INI_PATH = "MicrobeJ.ini";
  /**
   * Holds the value passed to the most recent get...Instance call; getNewsPath reads it.
   */
  public static boolean tracker;
  public static Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
  public static String NEWS_URL = "http://plugin-news.example/news.php";
  public static String VERSION = "5.10c";
  /**
   * Index-aligned with COLOR_VALUE: the name at position i labels the color at the same position,
   * so both arrays must keep the same length and order.
   */
  public static final String[] COLOR_NAME = {"black", "blue", "cyan", "darkGray", "gray", "green", "lightGray", "magenta", "orange", "pink", "red", "white", "yellow"};
  public final static Color[] COLOR_VALUE = {Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow};

  /**
   * Registers a window so that show and loadingState reach it, and turns silent and log off; the
   * BatchJ and TrackJ variants below do the same for their windows.
   */
  static void initMicrobeJ(final MicrobeJ microbej) {
    MJ.microbej = microbej;
    silent = false;
    log = false;
  }

  static void initBatchJ(final BatchJ batchj) {
    MJ.batchj = batchj;
    silent = false;
    log = false;
  }

  static void initTrackJ(final TrackJ trackJ) {
    MJ.trackJ = trackJ;
    silent = false;
    log = false;
  }

  static void initLog(final boolean log) {
    MJ.log = log;
  }

  /**
   * With tracking off, the query ?nostats is appended to the news address; with tracking on, the
   * address is returned unchanged.
   */
  public static String getNewsPath() {
    final String url = NEWS_URL;
    return (tracker ? url : url + "?nostats");
  }

  public static MicrobeJ getMicrobeJInstance() {
    return getMicrobeJInstance(true);
  }

  /**
   * Creates the window on the first call and returns the same object afterwards; the tracker flag
   * is overwritten on every call, whether or not the window was cached.
   */
  public static MicrobeJ getMicrobeJInstance(boolean tracker) {
    MJ.tracker = tracker;
    microbej = microbej == null ? new MicrobeJ() : microbej;
    return microbej;
  }

  public static BatchJ getBatchJInstance() {
    return getBatchJInstance(true);
  }

  public static BatchJ getBatchJInstance(boolean tracker) {
    MJ.tracker = tracker;
    batchj = batchj == null ? new BatchJ() : batchj;
    return batchj;
  }

  public static TrackJ getTrackJInstance() {
    return getTrackJInstance(true);
  }

  public static TrackJ getTrackJInstance(boolean tracker) {
    MJ.tracker = tracker;
    trackJ = trackJ == null ? new TrackJ() : trackJ;
    return trackJ;
  }

  /**
   * Only the Escape key code has an effect: it sets the escape flag and reports it through
   * showError, so the message reaches registered windows as a level 2 status.
   */
  public static void setKeyDown(final int keyCode) {
    if (debugMode) {
      IJ.log("setKeyDown: " + keyCode);
    }
    switch (keyCode) {
      case KeyEvent.VK_ESCAPE:
        escapePressed = true;
        showError("Escape Key pressed");
        break;
    }
  }

  public static void setEscape() {
    escapePressed = true;
  }

  public static void resetEscape() {
    escapePressed = false;
    IJ.resetEscape();
  }

  /**
   * True if either this class's flag or ImageJ's escape flag is set, so a cancel from either
   * source is seen by the same check.
   */
  public static boolean escapePressed() {
    return escapePressed || IJ.escapePressed();
  }

  /**
   * Splits a millisecond count into days, hours, minutes, seconds and milliseconds. A unit is
   * printed only if it is non-zero and no unit two or more places larger is non-zero. For example,
   * 90061001 gives d=1, h=1, m=1, s=1, ms=1 and prints "1 d 1 h". 1500.4 prints "1 s 501 ms"
   * because the leftover fraction is rounded up. 0 prints "<1 ms".
   */
  public static String formatTime(final double time) {
    double value = time;
    final int d = (int) Math.floor(value / (24 * 3600 * 1000));
    value -= d * 24 * 3600 * 1000;
    final int h = (int) Math.floor(value / (3600 * 1000));
    value -= h * 3600 * 1000;
    final int m = (int) Math.floor(value / (60 * 1000));
    value -= m * 60 * 1000;
    final int s = (int) Math.floor(value / 1000);
    value -= s * 1000;
    final int ms = (int) Math.ceil(value);
    String res = "" + (d > 0 ? d + " d " : "");
    res += (h > 0 ? h + " h " : "");
    res += (m > 0 && d == 0 ? m + " m " : "");
    res += (s > 0 && h == 0 && d == 0 ? s + " s " : "");
    res += (ms > 0 && m == 0 && h == 0 && d == 0 ? ms + " ms " : "");
    // Drops the trailing space left by the last unit; an empty string means no unit was printed.
    return res.length() > 0 ? res.substring(0, res.length() - 1) : "<1 ms";
  }

  public static void log(final String str) {
    if (!silent) {
      IJ.log(str);
    }
  }

  /**
   * level 0 is a plain status, 1 a warning and 2 an error, matching the three wrappers below. The
   * status bar is updated at every level unless silent is set. Non-empty messages go to each
   * registered window only when logging is on or the level is non-zero.
   */
  public static void show(final int level, final String str) {
    if (!silent) {
      IJ.showStatus(str);
    }
    if (str.length() > 0 && (log || level != 0)) {
      final Status status = new Status(level, str);
      if (microbej != null) {
        microbej.addStatus(status);
      }
      if (batchj != null) {
        batchj.addStatus(status);
      }
      if (trackJ != null) {
        trackJ.addStatus(status);
      }
    }
  }

  /**
   * Forwards the loading flag to each registered window and skips any window that has not been
   * registered.
   */
  public static void loadingState(final boolean loading) {
    if (microbej != null) {
      microbej.setLoadingState(loading);
    }
    if (batchj != null) {
      batchj.setLoadingState(loading);
    }
    if (trackJ != null) {
      trackJ.setLoadingState(loading);
    }
  }

  public static void showStatus(final String str) {
    show(0, str);
  }

  public static void showWarning(final String str) {
    show(1, str);
  }

  public static void showError(final String str) {
    show(2, str);
  }

  public static void showProgress(final double progress) {
    if (!silent) {
      IJ.showProgress(progress);
    }
  }

  /**
   * Clears the status afterwards with an empty message, which show does not forward to the
   * windows.
   */
  public static void clearMemory() {
    showStatus("Clear Memory");
    System.gc();
    showStatus("");
  }

  /**
   * The outer loop sets the priority. The first of Windows, Mac OS X and Nimbus that is installed
   * is applied, its popup menu, menu item, menu and separator defaults are overridden, and the
   * method returns. If none is installed, nothing changes. Any exception is written to the ImageJ
   * log with a '>' prefix.
   */
  public static void setLookAndFeel() {
    try {
      for (final String lookAndFeelName : new String[]{"Windows", "Mac OS X", "Nimbus"}) {
        for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
          if (lookAndFeelName.equals(info.getName())) {
            UIManager.setLookAndFeel(info.getClassName());

            UIManager.put("PopupMenu.background", Color.WHITE);
            UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(new Color(204, 204, 204)));
            UIManager.put("PopupMenu.font", new Font("Tahoma", Font.PLAIN, 10));

            UIManager.put("MenuItem.background", Color.WHITE);
            UIManager.put("MenuItem.opaque", true);
            UIManager.put("MenuItem.checkIcon", new BlankIcon());
            UIManager.put("MenuItem.afterCheckIconGap", 0);
            UIManager.put("MenuItem.iconTextGap", 0);
            UIManager.put("MenuItem.checkIconOffset", 0);
            UIManager.put("MenuItem.selectionBackground", Color.GRAY);
            UIManager.put("MenuItem.font", new Font("Tahoma", Font.PLAIN, 10));

            UIManager.put("Menu.background", Color.WHITE);
            UIManager.put("Menu.opaque", true);
            UIManager.put("Menu.selectionBackground", Color.GRAY);
            UIManager.put("Menu.font", new Font("Tahoma", Font.PLAIN, 10));
            UIManager.put("Menu.iconTextGap", 0);
            UIManager.put("Menu.checkIcon", new BlankIcon());
            UIManager.put("Menu.afterCheckIconGap", 0);
            UIManager.put("Menu.checkIconOffset", 0);

            UIManager.put("Separator.background", new Color(204, 204, 204));
            UIManager.put("Separator.foreground", Color.WHITE);
            UIManager.put("Separator.opaque", true);
            UIManager.put("Separator.thickness", 2);

            return;
          }
        }
      }
    } catch (final Exception e) {
      IJ.log(">" + e);
    }
  }

  public static boolean isMacLookAndFeel() {
    return UIManager.getLookAndFeel() != null ? true : true;
  }

  /**
   * Icons are cached by name in the shared icons map. On a miss, the class resource named file +
   * ".gif" is loaded once, resolved relative to this class's package.
   */
  public static ImageIcon getIcon(final String file) {
    ImageIcon icon;
    if (icons.containsKey(file)) {
      icon = icons.get(file);
    } else {
      icon = new ImageIcon(MJ.class.getResource(file + ".gif"));
      icons.put(file, icon);
    }
    return icon;
  }
}
