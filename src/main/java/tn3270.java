/*
 * Runs a terminal session for a host, either drawn on the applet surface or, when the type
 * parameter is "frame", in a tnpop window, to which the overridden add, remove, repaint, size,
 * insets and getGraphics methods send all widget and drawing work. init reads the parameters,
 * builds the tnvid screen, the tnvt emulator and the tnnet connection, and loads the code and key
 * maps. start must follow: it lays out the fonts, builds the menus (creating the connect and
 * disconnect items that do_connect and the reader thread use) and connects when a host is known.
 * The reader thread in run feeds host bytes into tnvt and asks for paints through repaintPending,
 * while AWT events become key codes sent back through tnnet. paintScreen redraws only the rows
 * flagged in screen.dirty, then paints the menu bar, dropdown and dialog, which are drawn by hand
 * from menuLabels and the dialog fields rather than shown as native menus or windows.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PrintJob;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Main terminal applet class.  It manages the GUI: the menus drawn on the
 * applet surface, the dialogs, the screen itself, the keyboard bar and the
 * applet parameters.
 */
public class tn3270 extends Applet implements Runnable {
    //******************* Fields & Constants ********************

    // Menu sizes
    private final int menuCount = 5; // How many top-level menus
    /**
     * Entry index is row + menu*menuRows, with row 0 holding the menu title; buildMenus,
     * setMenuItemChecked and isMenuItemChecked all use this formula, so menuLabels must keep
     * exactly menuRows entries per menu. The second character of a check item is '1' when it is
     * checked and a space otherwise.
     */
    private final int menuRows = 7;  // Rows reserved for each menu (not all used)

    // Menu entries, menuRows per menu.  Each entry is a command letter, a
    // check flag and the label: '*' starts a menu, '-' is a separator and
    // upper-case letters are check items.  "@" ends the list.
    String[] menuLabels =
    {
        "* File",
        "a Connect",
        "b Disconnect",
        "e Print...",
        "- separator",
        "d Exit",
        "",
        "* Edit",
        "g Copy       Ctrl+C",
        "f Paste      Ctrl+V",
        "c Reset Terminal",
        "",
        "",
        "",
        "* View",
        "A Keyboard Bar",
        "B show unprotected",
        "C Auto Stop",
        "",
        "",
        "",
        "* Setup",
        "j Background Colour",
        "k Unprotected Colour",
        "l Cursor Colour",
        "",
        "",
        "",
        "* Help",
        "m About",
        "n License",
        "o Keyboard Mapping",
        "",
        "",
        "",
        "@",
    };

    // Sample buffer
    public final int sampleBufferSize = 200;
    /**
     * Set only by setApi; when true, getParameter, the base URL of the map files and recordSample
     * all go through the attached api object.
     */
    private boolean hasApi = false;
    /**
     * Supplies parameters and the base URL in place of the applet context once setApi has run.
     */
    private api_tn3270 api;
    /**
     * Set by the reader thread when record-mode data arrives; this class only ever sets it.
     */
    public boolean dataReceived = false;
    /**
     * Allocated by setApi with sampleBufferSize + 1 slots and written by recordSample as a ring.
     */
    public int samples[];
    /**
     * Number of stored samples, capped at sampleBufferSize by recordSample.
     */
    public int sampleCount = 0;
    /**
     * Next slot recordSample writes to; it wraps from sampleBufferSize + 1 back to 0.
     */
    public int sampleIndex = 0;

    /**
     * When set, painting, layout, dialogs, title changes and repaint requests all return early,
     * and init and start skip creating and showing windows.
     */
    public boolean halted = false;
    /**
     * Chosen by disconnectAndStop for a standalone frame: true exits the whole VM with
     * System.exit, false only disposes the frame.
     */
    public boolean exitOnClose = true;
    /**
     * The reader thread shows "Connection has been closed" on a remote close only while this is
     * set.
     */
    public boolean showDisconnectMessage = true;
    /**
     * Read from the alive parameter; do_connect starts the alive thread regardless of its value.
     */
    public boolean keepAlive = false;
    /**
     * Created and started once by the first do_connect and then reused by every later connection.
     */
    private alive keepAliveThread = null;

    /**
     * Set when os.name starts with "Mac"; dialogs then take three quarters of the terminal, the
     * keyboard bar is forced on and paintScreen skips its size-change check.
     */
    private boolean isMacOs = false;
    /**
     * False only when java.version reads "1.0..."; copy, paste and print show a message instead of
     * running when it is false.
     */
    private boolean javaSupports11 = false;
    /**
     * Static, so every instance passes the same Properties to getPrintJob, which may store the
     * user's print choices in it for the next job.
     */
    private static Properties printProperties = new Properties();

    // SOCKS information, client-side.
    public boolean socksProxy = false;
    /**
     * Set true once run has built the SOCKS request; this class does not read it.
     */
    public boolean proxyConnected = false;

    /**
     * Selection corners in 1-based screen cells: the start is fixed at mouse down and the end
     * follows mouseDrag; copySelection orders them, so the end may lie above or left of the start.
     */
    int selStartCol = 0;
    int selStartRow = 0;
    int selEndCol = 0;
    int selEndRow = 0;
    /**
     * True while a selection exists; typing, pasting, incoming data or a new click clears it and
     * marks every row dirty so the highlight is erased.
     */
    boolean selecting = false;

    /**
     * Also forced true in init for every VM newer than 1.0, so it turns off the keyboard bar by
     * default and enables the size checks in paintScreen and the repaint wait in
     * handleDialogAction.
     */
    private boolean isSunVm = false;
    /**
     * Set only for a 1.1 VM whose vendor starts with "Mi" on a system other than Mac.
     */
    private boolean isMicrosoftVm = false;
    public String promptChars = "rwloga";
    /**
     * paintScreen redraws the status line only while this is set and clears it first.
     */
    public boolean needsStatusRedraw = true;
    /**
     * Row where the cursor was painted last; paintScreen redraws it once more so the old cursor
     * cell loses its colour.
     */
    private int cursorRowPrev = 1;

    // Last mouse-down position, used to ignore repeated events
    private int lastClickX = -1;
    private int lastClickY = -1;

    // Proxy settings
    private String proxySyntax = "";
    /**
     * Set as soon as a proxy_host parameter is present; do_connect then connects to the proxy and
     * run sends the route.
     */
    private boolean useProxy = false;
    private String proxyHost = null;
    /**
     * Used only when useProxy is set; the proxy_port parameter replaces it.
     */
    private int proxyPort = 911;
    /**
     * Set from the debug parameter, and cleared by traceData when the trace file cannot be opened.
     */
    boolean debugEnabled = false;
    /**
     * When set, the next full redraw in applet mode removes and re-adds the keyboard bar buttons
     * and then clears it.
     */
    boolean needsKeyboardRebuild = false;

    // Menu specifics
    private boolean menuOpen = false;
    /**
     * Also indexes menuXOffsets, which has countMenus()+1 entries, so openMenuIndex+1 gives the
     * right edge used by paintMenuBar.
     */
    private int openMenuIndex = 0; // Range 0 -- menuCount
    private String fontName = "Courier";
    /**
     * paintScreen repaints the menu bar and bar separators while this is set and then clears it;
     * title and focus changes use it.
     */
    private boolean needsFullRepaint = false;
    /**
     * Index of the dropdown item under the mouse, or -1 for none; set by mouseMove, reset when a
     * click closes the menu.
     */
    private int hoverItem = -1;
    /**
     * Horizontal extent of the open dropdown, saved by paintMenuDropdown and used by mouseDown and
     * mouseMove to hit-test items.
     */
    private int dropdownLeft = 0;
    private int dropdownRight = 0;
    /**
     * A third of a font's line height; recalcLayout sets it from the title font and then again
     * from the menu font, so the menu font's value is kept.
     */
    private int lineGap = 0;
    /**
     * Height of one menu-bar row and of each dropdown item: menu font line height plus lineGap.
     */
    private int rowHeight = 0;
    /**
     * Stays 0 when recalcLayout skips the title branch (frame mode on a VM flagged neither Sun nor
     * Microsoft); it then uses the frame's top inset instead.
     */
    private int titleBarHeight = 0;
    /**
     * Point size of the title and menu fonts; the screen font size is searched for separately.
     */
    private int fontSize = 12;
    private int smallCharWidth = 0;
    private int smallLineHeight = 0;
    private int smallDescent = 0;

    // Menu appearance
    private int menuTop = 0;
    /**
     * Bottom of the menu bar, menuTop plus rowHeight; a click between the two opens a menu.
     */
    private int menuBottom = 0;
    /**
     * Left x of each top-level menu title plus one boundary past the last, filled by
     * computeMenuOffsets.
     */
    private int menuXOffsets[];
    private Color barBackground = Color.lightGray;
    private Color barForeground = Color.black;
    private Font smallFont;
    /**
     * Set by a license key starting with 'W': do_connect then skips net.connect, run starts in
     * record mode, Exit does nothing and start runs the timer.
     */
    public boolean demoWaived = false;

    private Font titleFont = null;
    private int titleLineHeight = 0;
    private int titleCharWidth = 0;
    private int titleDescent = 0;

    /**
     * Fills the focused title bar, the open menu title, the hovered item and the dialog title
     * strip.
     */
    private Color highlightColor = Color.blue.darker(); // For menu display
    private String titleText = "Mocha TN3270";
    /**
     * Frame's top inset, set by recalcLayout only in frame mode without a drawn title bar; it
     * shifts dialog buttons and the keyboard-bar region.
     */
    private int topInset = 0;
    /**
     * Only 24, 32 or 43 are accepted from the alternate parameter; any other value becomes 32.
     */
    public int alternateRows = 32;

    // Standard parameters specified by user
    boolean autoStop = true;
    /**
     * Recorded only when a click closes an open menu; mouseUp refuses to move the cursor at that
     * position, so the click that picks a menu item does not also move the cursor.
     */
    private int lastMouseDownX = 0;
    private int lastMouseDownY = 0;
    public String termType = "IBM-3278-2-E";
    /**
     * Initial frame size and position; used only in frame mode.
     */
    private int screenWidth = 600;
    private int screenHeight = 600;
    private int screenX = 100;
    private int screenY = 75;
    /**
     * Keyboard map read from a local file in standalone mode, otherwise from a URL relative to the
     * page or the api base URL.
     */
    private String keyFile = "keys";
    private String ebcdicFile = "tn3270.ebc";
    /**
     * Shown state of the keyboard bar: init forces it off on VMs flagged Sun and on on Mac, in
     * that order, so Mac wins.
     */
    private boolean keyboardBarShown = true;

    // Colors specified by user
    private Color backgroundColor = Color.black;
    private Color unprotectedColor = Color.gray;
    private Color blueColor = Color.blue;
    private Color redColor = Color.red;
    private Color pinkColor = Color.pink;
    private Color whiteColor = Color.white;
    private Color greenColor = Color.green;
    private Color yellowColor = Color.yellow;
    private Color turquoiseColor = Color.cyan; // well, cyan anyway
    /**
     * When set, unprotected cells are filled with unprotectedColor instead of the background.
     */
    private boolean showUnprotected = false;
    private Color cursorColor = Color.white;
    private Color pageColor = Color.white;
    /**
     * Target host; do_connect overwrites it and the title shows it while connected.
     */
    public String host;
    /**
     * Defaults to 23 when no port parameter is given.
     */
    private int port;
    /**
     * Passed to net.init; when set, the reader thread also repaints on reads that return no host
     * data.
     */
    private boolean negotiate = false;
    private String licenseKey = "";

    // System parameters
    private int bottomInset = 0;
    /**
     * Created by buildMenus, so start must run before do_connect, disconnectAndStop or the reader
     * thread enable or disable them.
     */
    private MenuItem connectItem;
    private MenuItem disconnectItem;

    /**
     * In applet mode, centres the terminal area: (component width - width) / 2; it stays 0 in
     * frame mode.
     */
    private int leftMargin = 0;
    private boolean focused = false;
    /**
     * Font size of the last relayout; setting it to 0 forces recalcLayout through its resize
     * branch.
     */
    private int lastFontSize = 0;
    private int borderWidth = 5;
    /**
     * Component size at the last layout; paintScreen compares the current size with these to
     * detect a resize.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * The reader thread running run; its loop continues while this field is non-null.
     */
    private Thread workerThread = null;
    private tntimer repaintTimer = null;
    public boolean connected = false;
    private boolean connecting = false;
    /**
     * Cleared by init for any non-empty license_key, even one later judged unauthorized.
     */
    public boolean demoMode = true;
    /**
     * Set for an unknown key letter or a failed key check; run then stops at once and the stop
     * dialog reads "Unauthorized Copy".
     */
    private boolean unauthorized = false;
    /**
     * Standalone mode reads the map files from local files and lets disconnectAndStop exit the VM.
     */
    public boolean standalone = false;
    public boolean frameMode = false;
    /**
     * Set by start; until then key buttons are created but not added, and paintScreen draws
     * nothing.
     */
    private boolean started = false;
    public tnnet net;
    public tnvt vt;
    public tnvid screen;
    private tnpop pop;
    /**
     * Not attached to any window; it only stores labels and enabled states for the hand-drawn
     * menus.
     */
    private MenuBar menuBar = null;
    /**
     * 120 pixels while the keyboard bar is shown, 0 when hidden; every layout and bar-region
     * rectangle subtracts it.
     */
    private int keyboardBarHeight = 120;
    /**
     * addFunctionKeyButtons fills exactly these slots: 24 PF keys, 3 PA keys and 4 special keys.
     */
    private final int buttonCount = 31;
    private Button[] keyButtons = new Button[buttonCount];
    private Font font;
    private Font largeFont;
    private int charWidth;
    private int lineHeight;
    private int ascent;
    /**
     * Shared by the reader thread and the paint thread: set before a repaint request and cleared
     * by paint. A paint that finds it clear is treated as a system expose and redraws everything.
     */
    private volatile boolean repaintPending = false;
    /**
     * paintScreen clears and repaints the whole surface, menus and separators when this is set,
     * then clears it.
     */
    public boolean needsRedrawAll = false;
    private int lastRows = 0;
    /**
     * Set by disconnectAndStop so the reader thread's IOException handler skips the closed message
     * and menu updates.
     */
    private boolean closing = false;
    /**
     * Size of the terminal area computed by recalcLayout, not the component size; in applet mode
     * the area sits leftMargin from the left edge.
     */
    private int width;
    private int height;

    // State of the dialog currently drawn, if dialogOpen is set.
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    private int dialogX = 0;
    private int dialogY =0;
    private String dialogTitle = "";
    private String dialogMessage = "";
    private boolean dialogOpen = false;
    /**
     * True from showDialog until the first paint has created the dialog's widgets; addOkButton,
     * addOkCancelButtons and addRestartButton clear it.
     */
    private boolean dialogFirstShow = false;
    /**
     * 30 while the dialog's first button exists and 0 after handleDialogAction removes it; a
     * non-zero value means there is a button to remove.
     */
    private int buttonHeight = 0;
    /**
     * Same as buttonHeight for the Cancel button, which only the connect and colour dialogs have.
     */
    private int cancelButtonHeight = 0;
    /**
     * One of the DIALOG_ constants; selects both the drawing in paintDialog and the cleanup in
     * handleDialogAction.
     */
    private int dialogType = 0;
    /**
     * 1 background, 2 unprotected, 3 cursor, as used by getColorByIndex and setColorByIndex.
     */
    private int colorIndex = 0;
    /**
     * Created on the colour dialog's first paint with range 0 to 255 and removed by
     * handleDialogAction.
     */
    private Scrollbar redScroll;
    private Scrollbar greenScroll;
    private Scrollbar blueScroll;
    /**
     * Live preview of the colour dialog, rebuilt from the three scroll bars on each scroll event
     * and applied by Ok.
     */
    private Color pickedColor;
    private final int DIALOG_MESSAGE = 0;
    private final int DIALOG_ABOUT = 1;
    private final int DIALOG_LICENSE = 2;
    private final int DIALOG_CONNECT = 3;
    private final int DIALOG_COLOR = 4;
    private final int DIALOG_STOPPED = 5;
    private final int DIALOG_KEYMAP = 6;
    private Button okButton;
    private Button cancelButton;
    private TextField hostField;
    private TextField portField;

    // License text variables
    private String titleString = "Mocha - TN3270";
    private String copyrightString = "Copyright (c) 2002 Example Software";
    private String versionString = "Version 2.7";
    private String javaVersionPrefix = "Java Interpreter: ";
    private String licensedToString = "This product is licensed to";
    private String licenseText = "DEMO VERSION";
    private String licenseType = "";
    private String notForSaleString = "NOT FOR PRODUCTION OR SALE";
    private String copyrightWarning = "Warning: This computer program is protected by copyright law.";
    private String reproductionWarning = "Unauthorized reproduction or distribution of this program, or";
    private String portionWarning      = "any portion of it is not legal.                              ";
    /**
     * The trailing spaces let scrollTitle slide the visible window past the end of the text.
     */
    private String unregisteredString =  "* * * UNREGISTERED VERSION * * *                           ";

    // Cell attribute bits as returned for each screen cell (low byte is the character):
    //   0x0700  foreground colour
    //   0x0800  unprotected field
    //   0x1000  cursor
    //   0x2000  underline
    //   0x4000  reverse video
    //   0x8000  intensified
    //   0x10000 drawn on the cursor colour

    private int ATTR_COLOR_MASK = 0x700;

    /**
     * Values of the three-bit colour field under ATTR_COLOR_MASK; a field of 0 falls to the
     * default white in paintScreen.
     */
    private final int ATTR_COLOR_BLUE = 0x100;
    private final int ATTR_COLOR_RED = 0x200;
    private final int ATTR_COLOR_PINK = 0x300;
    private final int ATTR_COLOR_GREEN = 0x400;
    private final int ATTR_COLOR_TURQUOISE = 0x500;
    private final int ATTR_COLOR_YELLOW = 0x600;
    private final int ATTR_COLOR_WHITE = 0x700;

    /**
     * Flag bits above the colour field; paintScreen groups cells by all of them together,
     * including ATTR_HIGHLIGHT.
     */
    private final int ATTR_UNPROTECTED = 0x800;
    public final int ATTR_CURSOR = 0x1000;
    private final int ATTR_UNDERLINE = 0x2000;
    private final int ATTR_REVERSE = 0x4000;
    private final int ATTR_INTENSE = 0x8000;
    public final int ATTR_HIGHLIGHT = 0x10000;


    /**
     * Set when paintScreen sees a size change; recalcLayout then takes the current component size
     * as its base once and clears it.
     */
    private boolean sizeChanged = true;
    /**
     * Size recalcLayout fits the font into; kept between calls so a frame resized by recalcLayout
     * itself does not change the next fit.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;

    /**
     * Opened on the first traceData call as the file "trace"; traceError writes only once it
     * exists.
     */
    private FileOutputStream traceStream = null;
    private DataOutputStream traceOutput;

    // Opens one of the dialogs drawn on the applet surface.
    private void showDialog(int w, int h, String t, int type) {
        // Only one dialog is open at a time, so a call while one is showing is ignored. Example:
        // width 600, w 300, height 600, h 300 gives dialogX = leftMargin+150 and dialogY = 75,
        // centred across and a quarter down.
        if ((!halted)&&(!dialogOpen)) {
            dialogType = type;
            dialogOpen = true;
            dialogFirstShow = true;
            dialogWidth = w;
            dialogHeight = h;
            dialogX = leftMargin + (((width -  w)/2));  // center
            dialogY = (height - h)/4;  //  so its roughly centered and upper
            dialogTitle = "  " + t;
            // Painted at once rather than through repaint so the first paint creates the dialog's
            // widgets now.
            paintDialog(getGraphics());
        }
    }

    // Copies the selected rectangle of the screen to the system clipboard.
    void copySelection() {
        try {
            // Without an active selection nothing reaches the clipboard.
            if (!selecting) return;
            int firstRow, firstCol, lastRow, lastCol;

            // The corners of the rectangle: the smaller row and column come first.
            firstRow = Math.min(selStartRow, selEndRow);
            lastRow = Math.max(selStartRow, selEndRow);
            firstCol = Math.min(selStartCol, selEndCol);
            lastCol = Math.max(selStartCol, selEndCol);

            // Grab the buffer
            int point;
            String scrape = "";
            char ch;
            // Copies the whole rectangle row by row, with newlines between rows and none after the
            // last. Example: start (row 3, col 10) and end (row 5, col 4) give rows 3 to 5 and
            // columns 4 to 10, seven characters per row.
            for (int row = firstRow ; row <= lastRow ; row++) {
                for (int col = firstCol ; col <= lastCol ; col++) {

                    point = screen.read(row, col);
                    // The low byte of a cell is its character; the attribute bits above it are
                    // dropped.
                    ch = (char)(point & 0x00FF);

                    scrape += ch;
                }
                if (row != lastRow) {
                    scrape += "\n";
                }
            }

            // Both a SecurityException and an Error from the clipboard calls lead to the same
            // message.
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(toStringSelection(scrape), null);

        } catch (SecurityException se) {
            showMessage("Your browser rejects access to the clipboard");
        } catch (Error er) {
            showMessage("Your browser rejects access to the clipboard");
        }
    }

    /**
     * In applet mode this calls the overridden hide, which does nothing there.
     */
    public void goto_hide() {
        if (frameMode)
            pop.hide();
        else
            hide();
    }

    /**
     * Overrides Component.hide: only the frame window is hidden, and the applet itself stays
     * visible.
     */
    public void hide() {
        if (frameMode)
            pop.hide();
    }

    /**
     * True unless the point lies left of the right edge, above the bar-area boundary at the bottom
     * and below the title bar, menu bar and upper separator.
     */
    private boolean isOutsideTerminal(int x, int y) {
        if ((x < (width + leftMargin))&&
            (y < (height - ((borderWidth/2)+topInset)))&&
            (y > (rowHeight+titleBarHeight + (borderWidth/2))))
            return false;
        return true;
    }

    /**
     * Each offset is the pixel width of the labels before it, each wrapped as "  label  " after
     * one leading space, plus 1 and leftMargin; paintMenuBar draws the same wrapped labels at
     * these x positions with the same font family and size. Example: offset 1 is the width of "
     * File  " + 1 + leftMargin.
     */
    private void computeMenuOffsets(MenuBar m) {
        Menu sub;
        String ctotal = " ";
        Font f = new Font("Helvetica",Font.PLAIN, fontSize);
        FontMetrics fm = getFontMetrics(f);
        menuXOffsets = new int[m.countMenus() + 1];

        int mi;
        for (mi = 0 ; mi < m.countMenus() ; mi++) {
            sub = m.getMenu(mi);
            menuXOffsets[mi] = fm.stringWidth(ctotal) + 1 + leftMargin;
            ctotal += "  " + sub.getLabel() + "  ";
        }

        // Add one more boundary offset so we can easily compute last menu width
        menuXOffsets[mi] = fm.stringWidth(ctotal) + 1 + leftMargin;
    }

    /**
     * Mirrors the condition under which addFunctionKeyButtons adds buttons, so only buttons that
     * were added are removed.
     */
    private void removeKeyButtons() {
        if ((frameMode)||(started)) {
            for (int i = 0 ; i < buttonCount ; i++) {
                if (keyButtons[i] != null)
                    remove(keyButtons[i]);
            }
        }
    }

    /**
     * Only the seven-character "#rrggbb" form is parsed; any other string yields black, and a
     * non-hex digit counts as 0. Example: "#ff8000" gives red 255, green 128, blue 0.
     */
    private Color parseColor(String s) {
        int r = 0;
        int g = 0;
        int b = 0;
        int len = s.length();

        if ((s.charAt(0) == '#')&&(len == 7)) {
            r = hexDigitValue(s.charAt(1)) * 16;
            r += hexDigitValue(s.charAt(2));
            g = hexDigitValue(s.charAt(3)) * 16;
            g += hexDigitValue(s.charAt(4));
            b = hexDigitValue(s.charAt(5)) * 16;
            b += hexDigitValue(s.charAt(6));
        }

        return (new Color(r,g,b));
    }

    /**
     * Coalesces requests: only the first call after a paint triggers repaint, and paint clears
     * repaintPending. The flag also tells paint that only dirty rows need drawing.
     */
    public void requestRedraw() {
        if (!repaintPending) {
            repaintPending = true;
            repaint();
        }
    }

    /**
     * Frame mode sets the real window title; applet mode stores the text and repaints the drawn
     * title bar through needsFullRepaint.
     */
    private synchronized void setWindowTitle(boolean full) {
        if (halted)
            return;

        if (full)
            titleText = " Mocha TN3270 - " + host;
        else
            titleText = " Mocha TN3270";

        if (frameMode) {
            pop.setTitle(titleText);
        } else {
            needsFullRepaint = true;
            requestRedraw();
        }
    }

    /**
     * Draws the open dialog by dialogType; on its first paint it also creates the dialog's
     * widgets, and it disposes g at the end.
     */
    private synchronized void paintDialog(Graphics g) {
        int x = dialogX + 1;
        int y = dialogY + 1;

        if (halted)
            return;

        // Widgets are placed with the container's top inset added, while the drawn text and frames
        // are not.
        int winSystemOffset = insets().top;

        g.setColor(highlightColor);
        g.fillRect(x, y, dialogWidth, rowHeight);

        g.setColor(Color.white);
        g.setFont(smallFont);
        g.drawString(dialogTitle, x, y + (lineGap/2 + smallLineHeight) - smallDescent);

        // The colour dialog's body is filled with the picked colour, so the dialog itself is the
        // preview.
        if (dialogType == DIALOG_COLOR)
            g.setColor(pickedColor);
        else
            g.setColor(Color.lightGray);
        g.fillRect(x, y + rowHeight, dialogWidth, dialogHeight-rowHeight);

        // window boundaries
        g.setColor(Color.white);
        g.fillRect(dialogX, dialogY, dialogWidth, 1);        // top
        g.fillRect(dialogX, dialogY, 1, dialogHeight);        // left

        // In the colour dialog the right and bottom edges stay white instead of black.
        if (dialogType != DIALOG_COLOR)
            g.setColor(Color.black);
        g.fillRect(dialogX + dialogWidth, dialogY, 1, dialogHeight);        // right
        g.fillRect(dialogX, dialogY + dialogHeight, dialogWidth, 1);        // bottom

        if (dialogType == DIALOG_MESSAGE) {
            addOkButton(x, y);
            int c_Width = dialogWidth - 2;
            int c_Height = dialogHeight - (1 + buttonHeight*2 + 1);
            // The message gets a height budget of two sixteenths of the body. Example:
            // dialogHeight 300 with buttonHeight 30 gives c_Height 238, (238-10)/16 = 14, so lines
            // may be up to 28 pixels high.
            drawFittedText(dialogMessage, false, g,    (c_Height-10)/16 * 2, c_Width - 30, x+15, y + 40);
        }

        if (dialogType == DIALOG_STOPPED) {
            addRestartButton(x, y);
            int c_Width = dialogWidth - 2;
            int c_Height = dialogHeight - (1 + buttonHeight*2 + 1);
            drawFittedText(dialogMessage, false, g,    (c_Height-10)/16 * 2, c_Width - 30, x+15, y + 40);
        }

        if (dialogType == DIALOG_ABOUT) {
            addOkButton(x,y);
            int unit;
            int y0;
            int c_Width = dialogWidth - 2;
            int c_Height = dialogHeight - (1 + buttonHeight*2 + 1 + rowHeight);

            // Frame around the text
            g.drawRect(x + 10, y + 10 + rowHeight, c_Width - 20, c_Height - 10);
            // The framed area is split into sixteenths: the title gets four and each of the three
            // lines below gets three, thirteen in all; each drawFittedText call returns the y
            // where the next line starts.
            unit = (c_Height - 10)/16;

            int con_Width = c_Width - 30;
            int con_x = x + 15;

            y0 = drawFittedText(titleString, true,    g, unit*4, con_Width, con_x, y + 10 + rowHeight);
            y0 = drawFittedText(copyrightString, false, g, unit*3, con_Width, con_x, y0 + 4);
            y0  = drawFittedText(versionString, false,   g, unit*3, con_Width, con_x, y0 + 4);
            y0 = drawFittedText(javaVersionPrefix + System.getProperty("java.version") + " " + System.getProperty("java.vendor"), false, g, unit*3, con_Width, con_x, y0 + 4);
        }

        if (dialogType == DIALOG_LICENSE) {
            addOkButton(x,y);
            int unit;
            int y0;
            int c_Width = dialogWidth - 2;
            int c_Height = dialogHeight - (1 + buttonHeight*2 + 1 + rowHeight);

            // Frame around the text
            g.drawRect(x + 10, y + 10 + rowHeight, c_Width - 20, c_Height - 10);
            unit = (c_Height - 10)/19;

            int con_Width = c_Width - 30;
            int con_x = x + 15;

            y0 = drawFittedText(titleString, true,    g, unit*4, con_Width, con_x, y + 10 + rowHeight);
            y0 = drawFittedText(copyrightString, false, g, unit*2, con_Width, con_x, y0);

            if (demoMode)
                y0 = drawFittedText(notForSaleString, true, g, unit*4, con_Width, con_x, y0);
            else
                y0 = drawFittedText(licensedToString, false, g, unit*2, con_Width, con_x, y0);

            y0 = drawFittedText(licenseText, false,  g, unit*2, con_Width, con_x, y0);

            if (!demoMode)
                y0 = drawFittedText(licenseType, false, g, unit*2, con_Width, con_x, y0);

            y0 = drawFittedText(copyrightWarning, false, g, unit, con_Width, con_x, y0);
            y0 = drawFittedText(reproductionWarning, false, g, unit, con_Width, con_x, y0);
            y0 = drawFittedText(portionWarning, false, g, unit, con_Width, con_x, y0);
        }

        if (dialogType == DIALOG_KEYMAP) {
            addOkButton(x,y);
            int unit;
            String item;
            int c_Width = dialogWidth - 2;
            int c_Height = dialogHeight - (1 + buttonHeight*2 + 1 + rowHeight);
            // commandLog holds 20 characters per key, shown three keys per line. The +4 in the unit
            // leaves room for the header and the pattern line.
            int lineCount = vt.commandCount/3 + 1;
            String item0 = "";
            int itemCount = 0;

            // Frame around the text
            g.drawRect(x + 10, y + 10 + rowHeight, c_Width - 20, c_Height - 10);
            unit = (c_Height - 10)/(lineCount+4);

            int con_Width = c_Width - 30;
            int con_x = x + 15;
            int con_y = y + 10 + rowHeight;

            // The header repeats the column captions once for each of the three keys shown per
            // line.
            for (int i = 0 ; i < 3 ; i++)
                item0 += "pc-key 3270-key       ";
            item0 += "  ";
            con_y = drawFittedText(item0, false, g, unit, con_Width, con_x, con_y);

            // Now add everything else, three keys per line
            item = "  ";
            con_y += unit;

            for (int i = 0 ; i < vt.commandCount ; i++) {

                // Add label for this key and a gap
                item += vt.commandLog.substring(i*20, (i+1)*20) + "  ";

                itemCount++;
                if (itemCount == 3) {
                    itemCount = 0;
                    con_y = drawFittedText(item, false, g, unit, con_Width, con_x, con_y);
                    item = "  ";
                }
            }

            // Last line is partial
            if (itemCount == 1)
                con_y = drawFittedText(item, false, g, unit, 1 * con_Width / 3, con_x, con_y);
            if (itemCount == 2)
                con_y = drawFittedText(item, false, g, unit, 2 * con_Width / 3, con_x, con_y);

            // Line showing how patterns work
            con_y = drawFittedText("f1 = f1 key, F1 = shift f1, cf1 = ctrl f1, CF1 = ctrl shift f1", false, g, unit*2, con_Width, con_x, con_y + unit);
        }

        if (dialogType == DIALOG_CONNECT) {
            // These locals hide the host and port fields, which are reached through this.host and
            // this.port.
            String host = "Host name: ";
            String port = "Port:";
            String portVal = String.valueOf(this.port);
            int s_Height = smallLineHeight;
            int con_Width = dialogWidth - 2;

            g.drawString(host, x + 10, y +  2*s_Height + 10);
            g.drawString(port, x + 10, y +  5*s_Height + 10);

            // The text fields are created only on the first paint; later paints only redraw the
            // labels and leave the user's typing alone.
            if (dialogFirstShow) {
                hostField = new TextField(this.host, 16);
                portField = new TextField(portVal, 16);
                // With input methods on, the window gets listeners and then no more 1.0 events.
                hostField.enableInputMethods(false);
                portField.enableInputMethods(false);
                hostField.reshape(x + (con_Width/2), y + s_Height + winSystemOffset + 10, con_Width/2, 2*s_Height);
                portField.reshape(x + (con_Width/2), y + 3*s_Height + 19 + winSystemOffset, con_Width/2, 2*s_Height);
                add(portField);
                add(hostField);
            }

            addOkCancelButtons(x, y);
        }

        // Colour picker with one scroll bar per component
        if (dialogType == DIALOG_COLOR) {
            int s_Height = smallLineHeight;
            int red, green, blue, half;
            int con_Width = dialogWidth - 2;
            String prompt00 = "Red   (";
            String prompt01 = "Green (";
            String prompt02 = "Blue  (";
            String prompt10 = "): ";
            String prompt11 = "): ";
            String prompt12 = "): ";

            String prompt;
            String prompt1;
            String prompt2;

            if (dialogFirstShow) {
                Color c0 =  getColorByIndex(colorIndex);
                red = c0.getRed();
                blue = c0.getBlue();
                green = c0.getGreen();

                // A visible amount of 0 with maximum 256 lets each bar take values 0 to 255; a
                // page step moves 16.
                redScroll = new Scrollbar(Scrollbar.HORIZONTAL, red, 0, 0, 256);
                redScroll.setPageIncrement(16);
                greenScroll = new Scrollbar(Scrollbar.HORIZONTAL, green, 0, 0, 256);
                greenScroll.setPageIncrement(16);
                blueScroll = new Scrollbar(Scrollbar.HORIZONTAL, blue, 0, 0, 256);
                blueScroll.setPageIncrement(16);

                half = con_Width/2;
                redScroll.reshape(x + half, y + s_Height + 10 + winSystemOffset, half,  s_Height);
                greenScroll.reshape(x + half, y + 3*s_Height + 10 + winSystemOffset, half,  s_Height);
                blueScroll.reshape(x + half, y + 5*s_Height + 10 + winSystemOffset, half,  s_Height);
                add(redScroll);
                add(greenScroll);
                add(blueScroll);
            }

            g.setColor(Color.red);
            // The values are read on every paint so the hex labels follow the bars.
            red = redScroll.getValue();
            blue = blueScroll.getValue();
            green = greenScroll.getValue();
            // Example: red 200 shows as "Red   (c8): ".
            prompt = prompt00 + toHex(red) + prompt10;
            prompt1 = prompt01 + toHex(green) + prompt11;
            prompt2 = prompt02 + toHex(blue) + prompt12;

            // Update text
            redScroll.setValue(redScroll.getValue());
            greenScroll.setValue(greenScroll.getValue());
            blueScroll.setValue(blueScroll.getValue());
            g.drawString(prompt, x + 10, y +  2*s_Height + 10);
            g.drawString(prompt1, x + 10, y +  4*s_Height + 10);
            g.drawString(prompt2, x + 10, y +  6*s_Height + 10);

            addOkCancelButtons(x, y);
        }
        // This also disposes the Graphics passed in by paintScreen, which calls paintDialog as its
        // final step.
        g.dispose();
    }

    public void goto_back() {
        if (frameMode)
            pop.toBack();
    }

    // Converts a pixel position to a screen cell, returned as (row << 16) + column.
    private long toScreenCell(int x, int y) {
        // Column and row are measured from half a character in from the screen's left edge and
        // from the top of the first row, then clamped to 1..132 columns and 1..27 rows. Example:
        // charWidth 8, borderWidth 5 and leftMargin 0 give cursorX 6; x = 30 becomes 24, (24+1)/8
        // + 1 = column 4.
        int cursorX;
        int cursorY;
        int rowColumn = 0;

        cursorX = (borderWidth/2) + (charWidth/2) + leftMargin;
        cursorY = titleBarHeight + (borderWidth/2) + 1 + rowHeight;
        y -= cursorY;
        x -= cursorX;
        y = (y + 1) / lineHeight + 1;
        x = (x + 1) / charWidth + 1;
        if (y < 1)
            y = 1;
        if (y > 27)
            y = 27;
        if (x < 1)
            x = 1;
        if (x > 132)
            x = 132;
        // Callers split the result with & 0xFFFF for the column and >> 16 for the row.
        rowColumn = (y<<16) + x;
        return (rowColumn);
    }

    // Draws the text centred in maxWidth with the largest font whose line
    // height fits maxHeight, and returns the y below the drawn line.
    private int drawFittedText(String s, boolean useBold, Graphics g, int maxHeight, int maxWidth, int x, int y) {
        // Tries sizes 1, 2, 3 and so on until the text is wider than maxWidth or taller than
        // maxHeight, then draws one size smaller. Bold text uses Helvetica, plain text Courier.
        boolean scanning = true;
        int size = 0;
        Font f;
        FontMetrics fm;
        int w;

        while (scanning) {
            size++;
            if (useBold)
                f = new Font("Helvetica", Font.BOLD, size);
            else
                f = new Font("Courier", Font.PLAIN, size);
            fm = getFontMetrics(f);
            // If metrics are never available, the loop gives up after size 20 and draws nothing.
            if (fm != null) {
                w = fm.stringWidth(s);
                if ((w > maxWidth)||(fm.getHeight() > maxHeight)) {
                    scanning = false;
                }
            } else {
                if (size > 20)
                    return y;
            }
        }
        size--;

        // Nothing fits, display nothing
        if (size == 0)
            return y;
        if (useBold)
            f = new Font("Helvetica", Font.BOLD, size);
        else
            f = new Font("Courier", Font.PLAIN, size);
        fm = getFontMetrics(f);
        w = fm.stringWidth(s);
        g.setFont(f);
        // Centred horizontally with its baseline one line height below y. Example: maxWidth 300
        // and a 200-pixel string start 50 pixels right of x.
        g.drawString(s, x + ((maxWidth - w)/2), y + (fm.getHeight()));
        return (y + fm.getHeight());
    }

    // Marks every row dirty and asks for a full repaint.
    public void markAllDirty() {
            // screen.dirty is indexed from 1 to screen.HEIGHT, as in every loop over it in this
            // class.
            needsRedrawAll = true;
            for (int i = 1; i <= screen.HEIGHT ; i++)
                screen.dirty[i] = true;
            requestRedraw();
    }

    // Hooks up the API wrapper that hosts this applet.
    public void setApi(api_tn3270 xapi) {
        // Call before init so that init's getParameter calls and the map-file URLs go through the
        // api; it also allocates the sample ring.
        api = xapi;
        hasApi = true;
        samples = new int[sampleBufferSize + 1];
    }

    private void buildMenus() {
        // A placeholder menu until row 0 of the first group creates the real one.
        menuBar = new MenuBar();
        Menu menu = new Menu("X");
        int i;
        String t;
        MenuItem item;

        for (int mi = 0 ; mi < menuCount;  mi++) {
            for (int index = 0; index < menuRows ; index++) {
                i = index + mi*menuRows;
                // Empty entries are skipped, and row 0 starts a new Menu named after its text; its
                // '*' letter falls to the default case, so the title never becomes an item.
                if (menuLabels[i].length() < 2)
                    continue;
                t = menuLabels[i].substring(2);
                if (index == 0)
                    menu = new Menu(menuLabels[i].substring(2));

                // The first character is the command letter that dispatchMenuCommand later looks
                // up again by label.
                switch (menuLabels[i].charAt(0)) {
                    case '-':
                    menu.addSeparator();
                    break;
                    case 'A':
                    // The keyboard bar item is not offered on Mac OS
                    if (!isMacOs) {
                        item = new MenuItem(t);
                        menu.add(item);
                        // The label's check flag is set to match the current state when the menus
                        // are built.
                        setMenuItemChecked(mi, index, keyboardBarShown);
                    }
                    break;
                    case 'B':
                    item = new MenuItem(t);
                    menu.add(item);
                    setMenuItemChecked(mi, index, showUnprotected);
                    break;
                    case 'C':
                    item = new MenuItem(t);
                    menu.add(item);
                    setMenuItemChecked(mi, index, autoStop);
                    break;
                    case 'a':
                    // A new session starts with Connect enabled and Disconnect disabled;
                    // do_connect and the disconnect paths swap them.
                    connectItem = new MenuItem(t);
                    menu.add(connectItem);
                    connectItem.enable();
                    break;
                    case 'b':
                    disconnectItem = new MenuItem(t);
                    menu.add(disconnectItem);
                    disconnectItem.disable();
                    break;
                    // Process other non-check menu item
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'g':
                    case 'j':
                    case 'k':
                    case 'l':
                    case 'm':
                    case 'n':
                    case 'o':
                    item = new MenuItem(t);
                    menu.add(item);
                    break;
                    default:
                    break;
                }
            }
            // Menu.addSeparator adds an item labelled "-", which paintMenuDropdown draws as a
            // line.
            menuBar.add(menu);
        }
        // Offsets are computed after all menus exist and with the current leftMargin, which
        // recalcLayout must already have set.
        computeMenuOffsets(menuBar);
    }

    /**
     * Widgets live in the frame window in frame mode, so removal goes there.
     */
    public void remove(Button w) {
         if ((frameMode))
            pop.remove(w);
        else
          super.remove(w);
    }

    /**
     * Only the frame window can be moved; in applet mode the call does nothing.
     */
    public void move(int x, int y) {
        if (frameMode)
            pop.move(x, y);
    }

    public void remove(Scrollbar w) {
        if ((frameMode))
            pop.remove(w);
        else
          super.remove(w);
    }

    public void remove(TextField w) {
         if ((frameMode))
            pop.remove(w);
        else
          super.remove(w);
    }

    // Scrolls the unregistered notice into the title; returns whether it
    // should be called again with the next step.
    public boolean scrollTitle(int n) {
        // Draws step n of the scrolling notice and returns whether another step should follow.
        String msg;
        int charCount;

        if (!frameMode) {
            Graphics g = getGraphics();
            // Before the graphics or the title font exist nothing is drawn, and true asks for
            // another try.
            if ((g != null)&&(titleFont != null)) {
                if ((!dialogOpen)&&(focused))
                    g.setColor(highlightColor);
                else
                    g.setColor(Color.gray);
                // On Mac the whole notice is drawn once at the left and scrolling stops.
                if (isMacOs) {
                    int x = leftMargin;
                    int y = 1 + (lineGap/2) + titleLineHeight - titleDescent;
                    g.drawString(unregisteredString, x, y);
                    return false;
                } else {
                    // Clears the right half of the title bar in the title colour before drawing
                    // the next step.
                    g.fillRect(leftMargin + width/2 - 1, 1, 1 + width/2, titleBarHeight);
                    g.setColor(Color.red);
                    g.setFont(titleFont);

                    // Number of title characters that fit in half the width. Example: width 600
                    // and titleCharWidth 10 give 30.
                    charCount = (width/2)/titleCharWidth;
                    int x;
                    int y = 1 + (lineGap/2) + titleLineHeight - titleDescent;
                    // Once n reaches the notice's length, scrolling ends.
                    if (n >= unregisteredString.length())
                        return false;
                    // While the text is still growing, its first n characters are drawn so they
                    // end at the right edge. Example: n = 5 and titleCharWidth 10 start it 50
                    // pixels left of the right edge.
                    if (n <= charCount) {
                        // Right-justify the text as it grows
                        x = leftMargin + width - n*titleCharWidth;
                        msg = unregisteredString.substring(0, n);
                        g.drawString(msg, x, y);
                        g.dispose();
                        return true;
                    } else if (n >= unregisteredString.length()) {
                        int start = n - charCount;
                        msg = unregisteredString.substring(start);
                        g.drawString(msg, leftMargin + width/2, y);
                    } else {
                        // After that a charCount-wide window, characters n-charCount to n, is
                        // drawn from mid-width.
                        int start = n - charCount;
                        msg = unregisteredString.substring(start, n);
                        g.drawString(msg, leftMargin + width/2, y);
                    }

                    g.dispose();
                    // Continues while the window's start is still inside the notice.
                    if ((n-charCount) < unregisteredString.length())
                        return true;
                    return false;
                }
            }
            return true;
        }

        // Frame mode: the notice goes into the frame title
        charCount = (width/2)/smallCharWidth;
        if ((n > charCount)&&(!(isMacOs))) {
            int start = n - charCount;
            msg = unregisteredString.substring(start);
            msg = titleText + "  " + msg;
            pop.setTitle(msg);

            if ((n-charCount) < unregisteredString.length())
                return true;
            return false;
        }
        msg = unregisteredString;
        msg = titleText + "  " + msg;
        pop.setTitle(msg);
        if (isMacOs)
            return false;
        return true;
    }

    private void showColorDialog(int n, String s) {
        // The dialog starts from the current colour at that index, so the preview first shows the
        // value in use.
        colorIndex = n;
        pickedColor = getColorByIndex(n);
        if (isMacOs)
            showDialog((leftMargin + 3*width/4),3*height/4, s, DIALOG_COLOR);
        else
            showDialog((leftMargin + width/2),height/2, s, DIALOG_COLOR);
    }

    // Paints the dirty rows of the screen, the status line, menus and dialogs.
    public synchronized void paintScreen(Graphics g) {
        int[] lineBuffer;
        int p;
        int j;
        int leftOfCharMargin;
        int baselineOffset;
        int cursorAddress;
        int cursorRow;
        int cursorColumn;
        Color attrColor;
        Color bgColor;
        int attrColorField;
        int count;
        // Holds characters at indices 1 to WIDTH, matching the row arrays; index 0 is not drawn.
        char[] charBuffer = new char[screen.WIDTH + 1];
        boolean useCursor = true;

        if (halted)
            return;
        if (!started)
            return;
        // A width change counts only in frame mode or on the two flagged VM kinds, a height change
        // always, and nothing on Mac. A change forces a full relayout, with lastFontSize cleared
        // so recalcLayout takes its resize branch, and rebuilds the key buttons.
        if ((((frameMode||isMicrosoftVm||isSunVm)&&(lastWidth != size().width))||
            (lastHeight != size().height))&&(!(isMacOs))) {
            sizeChanged = true;
            lastFontSize = 0;
            recalcLayout();
            lastWidth = size().width;
            lastHeight = size().height;
            if (keyboardBarShown) {
                removeKeyButtons();
                addFunctionKeyButtons();
            }
        }

        // x of the left edge of column 1.
        leftOfCharMargin = (borderWidth/2) + (charWidth/2) + leftMargin;
        // Row j's baseline is j*lineHeight + baselineOffset once the title bar height is added
        // below, and a cell's fill starts ascent above it.
        baselineOffset = rowHeight + (borderWidth/2) + 1 - (lineHeight - ascent);

        // Everything has changed, probably first time occurrence
        if (needsRedrawAll) {
            // A full redraw marks every row and the status line dirty, then repaints the page,
            // terminal background, bar region, borders, separators and menu bar.
            for (p = 1; p <= screen.HEIGHT ; p++)
                screen.dirty[p] = true;
            needsStatusRedraw = true;
            needsRedrawAll = false;
            if (!frameMode) {
                // The keyboard buttons are taken away before the page is cleared and added again
                // after the borders are drawn.
                if (needsKeyboardRebuild)
                    removeKeyButtons();
                g.setColor(pageColor);
                g.fillRect(0, 0, size().width, size().height);
                g.setColor(backgroundColor);
                // Above the keyboard bar the terminal background is filled; the strip below gets
                // barBackground.
                g.fillRect(leftMargin, 0, width, height - (bottomInset + keyboardBarHeight + borderWidth/2 + topInset));
                g.setColor(barBackground);
                g.fillRect(leftMargin, height - (bottomInset + keyboardBarHeight + borderWidth/2 + topInset), width, bottomInset + keyboardBarHeight + borderWidth/2 + topInset);

                // borders
                g.setColor(Color.white);
                g.fillRect(leftMargin, 0, width, 1);
                g.fillRect(leftMargin, 0, 1, height);
                g.setColor(Color.black);
                g.fillRect(leftMargin + width-1, 1, 1, height-2);
                g.fillRect(leftMargin, height-1, width, 1);
                if (needsKeyboardRebuild) {
                    removeKeyButtons();
                    addFunctionKeyButtons();
                    needsKeyboardRebuild = false;
                }
            } else {
                // In frame mode the window draws its own borders, so only the left edge line is
                // drawn.
                g.setColor(backgroundColor);
                g.fillRect(leftMargin, 0, width, height - (bottomInset + keyboardBarHeight + borderWidth/2 + topInset));
                g.setColor(barBackground);
                g.fillRect(leftMargin, height - (bottomInset + keyboardBarHeight + borderWidth/2 + topInset), width, bottomInset + keyboardBarHeight + borderWidth/2 + topInset);

                // Just the left edge
                g.setColor(Color.white);
                g.fillRect(0, rowHeight + borderWidth/2, 1, height - (bottomInset + rowHeight + keyboardBarHeight + borderWidth/2 + topInset));
            }
            paintBarSeparators(g);
            paintMenuBar(g);
        }

        // Row j's baseline is j*lineHeight + baselineOffset. Example: rowHeight 20, borderWidth 5,
        // lineHeight 15, ascent 12 and titleBarHeight 26 give 20+2+1-3+26 = 46, so row 1's
        // baseline is at 61 and its fill starts at 49.
        baselineOffset += titleBarHeight;

        // Row in the high byte, column in the low byte. Example: 0x0305 is row 3, column 5.
        cursorAddress = vt.getCursorAddressCode();
        cursorRow = cursorAddress >> 8;
        cursorColumn = cursorAddress & 0xFF;

        // Redraw dirty rows and the rows of the old and new cursor
        for (j = 1; j <= screen.HEIGHT ; j++) {
            // Clean rows are skipped unless they hold the old or the new cursor, so a moved cursor
            // is erased and drawn in the same pass.
            if ((!screen.dirty[j])&&(cursorRowPrev != j)&&(cursorRow != j))
                continue;
            screen.dirty[j] = false;

            if (font != null)
               g.setFont(font);

            // The cursor bit is set on the returned array and cleared after the row is drawn,
            // leaving the array as it was.
            lineBuffer = screen.getRowForDisplay(j);

            // Mark the cursor cell for this pass
            if (j == cursorRow)
                lineBuffer[cursorColumn] |= ATTR_CURSOR;

            for (int x = 1 ; x <= screen.WIDTH;  x++)
                charBuffer[x] = (char)(lineBuffer[x] & 0xFF);

            // Draw runs of cells that share their attributes
            int startZone;
            // Walks the row in runs of cells with equal attributes, drawing each run with one fill
            // and one drawChars call.
            for (int x = 1 ; x <= screen.WIDTH ; x += count) {
                startZone = x;

                // Mask 0x1FF00 keeps every attribute bit up to ATTR_HIGHLIGHT and drops the
                // character byte.
                int c = (lineBuffer[x]) & 0x0001FF00;
                int next = x + 1;
                count = 1;
                // A run grows only while next is below WIDTH, so the last column always forms its
                // own run. Example: with WIDTH 80 and equal attributes from 75 on, one run covers
                // 75 to 79 and column 80 is drawn alone.
                for ( ; (next < screen.WIDTH)&&(c == (lineBuffer[next] & 0x0001FF00)) ; next++)
                    count++;

                // Foreground colour of the run
                attrColorField = c & ATTR_COLOR_MASK;
                // Colour fields 0 and 0x700 both fall to the default white.
                switch (attrColorField) {
                    case ATTR_COLOR_BLUE:
                        attrColor = blueColor;
                        break;
                    case ATTR_COLOR_RED:
                        attrColor = redColor;
                        break;
                    case ATTR_COLOR_PINK:
                        attrColor = pinkColor;
                        break;
                    case ATTR_COLOR_GREEN:
                        attrColor = greenColor;
                        break;
                    case ATTR_COLOR_TURQUOISE:
                        attrColor = turquoiseColor;
                        break;
                    case ATTR_COLOR_YELLOW:
                        attrColor = yellowColor;
                        break;
                    default:
                        attrColor = whiteColor;
                        break;
                }

                // Reverse video
                if ((c & ATTR_REVERSE) == ATTR_REVERSE) {
                    // Reverse video swaps the foreground colour and the background.
                    bgColor = attrColor;
                    attrColor = backgroundColor;
                } else {
                    bgColor = backgroundColor;
                }

                // Background priority: the cursor colour, then the unprotected colour when
                // showUnprotected is on, then the run's background.
                if (((c & ATTR_CURSOR) == ATTR_CURSOR)&&useCursor)
                    g.setColor(cursorColor);
                else if ((showUnprotected)&&((c & ATTR_UNPROTECTED) == ATTR_UNPROTECTED))
                    g.setColor(unprotectedColor);
                else
                    g.setColor(bgColor);

                // Highlighted cells overrule every background choice above with the cursor colour.
                if ((c & ATTR_HIGHLIGHT) == ATTR_HIGHLIGHT)
                    g.setColor(cursorColor);

                // The fill reaches from ascent above the baseline over one full line height.
                g.fillRect ((startZone-1)*charWidth + leftOfCharMargin, j*lineHeight + baselineOffset - ascent,
                                count*charWidth,
                                lineHeight);

                // Intensified
                if ((c & ATTR_INTENSE) == ATTR_INTENSE)
                    attrColor = attrColor.brighter();
                // An intensified run uses a brighter version of its foreground colour.
                g.setColor(attrColor);

                // The underline sits on the baseline across the whole run.
                if ((c & ATTR_UNDERLINE) == ATTR_UNDERLINE)
                    g.drawLine ((startZone-1)*charWidth + leftOfCharMargin, j*lineHeight + baselineOffset,
                            (startZone + (count-1))*charWidth + leftOfCharMargin - 1, j*lineHeight + baselineOffset);

                // drawChars starts at offset startZone in charBuffer, matching the 1-based
                // columns.
                g.drawChars (charBuffer, startZone, count, (startZone-1)*charWidth + leftOfCharMargin,
                        j*lineHeight + baselineOffset);
            }

            // Clear the cursor mark again
            if (j == cursorRow)
                lineBuffer[cursorColumn] &= ~ATTR_CURSOR;
        }
        // Remembered so the next pass redraws this row even if the cursor has moved.
        cursorRowPrev = cursorRow;

        // Status line
        if (needsStatusRedraw) {
            // Cleared first, so a change made while the line is drawn asks for another.
            needsStatusRedraw = false;
            // The status line sits two rows below the last screen row, leaving one empty row
            // between.
            g.setColor(backgroundColor);
            g.fillRect (leftOfCharMargin, (screen.HEIGHT+2)*lineHeight + baselineOffset - ascent,
                        screen.WIDTH*charWidth, lineHeight);
            g.setColor(greenColor);
            g.drawString(vt.statusLine(connected, connecting),leftOfCharMargin, (screen.HEIGHT+2)*lineHeight + baselineOffset);
        }

        // Menus and dialogs are painted last, on top
        if (menuOpen) {
            // The dropdown is drawn over the screen rows, then the bar again so the open title
            // stays highlighted.
            paintMenuDropdown(g, openMenuIndex);
            paintMenuBar(g);
        }

        if (needsFullRepaint) {
            paintMenuBar(g);
            paintBarSeparators(g);
            needsFullRepaint = false;
        }

        // The dialog goes last so nothing painted above covers it; paintDialog also disposes g.
        if (dialogOpen) {
            paintMenuBar(g);
            paintDialog(g);
        }
    }

    /**
     * Where the com.ms.security PolicyEngine class exists, system permission is asserted before
     * stopping; where it is missing, the Throwable is swallowed. action, init, start and stop use
     * the same guard.
     */
    public void assertSecurityAndStop() {

        try {
           if (Class.forName("com.ms.security.PolicyEngine") != null)
               PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable cnfe) {
           // PolicyEngine class is not available.
        }
        disconnectAndStop();
    }

    private void addOkCancelButtons(int x, int y) {
        // Runs only on the first paint: both buttons are 60x30, Ok one sixth in from the left and
        // Cancel one sixth in from the right. Example: dialogWidth 300 places Ok at x+50 and
        // Cancel at x+190. Clearing dialogFirstShow here is why paintDialog creates its fields and
        // scroll bars before calling this.
        if (dialogFirstShow) {
            buttonHeight = 30;
            okButton = new Button("Ok");
            dialogFirstShow = false;
            okButton.reshape(x+dialogWidth/6, y+dialogHeight+topInset - (buttonHeight + buttonHeight/2), 2*buttonHeight, buttonHeight);
            add(okButton);

            cancelButton = new Button("Cancel");
            cancelButtonHeight = 30;
            cancelButton.reshape(x+(dialogWidth - dialogWidth/6) - (2*cancelButtonHeight), y+topInset + dialogHeight - (cancelButtonHeight + cancelButtonHeight/2), 2*cancelButtonHeight, cancelButtonHeight);
            add(cancelButton);
        }
    }

    // A click on the screen moves the cursor to that cell.
    public boolean mouseUp (Event evt, int x, int y) {
        int cursorX, cursorY;

        // Acts only on a release at the mouse-down spot, with no menu open, and not at the
        // position of a click that closed a menu.
        if ((lastClickX == x)&&(lastClickY == y)&&(x != lastMouseDownX)&&(y != lastMouseDownY)&&(!menuOpen))  {
            cursorX = (borderWidth/2) + (charWidth/2) + leftMargin;
            cursorY = titleBarHeight + (borderWidth/2) + 1 + rowHeight;
            y -= cursorY;
            x -= cursorX;
            y = (y + 1) / lineHeight + 1;
            x = (x + 1) / charWidth + 1;
            // The cursor moves only for a cell inside the screen; vt.do_goto takes the column
            // first, then the row.
            if ((x >= 1)&&(x <= screen.WIDTH)&&(y <= screen.HEIGHT)&&(y >= 1)) {
                vt.do_goto(x, y);
                requestRedraw();
            }
        }
        return true;
    }

    /**
     * Two lower-case hex digits of the low byte. Example: 171 gives "ab", and a byte of -1 masks
     * to 0xFF and gives "ff".
     */
    private String toHex(int p) {
        int n;
        char r[] = new char[2];

        p = (p & 0xFF);
        n = p >> 4;
        if (n <= 9)
            r[0] = (char)('0' + n);
        else
            r[0] = (char)('a' + (n - 10));
        n = p & 0x000f;
        if (n <= 9)
            r[1] = (char)('0' + n);
        else
            r[1] = (char)('a' + (n - 10));
        return new String(r);
    }

    // Draws the separator lines above, below and under the screen area.
    private void paintBarSeparators(Graphics g) {
        // A background whose red+green+blue sum is below 432 gets white lines, a lighter one a
        // darker shade of itself. Example: black sums to 0, so its lines are white.
        if ((backgroundColor.getGreen() + backgroundColor.getBlue() + backgroundColor.getRed()) < 4*0x6C)
            g.setColor(Color.white);
        else
            g.setColor(backgroundColor.darker());
        // Three lines: under the menu bar, under the row after the last screen row, and above the
        // keyboard bar.
        g.fillRect(  2 + leftMargin, rowHeight + titleBarHeight,
                       width - 2, borderWidth/2);
        g.fillRect(  2 + leftMargin, rowHeight + titleBarHeight + (screen.HEIGHT+1)*lineHeight,
                       width - 2, borderWidth/2);
        g.fillRect(  2 + leftMargin, height - (bottomInset + keyboardBarHeight + borderWidth/2 + topInset),
                       width - 2, borderWidth/2);
    }

    /**
     * Only entries whose command letter is upper case are check items; others return unchanged.
     * The flag is the second character, '1' or a space.
     */
    private void setMenuItemChecked(int m, int n, boolean checked) {
        int c;
        int index = n + m*menuRows;
        c = menuLabels[index].charAt(0);

        if ((c < 'A')||(c > 'Z'))
            return;
        if (checked)
            menuLabels[index] = menuLabels[index].substring(0,1) + "1" + menuLabels[index].substring(2);
        else
            menuLabels[index] = menuLabels[index].substring(0,1) + " " + menuLabels[index].substring(2);
    }

    /**
     * In applet mode nothing is raised.
     */
    public void goto_front() {
        if (frameMode)
            pop.toFront();
    }

    // This determines the geometry for use with the font we're
    // going to use.  Changing colors does not affect this geometry.
    public synchronized void recalcLayout() {
        FontMetrics fm;
        int size = 1;
        boolean scanning = true;

        if (halted)
            return;
        // Computes the title, menu and screen font geometry and the terminal size from the base
        // size, and relays out only when the row count or chosen font size changed.
        Dimension dim = size();
        Insets inset = insets();
        boolean disconnect = false;

        // Take the base size once after a size change
        if (sizeChanged) {
            sizeChanged = false;
            baseWidth = dim.width;
            baseHeight = dim.height;
        }
        // Space left for the screen after the border, the insets and the keyboard bar; the title
        // bar and menu bar are subtracted below.
        int availableWidth = baseWidth - (2 + (borderWidth/2) + inset.left + inset.right);
        int availableHeight = baseHeight - (2 + ((borderWidth) + inset.bottom + inset.top + keyboardBarHeight));

        // The title bar is drawn in applet mode and on the two flagged VM kinds; otherwise
        // titleBarHeight stays as it was and the frame's top inset is kept instead.
        if (((isSunVm)||(isMicrosoftVm))||(!frameMode)) {
            try {
                if (disconnect)
                    net.disconnect();
                titleFont = new Font("Times Roman", Font.BOLD, fontSize);
                fm = getFontMetrics(titleFont);
            }
            catch (IOException e) {
                  fm = null;
                  titleLineHeight = 20;
                  titleCharWidth = 20;
                  titleDescent = 3;

                  // Finish with some constant gap between lines
                  lineGap = titleLineHeight / 3;
                  titleBarHeight = lineGap + titleLineHeight;
                  availableHeight -= titleBarHeight;
            }

            if (fm != null) {
                // Title font geometry, used for painting the title bar
                titleLineHeight = fm.getHeight();
                titleCharWidth = fm.charWidth('H');
                titleDescent = fm.getDescent();

                // Finish with some constant gap between lines
                lineGap = titleLineHeight / 3;
                titleBarHeight = lineGap + titleLineHeight;
                availableHeight -= titleBarHeight;
            }
        } else {
            topInset = inset.top;
        }

        // Height of our menubar
        try {
            if (disconnect)
                net.disconnect();
            smallFont = new Font("Helvetica", Font.PLAIN, fontSize);
            fm = getFontMetrics(smallFont);
        }
        catch (IOException e) {
            fm = null;
            smallCharWidth = 20;
            smallLineHeight = 20;
            lineGap = smallLineHeight / 3;
            rowHeight = smallLineHeight + lineGap;
            smallDescent = 3;
            availableHeight -= rowHeight;
        }

        if (fm != null) {
            // Menu font geometry, used for painting menu labels
            smallCharWidth = fm.charWidth('H');
            smallLineHeight = fm.getHeight();

            // Finish with some constant gap between lines
            lineGap = smallLineHeight / 3;
            rowHeight = smallLineHeight + lineGap;
            smallDescent = fm.getDescent();
            availableHeight -= rowHeight;
        }

        // As this runs we'll define:
        //
        // charWidth:   Pixels per character
        // lineHeight:  Pixels per row
        // ascent:      The part of the row above the baseline
        //
        menuTop = titleBarHeight;
        menuBottom = menuTop + rowHeight;

        // Find the largest font for which the screen still fits
        while (scanning) {
            size++;
            try {
                if (disconnect)
                    net.disconnect();
                font = new Font(fontName, Font.PLAIN, size);
                fm = getFontMetrics(font);  // no good if font isn't available
            }
            catch (IOException e) {
                fm = null;
            }
            if (fm != null) {
                charWidth = fm.charWidth('H');
                lineHeight = fm.getHeight();
                if (frameMode) {
                    if (((charWidth)*81 > availableWidth)||(lineHeight*(screen.HEIGHT + 2) > availableHeight)) {
                        scanning = false;
                    }
                } else {
                    if (((charWidth)*(1 + screen.WIDTH) > availableWidth)||(lineHeight*(screen.HEIGHT + 2) > availableHeight)) {
                        scanning = false;
                    }
                }
            }
            if (size > 50)
                size = 2;
        }
        size--;
        try {
            if (disconnect)
                net.disconnect();
            font = new Font(fontName, Font.PLAIN, size);
            largeFont = new Font(fontName, Font.PLAIN, (size * 2));
            fm = getFontMetrics(font);
        }
        catch (IOException e) {
            return;
        }
        charWidth = fm.charWidth('H');
        lineHeight = fm.getHeight();
        // ascent is the font's maximum ascent; paintScreen fills each row from this far above the
        // baseline.
        ascent = fm.getMaxAscent();

        // Relayout happens only when the row count or font size changed; lastFontSize = 0 forces
        // it.
        if ((lastRows != screen.HEIGHT)||(size != lastFontSize)) {

            if (frameMode) {   // Fit the window to the screen size
                // The frame is resized to fit exactly: borders, insets, keyboard bar, menu and
                // title rows, and HEIGHT+2 text lines.
                int new_height = (borderWidth) + inset.bottom + inset.top + keyboardBarHeight + rowHeight + 2 + titleBarHeight + lineHeight * (2 + screen.HEIGHT );
                int new_width = (borderWidth/2) + inset.left + inset.right + charWidth * (screen.WIDTH + 1) + 2;
                resize(new_width, new_height);
                // Need to get client window size to deal with the top menu bar
                inset = insets();
                bottomInset = inset.bottom;
                width = new_width;
                height = new_height;
                lastWidth = new_width;
                lastHeight = new_height;
                if (keyboardBarShown) {
                    removeKeyButtons();
                    addFunctionKeyButtons();
                }
                needsRedrawAll = true;
            } else {
                int new_width = (borderWidth/2) + inset.left + inset.right + charWidth * (1 + screen.WIDTH) + 2;
                width = new_width;
                int new_height = (borderWidth) + inset.bottom + inset.top + keyboardBarHeight + rowHeight + 2 + titleBarHeight + lineHeight*(screen.HEIGHT + 2);
                height = new_height;
                // In applet mode the terminal is centred in the component, and the menu offsets
                // move with it.
                leftMargin = (size().width - width)/2;

                if (menuBar != null)
                    computeMenuOffsets(menuBar);

                if (keyboardBarShown) {
                    removeKeyButtons();
                    addFunctionKeyButtons();
                }
            }
            lastRows = screen.HEIGHT;
            lastFontSize = size;

            // Any relayout forces the next paint to redraw the whole surface.
            needsRedrawAll = true;
        }
    }

    /**
     * Frame mode draws on the frame window, so every caller that paints outside paint goes there.
     */
    public Graphics getGraphics() {
        if (frameMode)
            return pop.getGraphics();
        else
            return super.getGraphics();
    }

    /**
     * dialogMessage is replaced even when a dialog is already open, so an open message or stop
     * dialog shows the new text on its next paint.
     */
    private void showMessage(String message) {
        dialogMessage = message;
        if (isMacOs)
            showDialog(3*width/4, 3*height/4, "Message", DIALOG_MESSAGE);
        else
            showDialog(width/2, height/2, "Message", DIALOG_MESSAGE);
        requestRedraw();
    }

    /**
     * Wraps the text for Clipboard.setContents.
     */
    StringSelection toStringSelection( String data ) {
        return new StringSelection(data);
    }

    // **************** Various entry points ****************

    // Stores the value in the ring buffer of samples when an API is attached.
    public void recordSample(int value) {
        if (hasApi) {
            // The ring has sampleBufferSize+1 slots and the index wraps after the last one.
            // Example: with size 200, the 202nd value lands in slot 0 while the count stays at
            // 200.
            samples[sampleIndex] = value;
            ++sampleIndex; // roll over
            if (sampleIndex > sampleBufferSize)
                sampleIndex = 0;
            ++sampleCount;
            if (sampleCount > sampleBufferSize)
                sampleCount = sampleBufferSize;
        }
    }

    /**
     * Rows 1 to 24 are marked dirty and the bar is flagged, so the screen under a closed dropdown
     * or dialog is repainted.
     */
    private void invalidateMenu(int w) {
        needsFullRepaint = true;
        for (int i = 1; i <= 24 ; i++)
            screen.dirty[i] = true;
        requestRedraw();
    }

    /**
     * Handles a press in three ways: choosing from the open dropdown, opening a menu from the bar,
     * or starting a text selection in the screen.
     */
    public boolean mouseDown (Event evt, int x, int y) {
        long rowColumn;

        setFocused();
        // While a dialog is open the click is left unhandled for its widgets.
        if (dialogOpen) {
            return false;
        }

        // Ignore a repeated event at the same position
        if ((lastClickX == x)&&(lastClickY == y))
            return true;
        lastClickX = x;
        lastClickY = y;

        // With a menu open, any click closes it; a click inside the dropdown's columns also picks
        // an item.
        if (menuOpen) {
            lastMouseDownX = x;
            lastMouseDownY = y;

            if ((x >= dropdownLeft)&&(x <= dropdownRight)) {
                // Item index from the distance below the menu bar. Example: rowHeight 20,
                // titleBarHeight 26 and y 80 give 34/20 = item 1, the second item.
                y -= (rowHeight + titleBarHeight);
                if (y > 0) {
                    int i = y/rowHeight;
                    Menu subMenu = menuBar.getMenu(openMenuIndex);
                    if (i < subMenu.countItems()) {
                        MenuItem item = subMenu.getItem(i);
                        if (item.isEnabled()) {
                            // The check flag is toggled before dispatch, since dispatchMenuCommand
                            // reads the new state back; label row i+1 is used because row 0 holds
                            // the title.
                            boolean currentState = isMenuItemChecked(openMenuIndex, i+1);
                            setMenuItemChecked(openMenuIndex, i+1, (!currentState));
                            dispatchMenuCommand(item.getLabel(), openMenuIndex,i+1);
                         }
                    }
                }
            }
            menuOpen = false;
            hoverItem = -1;
            invalidateMenu(openMenuIndex);
       } else   if ((y >= menuTop)&&(y <= menuBottom)) {
            int i = 0;
            // Find a menu item, if any
            while ((i <= menuBar.countMenus()) && (menuXOffsets[i] < x))
                i++;
            i--; // last menu
            if (i < 0)
                i = 0;
            // A click past the last label's right boundary opens nothing.
            if (i < menuBar.countMenus()) {
                menuOpen = true;
                openMenuIndex = i;
                requestRedraw();
            }
        } else {
            // A click in the screen drops any old selection and starts a new one-cell selection
            // there.
            if (selecting) {
                selecting = false;
                markAllDirty();
            }
            if (!isOutsideTerminal(x, y)) {
                selecting = true;
                rowColumn = toScreenCell(x, y);
                x = (int)(rowColumn & 0xFFFF);
                y = (int)(rowColumn >> 16);
                selEndCol = x;
                selStartCol = x;
                selEndRow  = y;
                selStartRow = y;
            }
        }
        return true;
    }

    // Process events for button and menu presses, NOT scroll bars or text fields
    public boolean action(Event evt, Object arg) {
        try {
           if (Class.forName("com.ms.security.PolicyEngine") != null)
               PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable cnfe) {
           // PolicyEngine class is not available.
        }

        // Keyboard-bar buttons are tried first, then dialog buttons; otherwise the event goes to
        // the parent class.
        if ((!handleButtonAction(arg, evt))&&(!handleDialogAction(arg, evt)))
            return super.action(evt, arg);
        return true;
     }

    private void paintMenuDropdown(Graphics g, int menuIndex) {
        int maxWidth = 0;
        MenuItem subItem;
        Font f = new Font("Helvetica",Font.PLAIN, fontSize);
        FontMetrics fm = getFontMetrics(f);
        Menu menu = menuBar.getMenu(menuIndex);

        // Compute string width
        for (int i = 0 ; i < menu.countItems() ; i++) {
            subItem = menu.getItem(i);
            if (maxWidth < fm.stringWidth(subItem.getLabel()))
                maxWidth = fm.stringWidth(subItem.getLabel());
        }
        g.setColor(barBackground);

        // Save geometries for fast lookup
        dropdownLeft = menuXOffsets[menuIndex] + 2 + 2;
        dropdownRight = dropdownLeft + maxWidth + 40;
        int x = dropdownLeft;
        // The items start one row below the menu bar, and so does the box.
        int y = titleBarHeight + rowHeight + (borderWidth/2) + 1;
        int regW = maxWidth + 40;
        int regH = rowHeight * menu.countItems();
        g.fillRect(x, y, regW, regH);

        // border
        g.setColor(Color.white);
        g.fillRect(x, y, regW, 1);        // top
        g.fillRect(x, y, 1, regH);        // left
        g.setColor(Color.black);
        g.fillRect(x + regW - 1, y, 1, regH);        // right
        g.fillRect(x, y + regH - 1, regW, 1);        // bottom

        g.setFont(smallFont);

        for (int i = 0 ; i < menu.countItems() ; i++) {
            subItem = menu.getItem(i);
            // Separator items get no hover highlight.
            if ((hoverItem == i)&&(subItem.getLabel().charAt(0) != '-')) {
                g.setColor(highlightColor);
                g.fillRect((menuXOffsets[menuIndex] + 3 + 2 + 2), 3 + (borderWidth/2) + (i+1)*rowHeight + titleBarHeight,
                    maxWidth + 34, rowHeight-3);
            }

            // Disabled items are drawn in a darker shade of the bar colour.
            if (!subItem.isEnabled()) {
                g.setColor(barBackground.darker());
            } else {
                if (hoverItem == i) {
                    g.setColor(Color.white);
                } else {
                    g.setColor(barForeground);
                }
            }
            // Item i is matched with label row i+1 for its check flag, and a checked item gets a "
            // v " prefix.
            if (isMenuItemChecked(menuIndex, i+1)) {
                g.drawString(" v " + subItem.getLabel(), menuXOffsets[menuIndex] + 2 + 2,
                   1 + (borderWidth/2) + titleBarHeight + rowHeight + (i+1)*rowHeight - (smallDescent + 2));
            } else {
                // A separator is drawn as a black line with a white line under it.
                if (subItem.getLabel().charAt(0) == '-') {
                    g.setColor(Color.black);
                    x = (menuXOffsets[menuIndex] + 3 + 2 + 2);
                    y = lineGap + 3 + (borderWidth/2) + (1 + i)*rowHeight + titleBarHeight;
                    regW = maxWidth + 40 - 6;
                    g.fillRect(x, y, regW, 1);
                    g.setColor(Color.white);
                    g.fillRect(x, y+1, regW, 1);
                } else {
                    g.drawString("   " + subItem.getLabel(), menuXOffsets[menuIndex] + 2 + 2,
                       1 + (borderWidth/2) + titleBarHeight + rowHeight + (i+1)*rowHeight - (smallDescent + 2));
                 }
            }
        }
    }

    // Reader thread: sends the proxy request, then feeds host data to the terminal.
   public void run() {
        String received = "";
        byte[] buffer;
        char octalComputed =0;
        boolean settingOctal = false;
        int octalDigits = 0;

        // An unauthorized copy stops at once without reading.
        if (unauthorized) {
            disconnectAndStop();
            return;
        }

        // Client-side proxy will be handled here
        if (useProxy) {
            String route;
            InetAddress ipAddress;
            int maskIndex;
            int checkByte;
            byte[] address, packet;

            // SOCKS4 connect request: byte 4, command 1, port high byte then low byte, the IPv4
            // address, a user id and a zero byte. Example: port 23 gives bytes 0x00 and 0x17.
            if (socksProxy) {

                // Give the proxy some time before sending the request
                try {
                    // The request is sent only after a two-second pause.
                    Thread.sleep(2000);
                } catch (InterruptedException iex) {
                }

                // SOCKS4 connect request: version, command, port, address, user id
                packet = new byte[200];

                try {
                    // The address is the resolved target host, not the proxy.
                    ipAddress = InetAddress.getByName(host);
                } catch (UnknownHostException uex) {
                    showMessage("Cannot find proxy host name");
                    setWindowTitle(false);
                    workerThread.stop();
                    return;
                }
                address = ipAddress.getAddress();

                proxyConnected = true;
                packet[0] = 0x04;
                packet[1] = 0x01;
                packet[2] = (byte)((port & 0xFF00)>>8);
                packet[3] = (byte)(port & 0xFF);
                packet[4] = address[0];
                packet[5] = address[1];
                packet[6] = address[2];
                packet[7] = address[3];
                maskIndex = 0;
                // The proxy_syntax text is used as the user id; the request is 8 + user id + 1
                // bytes long.
                if (proxySyntax.length() > 0) {
                    while (maskIndex < proxySyntax.length()) {
                        packet[8 + maskIndex] = (byte)proxySyntax.charAt(maskIndex);
                        maskIndex++;
                    }
                }
                packet[8 + maskIndex] = 0;  // terminate the userid
                try {
                    net.telnet_send(packet, 8 + 1 + maskIndex);
                } catch (IOException ie) {
                    showMessage("Failed to send proxy route information.");
                }

            } else {

                // Wait for the server to send prompt
                try {
                    // The route is sent only after a two-second pause.
                    Thread.sleep(2000); // Let the server work a bit
                } catch (InterruptedException e)  {
                }

                octalComputed = 0;
                octalDigits = 0;

                // Expand the proxy syntax: $1 is the host, any other $ code the
                // port, and a backslash starts an octal character code.
                route = "";
                // Expands proxy_syntax: "$1" gives the host, '$' followed by any other character
                // gives the port in decimal, and a backslash starts an octal character code.
                settingOctal = false;
                for (maskIndex = 0 ; maskIndex < proxySyntax.length() ; maskIndex++) {
                    checkByte = proxySyntax.charAt(maskIndex);

                    // A backslash inside an octal code appends the code gathered so far and starts
                    // the next one. Example: "\15\12" expands to character 13 followed by
                    // character 10.
                    if (checkByte == '\\') {
                        if (settingOctal) {
                            route += octalComputed;
                            octalComputed = 0;
                            octalDigits = 0;
                        } else
                            settingOctal = true;
                        continue;
                    }

                    if (settingOctal) {
                        // After three digits, or at a non-octal character, the code is appended
                        // and that character is read again by stepping maskIndex back.
                        if ((octalDigits >= 3)||(checkByte < '0')||(checkByte > '7')) {
                           route += octalComputed;
                           octalComputed = 0;
                           octalDigits = 0;
                           settingOctal = false;
                           maskIndex--;
                           continue;
                        } else {
                           octalDigits++;
                           checkByte -= '0';
                           octalComputed = (char)(octalComputed * 8 + checkByte);
                        }
                        continue;
                   }

                   // Perform routine substitutions
                   if (checkByte == '$') {
                       // The character after '$' is consumed; a '$' at the very end makes charAt
                       // throw.
                       maskIndex++;
                       checkByte = proxySyntax.charAt(maskIndex);
                       if (checkByte == '1') {
                           route += host;
                       } else {
                           route += port;
                       }
                       continue;
                   }

                   // Any other character is copied unchanged.
                   route += (char)checkByte;
                }

                // Flush a pending octal character
                if (settingOctal)
                    route += octalComputed;

                // Send each piece ending in a control character
                int p = 0;
                // The route is sent in pieces, each ending with a character below space and
                // including it; text after the last such character is not sent. Example: the
                // default "$1 \r\n" with host "h" sends "h \r", then "\n".
                int chunk = 0;
                for (int o = 0 ; o < route.length() ; o++) {
                    if (route.charAt(o) < ' ') {
                        byte piece[] = new byte[chunk + 1];
                        route.getBytes(p, o+1, piece, 0);
                        p = o+1;
                        chunk = 0;

                        try {
                            net.telnet_send(piece, piece.length);
                        } catch (IOException ie) {
                            showMessage("Failed to send proxy route information.");
                        }
                    } else
                        chunk++;
                }
            }
        }

        // With a 'W' license key the session starts in record mode
        if (demoWaived)
            net.eorMode = true;

        // Reads host data until workerThread becomes null or an IOException ends the thread.
        while (workerThread != null) {
            try  {
                // The deprecated String(byte[], int) constructor makes each byte one character
                // with a zero high byte.
                received = new String(net.ingoing(), 0);
                if (received.length() > 0) {
                   // Incoming data ends any selection so the highlight does not sit on changed
                   // text.
                   if (selecting) { // incoming data ends the selection
                        selecting = false;
                        markAllDirty();
                   }

                   // Outside record mode the text goes straight to vt.write. In record mode
                   // vt.processData parses it and reports whether an answer is due.
                   if (!net.eorMode) {
                        // Outside record mode the text goes straight to the emulator and no answer
                        // is built here.
                        vt.write(received);
                    } else {
                        if (received.length() > 0)
                           dataReceived = true;

                        if (vt.processData(received)) {
                            if (!repaintPending) {
                                repaintPending = true;
                                repaint();
                            }
                            // While halted, hidden or minimized, paint need not clear the flag, so
                            // the wait is skipped.
                            if (!halted) {
                                // Polls every millisecond until paint clears repaintPending, so
                                // the screen is painted before the answer is read, as long as the
                                // window is visible and not minimized.
                                while (repaintPending&&((frameMode) ? pop.isShowing() && pop.getState() != Frame.ICONIFIED : isShowing())) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e)  {
                                    }
                                }
                            }
                            // vt.read returns the bytes of the answer, sent as 8-bit data.
                            buffer = vt.read();
                            if (buffer.length > 0) {
                                try {
                                    net.telnet_send_8bit(buffer, buffer.length);
                                } catch (IOException ie) {
                                    showMessage("Failed to send data to host.");
                                }
                            }
                        }
                    }

                    // Every chunk of host data asks for a paint.
                    if (!repaintPending) {
                       repaintPending = true;
                       repaint();
                     }

                } else {
                    // Negotiation returns no host data, but with negotiate it wrote its lines on the
                    // screen.
                    if (negotiate)
                        requestRedraw();
                    // An empty read sleeps 20 ms so the loop does not spin.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e)  {
                    }
                }
            } catch (IOException e)  {
                // On a read error the connection is closed, and unless disconnectAndStop is
                // running, the menus and the connected flag are reset.
                try {
                    net.disconnect();
                    if (!closing) {
                        if (showDisconnectMessage)
                            showMessage("Connection has been closed");
                        disconnectItem.disable();
                        connectItem.enable();
                        connected = false;
                    }
                }
                catch (IOException ie) {
                    connected = false;
                    showMessage("Connection has been closed with error(s)");
                }
                // The title drops the host and the reader thread stops itself through
                // workerThread.stop().
                setWindowTitle(false);
                workerThread.stop();
            }
        }
    }

    public void init() {
        String v;

        try {
           if (Class.forName("com.ms.security.PolicyEngine") != null)
               PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable cnfe) {
           // PolicyEngine class is not available.
        }

        // A system name starting with "Mac" turns on the Mac layout.
        v = System.getProperty("os.name");
        if ((v.charAt(0) == 'M')&&(v.charAt(1) == 'a')&&(v.charAt(2) == 'c'))
            isMacOs = true;

        // Clipboard and printing need Java 1.1 or later
        v = System.getProperty("java.version");
        // A version read as "1.0..." turns off clipboard and printing.
        if ((v.charAt(0) == '1')&&(v.charAt(2) == '0'))
            javaSupports11 = false;
        else
            javaSupports11 = true;

        // For 1.1 VMs the vendor sets one of the two flags; the first two letters decide which.
        if ((v.charAt(0) == '1')&&(v.charAt(2) == '1')) {
            v = System.getProperty("java.vendor");
            if ((v.charAt(0) == 'S')&&(v.charAt(1) == 'u'))
                isSunVm = true;
            if ((v.charAt(0) == 'M')&&(v.charAt(1) == 'i')&&(!isMacOs))
                isMicrosoftVm = true;
        }

        // Any VM newer than 1.0 is handled like the Sun 1.1 VM
        if (javaSupports11) {
            isSunVm = true;
        }

        // System parameters
        if (((v = getParameter("type")) != null)&&(v.equals("frame")))
            frameMode = true;

        // Parameters are read in order; each missing one leaves its field's default.
        if ((v = getParameter("keyfile")) != null)
            keyFile= v;

        if ((v = getParameter("license")) != null)
            licenseText = v;

        if ((v = getParameter("font")) != null)
            fontName = v;
        if ((v = getParameter("termtype")) != null)
            termType= v;

        if ((v = getParameter("ebcdic_file")) != null)
            ebcdicFile= v;

        // The key is checked against a sum over the non-space characters of the license text, so
        // the license parameter has to be read first.
        if ((v = getParameter("license_key")) != null) {
            licenseKey = v;
            int checksum = 0;
            for (int i = 0 ; i < licenseText.length() ; i++)
                if (licenseText.charAt(i) > 32)
                    checksum += licenseText.charAt(i) + 27 + 1;

            // The first letter picks the license kind: 'A' single user, 'B' to 'E' company, 'W'
            // waives the demo, and anything else is unauthorized.
            if (licenseKey.length() > 0) {
                switch (licenseKey.charAt(0)) {
                case 'A':
                    licenseType = " Single User License";
                    break;
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                    licenseType = "Company License";
                    break;
                case 'W':
                    licenseType = "";
                    demoWaived = true;
                    break;
                default:
                    unauthorized = true;
                    break;
                }
                // For keys other than 'W', the expected key is the first letter followed by a
                // number derived from the sum; a mismatch marks the copy unauthorized.
                if (!demoWaived) {
                    int n = licenseKey.charAt(0);
                    checksum *= n;
                    checksum = (checksum * (checksum & 0xFF)) & 0xFFFF;
                    String key = licenseKey.substring(0,1);
                    String full = new StringBuffer().append(key).append(checksum).toString();
                    // When the second character is '@', the computed key is shown as the license
                    // type instead of being compared.
                    if (licenseKey.charAt(1) == '@')
                        licenseType = full;
                    else {
                        if (!full.equals(licenseKey)) {
                            licenseType = "UNAUTHORIZED COPY";
                            unauthorized = true;
                        }
                    }
                }
                // Any non-empty key ends demo mode, whether or not it passed.
                demoMode = false;
            }
        }

        // Initial host and port
        if (((host= getParameter("host")) == null)) {
            // Without a host parameter, standalone and API use start without a host, and a plain
            // applet uses its page's host.
            if (standalone)
                host = "";
            else if (!hasApi)
                host = getDocumentBase().getHost();    /* originating host */
            else
                host = "";
        }

        // Port 23 is the default.
        if (((v = getParameter("port")) == null))
            port = 23;
        else {
            port = new Integer(v).intValue();
        }

        // Any proxy_host turns on proxy use, SOCKS only when proxy_socks is "true".
        if (((proxyHost= getParameter("proxy_host")) != null))
            useProxy = true;

        // indicates socks proxy (host and port mandatory to make this useful)
        if (((v = getParameter("proxy_socks")) != null))
            socksProxy = v.equals("true");

        if (((v = getParameter("proxy_port")) != null))
            proxyPort = new Integer(v).intValue();

        // By default the route is the host, a space, a carriage return and a line feed.
        if (((proxySyntax= getParameter("proxy_syntax")) == null)) {
            proxySyntax = "$1 \r\n";
        }

        // keep alive and negotiation flags
        if (((v = getParameter("alive")) != null))
            keepAlive = v.equals("true");
        // Boolean parameters are true only for the exact text "true".
        if (((v = getParameter("negotiate")) != null))
            negotiate = v.equals("true");
        if (((v = getParameter("unprotected_show")) != null))
            showUnprotected = v.equals("true");
        if (((v = getParameter("debug")) != null))
            debugEnabled = v.equals("true");
        if (((v = getParameter("auto_stop")) != null))
            autoStop = v.equals("true");
         if (((v = getParameter("keyboard_bar")) != null))
            keyboardBarShown = v.equals("true");
        // The Sun flag hides the bar, then Mac forces it back on, so Mac wins.
        if (isSunVm)
            keyboardBarShown = false;

        if (isMacOs)
            keyboardBarShown = true;

        // Colours given as #rrggbb parameters
        if (((v = getParameter("color_bg")) != null))
            backgroundColor = parseColor(v);

        // Unprotected field color, only used if that mode is on
        if (((v = getParameter("color_unprotected")) != null))
            unprotectedColor = parseColor(v);

        // Each colour parameter uses the "#rrggbb" form that parseColor reads.
        if (((v = getParameter("color_blue")) != null))
            blueColor = parseColor(v);

        if (((v = getParameter("color_red")) != null))
            redColor = parseColor(v);

        if (((v = getParameter("color_pink")) != null))
            pinkColor = parseColor(v);

        if (((v = getParameter("color_white")) != null))
            whiteColor = parseColor(v);

        if (((v = getParameter("color_green")) != null))
            greenColor = parseColor(v);

        if (((v = getParameter("color_yellow")) != null))
            yellowColor = parseColor(v);

        if (((v = getParameter("color_turquoise")) != null))
            turquoiseColor = parseColor(v);

        if (((v = getParameter("color_cursor")) != null))
            cursorColor = parseColor(v);

        if (((v = getParameter("page_color")) != null))
            pageColor = parseColor(v);

        // Frame geometry parameters are parsed as integers.
        if ((v= getParameter("screen_width")) != null)
            screenWidth = new Integer(v).intValue();
        if ((v= getParameter("screen_height")) != null)
             screenHeight = new Integer(v).intValue();
        if ((v= getParameter("screen_x")) != null)
            screenX = new Integer(v).intValue();
        if (((v = getParameter("alternate")) != null))
        alternateRows = new Integer(v).intValue();
        // Any row count other than 24, 32 or 43 falls back to 32.
        if ((alternateRows != 24 ) && (alternateRows != 32) && (alternateRows != 43))
            alternateRows = 32;
        if ((v= getParameter("screen_y")) != null)
            screenY = new Integer(v).intValue();

        // Frame mode window and initial position
        if ((frameMode)&&(!halted)) {
            // The frame window exists before the screen objects, so later add, resize and
            // getGraphics calls can go to it.
            pop = new tnpop();
            pop.start(this);
        }
        // Tab and Shift+Tab are terminal keys, not focus traversal.
        if (pop != null)
            pop.setFocusTraversalKeysEnabled(false);
        else
            setFocusTraversalKeysEnabled(false);

        // Construction order: screen, emulator and connection first, then net.init and vt.attach
        // wire them together, and reset starts the emulator clean.
        screen = new tnvid();
        screen.init(this);
        vt = new tnvt();
        net = new tnnet();
        net.init (vt, this, negotiate);
        vt.attach(this, screen);
        vt.reset();

        if (!halted) {
            if (frameMode)
                pop.setLayout(null);
            else
                setLayout(null);
        }

        if ((frameMode)&&(!halted)) {
            // The frame starts at the configured size; recalcLayout fits it to the screen later.
            width = screenWidth;
            height = screenHeight;
            setWindowTitle(false);
            // Sized before it is shown: shown first, the frame can report its first 1x1 size to a
            // paint, and the layout then shrinks the window to fit that.
            pop.resize(width, height);
            pop.show();
            pop.requestFocus();
            // move goes to the frame.
            move(screenX, screenY);
        } else if (!halted){
            // In applet mode the starting area is the whole component.
            Dimension size = size();
            width = size.width;
            height = size.height;
        }

        // The first paint draws everything.
        needsRedrawAll = true;

        // Standalone mode reads the EBCDIC and keyboard maps from local files,
        // an applet from its server.
        if ((!halted)&&(keyboardBarShown))
            addFunctionKeyButtons();
        // Standalone mode reads both maps line by line from local files; empty lines and lines
        // starting with '#' are skipped, and a load error is written onto the terminal screen.
        if (standalone) {
            FileInputStream fstream = null;
            DataInputStream in;
            try {
                // The EBCDIC map: each line goes to vt.defineCodeMapping.
                fstream = new FileInputStream(ebcdicFile);
                in = new DataInputStream(fstream);
                boolean keepGoing = true;
                while (keepGoing) {
                    String line = in.readLine();
                    if (line == null) {
                        keepGoing = false;
                    } else {
                       if ((line.length() > 0)&&(line.charAt(0) != '#'))
                           vt.defineCodeMapping(line);
                    }
                }
            }
            catch (EOFException ee) {
            }
            catch (Exception e) {
                vt.write("Cannot load ebcdic-ascii file >" + ebcdicFile + "< from host\n\r");
                repaint();
             }
            finally {
                try {
                    if (fstream != null)
                        fstream.close();
                } catch (IOException e) { }
            }
            // The keyboard map: each line goes to vt.defineKey.
            try {
                fstream = new FileInputStream(keyFile);
                in = new DataInputStream(fstream);
                boolean keepGoing = true;
                while (keepGoing) {
                    String line = in.readLine();
                    if (line == null) {
                        keepGoing = false;
                    } else {
                       if ((line.length() > 0)&&(line.charAt(0) != '#'))
                           vt.defineKey(line);
                    }
                }
            }
            catch (EOFException ee) {
            }
            catch (Exception e) {
                vt.write("Cannot load keyboard map file >" + keyFile + "< from host\n\r");
                repaint();
            }
            finally {
                try {
                    if (fstream != null)
                        fstream.close();
                } catch (IOException e) { }
            }
        } else {
            // As an applet, the files are URLs relative to the page or to the api's base URL.
            URL url;
            try {
                if (!hasApi)
                    url = new URL(getDocumentBase(), ebcdicFile);
                else
                    url = new URL(api.getBaseUrl(), ebcdicFile);
                DataInputStream filedata = null;
                try {
                    filedata = new DataInputStream(url.openStream());
                    String s;
                    // Same line rules as the local files: empty lines and '#' lines are skipped.
                    while  ((s = filedata.readLine()) != null) {
                        if ((s.length() > 0)&&(s.charAt(0) != '#'))
                            vt.defineCodeMapping(s);
                    }
                }   // inner try
                catch (Exception e) {
                   vt.write("Cannot load ebcdic mapping file >" + ebcdicFile + "< from host\n\r");
                   repaint();
                }
                finally {
                    if (filedata != null)
                        filedata.close();
                }
            } // middle try
            catch (Exception e) { }
            try {
                if (!hasApi)
                    url = new URL(getDocumentBase(), keyFile);
                else
                    url = new URL(api.getBaseUrl(), keyFile);
                DataInputStream filedata = null;
                try {
                    filedata = new DataInputStream(url.openStream());
                    String s;
                    while  ((s = filedata.readLine()) != null) {
                        if ((s.length() > 0)&&(s.charAt(0) != '#'))
                            vt.defineKey(s);
                    }
                }   // inner try
                catch (Exception e) {
                   vt.write("Cannot load keyboard map file " + keyFile + " from host\n\r");
                   repaint();
                }
                finally {
                    if (filedata != null)
                        filedata.close();
                }
            } // middle try
            catch (Exception e) { }
        }
    }

    /**
     * Handles window closing, dialog scroll bars, focus changes and keys; everything else goes to
     * the parent class.
     */
    public boolean handleEvent (Event evt) {
        // Closing the window stops the session, also while a dialog is open.
        if (evt.id == Event.WINDOW_DESTROY)
            disconnectAndStop();

        // While a dialog is open, scroll events update the preview and every other event goes to
        // the parent class, so keys never reach the terminal.
        if (dialogOpen) {
            // Scroll bar events update the colour preview
            if ((evt.id == Event.SCROLL_ABSOLUTE)||
                (evt.id == Event.SCROLL_LINE_DOWN)||
                (evt.id == Event.SCROLL_LINE_UP)||
                (evt.id == Event.SCROLL_PAGE_DOWN)||
                (evt.id == Event.SCROLL_PAGE_UP))
                {
                    pickedColor = new Color(redScroll.getValue(), greenScroll.getValue(), blueScroll.getValue());
                    requestRedraw();
                }
            return super.handleEvent(evt);
        }

        // Focus changes repaint the title bar in the focused or unfocused colour.
        switch (evt.id) {
        case Event.GOT_FOCUS:
            setFocused();

            break;
        case Event.LOST_FOCUS:
             focused = false;
             needsFullRepaint = true;  // lazy rebuilding of title bar
            requestRedraw();
            break;
        default:
            break;
        }

        switch (evt.id) {
        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
            // These key codes are passed on unhandled.
            if ((evt.key == 0)||(evt.key == 1022))
                return super.handleEvent(evt);
             if (!focused)
                setFocused();

            // Ctrl+C copies the selection
            if ((evt.key == 3)&&(evt.controlDown())) {
                if (!javaSupports11)
                    showMessage("Only supported from JAVA Version 1.1");
                else {
                    copySelection();
                    selecting = false;
                    markAllDirty();
                }
                requestRedraw();
                return true;
            }

            // Ctrl+V pastes the clipboard
            if ((evt.key == 22)&&(evt.controlDown())) {
                if (!javaSupports11)
                    showMessage("Only supported from JAVA Version 1.1");
                else {
                    pasteFromClipboard();
                    selecting = false;
                    markAllDirty();
                }
                requestRedraw();
                return true;
            }

            // Typing ends the selection
            if ((selecting)) {
                selecting = false;
                markAllDirty();
            }

            // When the emulator accepts the key, its pending bytes go to the host, as 8-bit data
            // in record mode.
            if (vt.handleEvent(evt)) {
                byte data[] = vt.read();
                if (data.length > 0) {
                    try {
                        if (net.eorMode)
                            net.telnet_send_8bit(data, data.length);
                        else
                            net.telnet_send(data, data.length);
                    } catch (IOException ie) {
                        showMessage("Failed to send data to host.");
                    }
                }
            }
            requestRedraw();
            return true;
        default:
            return super.handleEvent(evt);
        }
    }

    // Ansi hex
    private int hexDigitValue(char ch) {
        // Any character outside 0-9, A-F and a-f counts as 0.
        if (ch >= '0' && ch <= '9')
            return (ch - '0');
        if (ch >= 'A' && ch <= 'F')
            return (10 + (ch - 'A'));
        if (ch >= 'a' && ch <= 'f')
            return (10 + (ch - 'a'));
        return 0;
    }

    /**
     * Moves the hover highlight in the open dropdown, or switches to another menu when the pointer
     * crosses the bar.
     */
    public boolean mouseMove (Event evt, int x, int y) {
        int i;
        Menu subMenu;

        if (dialogOpen)
            return false;

        if (menuOpen) {
            // Pointer inside the dropdown: the item index uses the same arithmetic as mouseDown,
            // and only a change repaints.
            if ((y > menuBottom)&&(x >= dropdownLeft)&&(x <= dropdownRight)) {
                y -= (titleBarHeight + rowHeight);
                i = y/rowHeight;
                subMenu = menuBar.getMenu(openMenuIndex);
                if (i < subMenu.countItems()) {
                    if (i != hoverItem) {
                        hoverItem = i;  // paint in new highlighted bar
                        requestRedraw();
                    }
                }
           } else     if (y >= menuTop) {
                // Find a menu item, if any
                i = 0;
                while ((i <= menuBar.countMenus()) && (menuXOffsets[i] < x))
                    i++;
                i--; // last menu
                if (i < 0)
                    i = 0;
                // Moving onto another title closes the old dropdown and opens that menu.
                if ((i < menuBar.countMenus())&&(i != openMenuIndex)) {
                    invalidateMenu(openMenuIndex);
                    menuOpen = true;
                    openMenuIndex = i;
                    requestRedraw();
                }
            }
        }
        return true;
    }

    /**
     * Runs only on the first paint: a 60x30 Ok button, centred, half a button above the dialog's
     * bottom.
     */
    private void addOkButton(int x, int y) {
        if (dialogFirstShow) {
            buttonHeight = 30;
            okButton = new Button("Ok");
            dialogFirstShow = false;
            okButton.reshape(x+dialogWidth/2 - buttonHeight, y+topInset + dialogHeight - (buttonHeight + buttonHeight/2), 2*buttonHeight, buttonHeight);
            add(okButton);
        }
    }

    /**
     * With auto-stop on, leaving the page stops the session.
     */
    public void stop() {
        try {
           if (Class.forName("com.ms.security.PolicyEngine") != null)
               PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable cnfe) {
           // PolicyEngine class is not available.
        }

        if (autoStop)
            disconnectAndStop();
    }

    private void setFocused() {
        focused = true;
        needsFullRepaint = true;
        requestRedraw();
    }

    /**
     * A flag of '1' in the second character means checked.
     */
    private boolean isMenuItemChecked(int m, int n) {
        int index = n + m*menuRows;
        if (menuLabels[index].charAt(1) == '1')
            return true;
        return false;
    }

    /**
     * In frame mode the widgets belong to the frame window.
     */
    public void add(Button w) {
        if (frameMode)
            pop.add(w);
        else
           super.add(w);
    }

    public void add(Scrollbar w) {
        if (frameMode)
            pop.add(w);
        else
           super.add(w);
    }

    public void add(TextField w) {
        if (frameMode)
            pop.add(w);
        else
          super.add(w);
    }

    // Types the clipboard text as key presses; a newline becomes a tab.
    void pasteFromClipboard () {
        // Clipboard text is typed as key presses through the emulator.
        Toolkit toolkit = getToolkit ();
        try {
            Clipboard cb = toolkit.getSystemClipboard();
            Transferable tr = cb.getContents (this);
            // An empty clipboard only shows a message.
            if (tr == null) {
                showMessage("Clipboard is empty");
                return;
            }
            // Contents that are not text throw and end in the data-type message.
            String pasteData = (String)tr.getTransferData(DataFlavor.stringFlavor);
            for (int i = 0; i < pasteData.length() ; i++) {
                // A newline is typed as a tab, and every other character as its own key press.
                if (pasteData.charAt(i) == '\n')
                    vt.handleEvent(new Event (this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, 0, this));
                else
                    vt.handleEvent(new Event (this, 0, Event.KEY_PRESS, 0, 0, pasteData.charAt(i), 0, this));
            }
        } catch (IOException se) {
           showMessage("Unknown type of data in clipboard (IO Error)");
        }  catch  (Exception e) {
           showMessage("Unknown type of data in clipboard (IO Error)");
        } catch (Error se) {
           showMessage("Your browser rejects access to the clipboard");
        }
    }

    /**
     * Writes only once traceData has opened the file; writeChars stores each character as two
     * bytes.
     */
    public synchronized void traceError(String message) {
        if (traceStream != null) {
            try {
                traceOutput.writeChars("ERROR: " + message + "\n");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overrides update, which would clear the background first, and paints directly.
     */
    public void update(Graphics g) {
        paint(g);
    }

    // Index 1 is the background, 2 the unprotected field and 3 the cursor colour.
    public void setColorByIndex(Color c, int index) {
        // Any other index changes nothing but still marks every row dirty.
        switch (index) {
        case 1:
            backgroundColor = c;
            break;
        case 2:
            unprotectedColor = c;
            break;
        case 3:
            cursorColor = c;
            break;
        default:
            break;
        }
        markAllDirty();
    }

    /**
     * The stop dialog's button reuses okButton, labelled "Restart", and is 120 pixels wide;
     * handleDialogAction matches that label.
     */
    private void addRestartButton(int x, int y) {
        if (dialogFirstShow) {
            buttonHeight = 30;
            okButton = new Button("Restart");
            dialogFirstShow = false;
            okButton.reshape(x+dialogWidth/2 - (2*buttonHeight), y+topInset + dialogHeight - (buttonHeight + buttonHeight/2), 4*buttonHeight, buttonHeight);
            add(okButton);
        }
    }

    /**
     * Runs the action of the chosen menu item, found by label in menuLabels.
     */
    private void dispatchMenuCommand(String s, int m, int n) {
        char cmdChar;
        int mi;
        boolean done = false;
        int wc, hc;
        cmdChar = ' ';
        // Dialogs take half the terminal, or three quarters on Mac.
        wc = width/2;
        hc = height/2;

        if (isMacOs) {
            wc = 3*width/4;
            hc = 3*height/4;
        }

        // Look up the command letter of the chosen label
        mi = 0;
        // Scans the labels until the "@" entry; a label matches on the text after its two prefix
        // characters, so the check flag does not matter, and no match leaves cmdChar a space,
        // which does nothing.
        while (!done) {
            if (menuLabels[mi].length() > 2) {
                if (menuLabels[mi].charAt(0) == '@') {
                    done = true;
                    continue;
                }
                if (s.equals(menuLabels[mi].substring(2))) {
                    done = true;
                    cmdChar = menuLabels[mi].charAt(0);
                }
            }
            mi++;
        }

        boolean state;
        switch (cmdChar) {
        case 'a':
            showDialog(wc, hc, "Connect", DIALOG_CONNECT);
            break;
        case 'b':
            // Disconnect keeps the reader thread; its next read error ends it.
            try  {
                net.disconnect();
            } catch (IOException ie) {
                showMessage("Failed to disconnect");
            }
            disconnectItem.disable();
            connectItem.enable();
            setWindowTitle(false);
            break;
        case 'A':    // Hide/show keyboard bar
            // The flag was already toggled by mouseDown; a change sets the bar height, forces a
            // relayout through lastFontSize = 0, and lastRows = 0 forces one more.
            boolean keyboardView = isMenuItemChecked(m, n);
            if (keyboardView != keyboardBarShown) {
                keyboardBarShown = keyboardView;
                if (keyboardView) {
                    keyboardBarHeight = 120;
                    lastFontSize = 0;
                    recalcLayout();
                } else {
                    keyboardBarHeight = 0;
                    lastFontSize = 0;
                    removeKeyButtons();
                    recalcLayout();
                }
                lastRows = 0;
            }
            break;
        case 'B':
            state = isMenuItemChecked(m, n);
            showUnprotected = state;
            needsRedrawAll = true;
            requestRedraw();
            break;
        case 'C':
            state = isMenuItemChecked(m, n);
            autoStop = state;
            break;
        case 'c':
            // Reset only asks the emulator to clear and repaints the status line.
            vt.clearRequested = true;
            needsStatusRedraw = true;
            requestRedraw();
            break;
        case 'd':
            // Exit does nothing when the demo is waived.
            if (!demoWaived)
                disconnectAndStop();
            break;
        case 'e':
            if (!javaSupports11)
                showMessage("Only supported from JAVA Version 1.1");
            else
                printScreen();
            break;
        case 'f':
            if (!javaSupports11)
                showMessage("Only supported from JAVA Version 1.1");
            else
                pasteFromClipboard();
            break;
        case 'g':
            if (!javaSupports11)
                showMessage("Only supported from JAVA Version 1.1");
            else
                copySelection();
            break;
        case 'j':
            showColorDialog(1, "Background Colour");
            break;
        case 'k':
            showColorDialog(2, "Unprotected Background Colour");
            break;
        case 'l':
            showColorDialog(3, "Cursor Colour");
            break;
        case 'm':
            showDialog(wc, hc, "About", DIALOG_ABOUT);
            break;
        case 'n':
            showDialog(wc, hc, "license", DIALOG_LICENSE);
            break;
        case 'o':
            if (isMacOs)
                showDialog(width - 10, height - 10, "Keyboard Mapping", DIALOG_KEYMAP);
            else
                showDialog(2*width/3, 2*height/3, "Keyboard Mapping", DIALOG_KEYMAP);
            break;
        default:
            break;
        }
    }

    // Writes a hex and character dump of the data to the file "trace".
    public synchronized void traceData (byte[] data, boolean fromHost) {
        int i, j;
        // Empty data writes nothing.
        if (data.length == 0) return;
        if (traceStream == null) {
            try {
                // Opened lazily as "trace" in the working directory; if that fails, debugging is
                // turned off and a note is written to the screen.
                traceStream = new FileOutputStream("trace");
            } catch (Exception e) {
                debugEnabled = false;
                vt.write("Cannot save debug information as to security restrictions");
                repaint();
                return;
            }
            vt.write("All data from host is saved in debug file: trace");
            repaint();
            traceOutput = new DataOutputStream(traceStream);
        }
        try {
            // Each block starts with its direction and byte count.
            if (fromHost)
                traceOutput.writeChars("IBM size " + data.length + "\n");
            else
                traceOutput.writeChars("PC  " + data.length + "\n");
            int col = 0;
            // Sixteen bytes per line in hex, each line followed by the bytes as characters
            // translated by vt.translateCode.
            for (i = 0 ; i < data.length ; i++) {
                traceOutput.writeChars(toHex(data[i]) + " ");
                col++;
                if (col == 16) {
                    traceOutput.writeChars("    ");
                    for (j = i-15 ; j <= i ; j++)
                        traceOutput.writeChar(vt.translateCode(data[j] & 0xFF));
                    col = 0;
                    traceOutput.writeChars("\n");
                }
            }
            // A partial last line is padded so its characters line up. Example: 20 bytes leave col
            // 4, so twelve 3-space fields follow the four hex values.
            if (col != 0) {
                for (j = col ; j <= 15 ; j++)
                    traceOutput.writeChars("   ");
                traceOutput.writeChars("    ");
                for (j = i - (col) ; j < i ; j++)
                    traceOutput.writeChar(vt.translateCode(data[j] & 0xFF));
                traceOutput.writeChars("\n");
            }
            traceOutput.writeChars("\n");
        } catch (Exception e) {

        }
    }

    public void start() {
        try {
           if (Class.forName("com.ms.security.PolicyEngine") != null)
               PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable cnfe) {
           // PolicyEngine class is not available.
        }

        // The bar height is set before the layout so a hidden bar takes no space.
        if (!keyboardBarShown)
            keyboardBarHeight = 0;

        if (!halted) {
            // Layout comes before buildMenus because computeMenuOffsets uses leftMargin.
            recalcLayout();
            buildMenus();
            if (frameMode)
                pop.show();
            else
                needsFullRepaint = true;
            started = true;
            requestRedraw();
            if (!frameMode)
                requestFocus();
            // On these VMs the buttons are rebuilt now that started is set, so they are actually
            // added.
            if ((keyboardBarShown)&&(isSunVm||isMacOs)) {
                removeKeyButtons();
                addFunctionKeyButtons();
            }
        } else {
            buildMenus();
            started = true;
        }

        // Connect at startup when a host is known
        if (workerThread == null) {
            if (host.length() != 0)
                do_connect(host, port);
        }

        // Demo and waived modes start one tntimer.
        if (((demoMode)||(demoWaived))&&(repaintTimer == null)&&(!halted)) {
            repaintTimer = new tntimer(this, 10);
            repaintTimer.start();
        }
    }

    /**
     * With an api attached, parameters come from it instead of the page.
     */
    public String getParameter(String name) {
        if (hasApi)
            return api.getParameter(name);
        else
            return super.getParameter(name);
    }

    /**
     * Frame mode uses the frame's insets, or fixed values when the method is missing at run time.
     */
    public Insets insets() {
    Insets inset = null;

    if (frameMode) {
            try {
                inset = pop.insets();
            } catch (NoSuchMethodError ne) {
                inset = super.insets();
                inset.top = 23; // title bar
                inset.bottom = 25;
                inset.left = 4;
                inset.right = 4;
            }
            return inset;
        } else {
            return super.insets();
        }
    }

    // Lays out the PF, PA and special key buttons of the keyboard bar.
    private void addFunctionKeyButtons() {
        // Lays out three rows of buttons at 9/10, 6/10 and 3/10 of the bar height above the bottom
        // inset, each a fifth of the bar tall.
        int offset;
        int k = 0;

        // The upper rows split the width into 37 chunks: each PF button is 2 chunks wide on a
        // 3-chunk pitch, starting one chunk in. Example: width 740 gives 20-pixel chunks, PF1 at
        // 20, PF2 at 80, each 40 wide.
        int chunks = 37;
        offset = width/chunks;

        for (int i = 1 ; i <= 12 ; i++) {
            keyButtons[k] = new Button("PF" + i);
            keyButtons[k].reshape((i-1)*3*width/chunks + offset + leftMargin, height - ((9*keyboardBarHeight/10) + insets().bottom),
                (width*2)/chunks, keyboardBarHeight/5);

            // Buttons are added only in frame mode or after start; before that they are only
            // created.
            if ((frameMode)||(started))
                add(keyButtons[k]);
            k++;
        }

        for (int i = 13 ; i <= 24 ; i++) {
            keyButtons[k] = new Button("PF" + i);
            keyButtons[k].reshape((i-13)*3*width/chunks + offset + leftMargin, height - ((6*keyboardBarHeight/10) + insets().bottom),
                (width*2)/chunks, keyboardBarHeight/5);


            if ((frameMode)||(started))
                add(keyButtons[k]);
            k++;
        }

        // The bottom row uses 22 chunks: PA1 to PA3 at 0, 3 and 6, then DUP, FM, CLEAR and INSERT
        // at 9, 12, 15 and 18.
        chunks = 22;
        offset = width/chunks;
        for (int i = 1 ; i <= 3 ; i++) {
            keyButtons[k] = new Button("PA" + i);
            keyButtons[k].reshape((i-1)*3*width/chunks + offset + leftMargin, height - ((3*keyboardBarHeight/10) + insets().bottom),
                (width*2)/chunks, keyboardBarHeight/5);

            if ((frameMode)||(started))
                add(keyButtons[k]);
            k++;
        }

        keyButtons[k] = new Button("DUP");
        keyButtons[k].reshape(9*width/chunks + offset + leftMargin, height - ((3*keyboardBarHeight/10) + insets().bottom),
            (width*2)/chunks, keyboardBarHeight/5);

        if ((frameMode)||(started))
            add(keyButtons[k]);
        k++;
        keyButtons[k] = new Button("FM");
        keyButtons[k].reshape(12*width/chunks + offset + leftMargin, height - ((3*keyboardBarHeight/10) + insets().bottom),
            (width*2)/chunks, keyboardBarHeight/5);

        if ((frameMode)||(started))
            add(keyButtons[k]);
        k++;
        keyButtons[k] = new Button("CLEAR");
        keyButtons[k].reshape(15*width/chunks + offset + leftMargin, height - ((3*keyboardBarHeight/10) + insets().bottom),
            (width*2)/chunks, keyboardBarHeight/5);

        if ((frameMode)||(started))
            add(keyButtons[k]);
        k++;
        keyButtons[k] = new Button("INSERT");
        keyButtons[k].reshape(18*width/chunks + offset + leftMargin, height - ((3*keyboardBarHeight/10) + insets().bottom),
            (width*2)/chunks, keyboardBarHeight/5);

        if ((frameMode)||(started))
            add(keyButtons[k]);
        k++;
    }


    /**
     * Prints the screen characters in black, without attributes, in the screen font, centred on
     * the page.
     */
    void printScreen() {
        char[] chars = new char[screen.WIDTH + 1];
        Toolkit toolkit = getToolkit();

        try {
            // The print dialog needs the window that shows the terminal.
            Container window = frameMode ? pop : getParent();
            while (!(window instanceof Frame))
                window = window.getParent();
            PrintJob job = toolkit.getPrintJob((Frame)window, "TN5250", printProperties);

            if(job != null) {
                Graphics page = job.getGraphics();
                Dimension pageSize = size();
                Dimension sheetSize = job.getPageDimension();

                // The terminal-sized area is centred when the page size is known.
                if(sheetSize.width > 0 && sheetSize.height > 0) {
                    page.translate((sheetSize.width - pageSize.width) / 2, (sheetSize.height - pageSize.height) / 2);
                }

                page.setClip(0, 0, pageSize.width, pageSize.height);
                page.setColor(Color.black);
                page.setFont(font);

                for (int row = 1; row <= screen.HEIGHT; row++) {
                    int lineBuffer[] = screen.getRowForDisplay(row);
                    for (int i = 1 ; i <= screen.WIDTH ; i++)
                        chars[i] = (char)(lineBuffer[i]&0xFF);
                    // Each row is drawn one line lower than its number plus two, starting two
                    // characters in.
                    page.drawChars(chars, 1, screen.WIDTH, 2*charWidth, (row * lineHeight) + (2*lineHeight));
                }

                page.dispose();
                job.end();
            }
        } catch (Exception se) {
            showMessage("Your browser rejects access to the printer");
        } catch (Error er) {
            showMessage("Your browser rejects access to the printer");
        }
    }

    // Turns a keyboard bar button into the matching key event.
    public boolean  handleButtonAction(Object arg, Event evt) {
        // Turns a keyboard-bar button label into a key event.
        int i;

        if (dialogOpen)
            return false;

        // The key index becomes the code (i+1)*0x1000, so index 0 gives 0x1000 and index 4 gives
        // 0x5000, and it takes the same path as a typed key.
        i = vt.findKeyByName(arg);
        if (i != -1) {
        Event event = new Event(this, 0, Event.KEY_PRESS, 0, 0, (((i+1) * 0x1000)), 0, this);
        handleEvent(event);
            return true;
        }
        return false;
    }

    // Connects to the given host, directly or through the proxy, and starts
    // the reader thread.
    public void do_connect(String hostItem, int portItem) {
        // Stores the target, resets the emulator, connects directly or to the proxy, then starts
        // the reader thread.
        host = hostItem;
        port = portItem;
        vt.reset();
        if (((!useProxy)&&(host == null))) {
            connectItem.enable();
            disconnectItem.disable();
        } else {
           connectItem.disable();
            disconnectItem.disable();
            // In waived demo mode nothing connects, but the reader thread still starts below.
            if (!demoWaived) {
                try {
                    connecting = true;
                    // With a proxy, the socket goes to the proxy and run sends the route to the
                    // real host.
                    if (useProxy)
                        net.connect(proxyHost, proxyPort);
                    else
                        net.connect(host, port);
                    connected = true;
                    connecting = false;
                } catch (IOException | IllegalArgumentException ie) {
                    showMessage("Failed to connect");
                    connectItem.enable();
                    disconnectItem.disable();
                    connected = false;
                    connecting = false;
                    return;
                }
                connectItem.disable();
                disconnectItem.enable();
            }
        }
        // The reader thread runs at minimum priority.
        workerThread = new Thread(this);
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
        setWindowTitle(true);

        // Start the keepalive thread once
        if (keepAliveThread == null) {
            keepAliveThread = new alive(this, 15);
            keepAliveThread.start();
        }
    }

    /**
     * Draws through paintScreen, redrawing everything when the paint was not requested by this
     * class.
     */
    public void paint(Graphics g) {
        if ((g == null)||(screen == null))
            return;
        // A paint not requested by us means the whole surface must be redrawn
        if (!repaintPending) {
            needsRedrawAll = true;
            for (int i = 1 ; i <= screen.HEIGHT ; i++)
                screen.dirty[i] = true;
        }
        // Cleared before painting, so a request made during the paint schedules another one.
        repaintPending = false;
        paintScreen(g);
    }

    /**
     * Repaints are dropped while halted and go to the frame window in frame mode; the other
     * overloads work the same way.
     */
    public void repaint () {
        if (!halted)
            if (frameMode)
                pop.repaint();
            else
                super.repaint();
    }

    public void repaint (long tm) {
        if (!halted)
            if (frameMode)
                pop.repaint(tm);
            else
                super.repaint(tm);
    }

    public void repaint (int x, int y, int width, int height) {
        if (!halted)
            if (frameMode)
                pop.repaint(x, y, width, height);
            else
                super.repaint(x, y, width, height);
    }

    public void repaint (long tm, int x, int y, int width, int height) {
        if (!halted)
            if (frameMode)
                pop.repaint(tm, x, y, width, height);
            else
                super.repaint(tm, x, y, width, height);
    }

    // Paints the title bar (applet mode only) and the menu bar.
    private void paintMenuBar(Graphics g) {
        Menu menu;

        // The title bar is drawn only in applet mode, in the highlight colour when focused and no
        // dialog is open.
        if (!frameMode) {
            if ((!dialogOpen)&&(focused))
                g.setColor(highlightColor);
            else
                g.setColor(Color.gray);
            g.fillRect(2 + leftMargin, 1, width - 3,  titleBarHeight);
            g.setColor(Color.white);
            g.setFont(titleFont);
            g.drawString(titleText, 2 + leftMargin, 1 + (lineGap/2 + titleLineHeight) - titleDescent);
        }

        g.setColor(barBackground);
        g.fillRect (2 + leftMargin, 1 + titleBarHeight, width - 3, rowHeight);
        if (menuOpen)
            g.setColor(highlightColor);

        // The open menu's title is highlighted from its offset to the next one.
        if (menuOpen)
            g.fillRect (menuXOffsets[openMenuIndex] + 1 + 1, 2 + titleBarHeight + 1,
                (menuXOffsets[openMenuIndex + 1] - menuXOffsets[openMenuIndex]), rowHeight - 4);

        g.setFont(smallFont);
        for (int i = 0 ;  i < menuBar.countMenus() ; i++) {
           menu = menuBar.getMenu(i);
            if ((menuOpen)&&(openMenuIndex == i))
                g.setColor(Color.white);
            else
                g.setColor(barForeground);
            g.drawString("  " + menu.getLabel() + "  ", 1 + menuXOffsets[i] + 1, 1 + (lineGap/2 + titleBarHeight + smallLineHeight) - smallDescent);
        }
    }

    /**
     * Any index other than 1, 2 or 3 returns the background colour.
     */
    public Color getColorByIndex(int index) {
        switch (index) {
        case 1:
            return backgroundColor;
        case 2:
            return unprotectedColor;
        case 3:
            return cursorColor;
        default:
            return backgroundColor;
        }
    }

    private void disconnectAndStop() {
        // closing is set first so the reader thread's error handler stays quiet.
        connected = false;
        needsStatusRedraw = true;
        closing = true;

        // A live reader is disconnected, then a 500 ms pause lets it see the close before the
        // menus are reset.
        if (workerThread != null) {
            if (workerThread.isAlive()) {
                try {
                    net.disconnect();
                } catch (IOException ie) {
                    showMessage("Failed to disconnet");
                }
            }

            // Wait for disconnect to really take effect
            try {
                Thread.sleep(500);
            } catch (InterruptedException e)  {
            }
            disconnectItem.disable();
            connectItem.enable();
            setWindowTitle(false);
        }

        // The stop dialog text depends on the license check.
        if (unauthorized)
            dialogMessage = "Unauthorized Copy";
        else
            dialogMessage = "Mocha Telnet has been Stopped";

        // A standalone frame exits or is disposed, a frame in a page is hidden, and the applet
        // shows the stop dialog with its Restart button.
        if (frameMode) {
            if (standalone) {
                if (exitOnClose)
                    System.exit(0);
                else
                    pop.dispose();
            } else {
                hide();
            }
        } else {
            if (isMacOs)
                showDialog(3*width/4, 3*height/4, "Message", DIALOG_STOPPED);
            else
                showDialog(width/2, height/2, "Message", DIALOG_STOPPED);
        }
    }

    /**
     * In frame mode the size is the frame window's.
     */
    public Dimension size() {
        if (frameMode)
            return pop.size();
        else
          return super.size();
    }

    public void resize(int width, int height) {
       // Sizes summing to 2 or less, such as 1x1, are ignored; in applet mode the call does
       // nothing.
       if ((width + height) <= 2) {
            return;
        }
        if (frameMode)
            pop.resize(width, height);
    }

    public boolean handleKey(int key, boolean functionKey) {
        byte data[];

         // Same send path as typed keys; a send failure returns false.
         if (vt.handleKey(key, functionKey)) {
            data = vt.read();
            if (data.length > 0) {
                try {
                    if (net.eorMode)
                        net.telnet_send_8bit(data, data.length);
                    else
                        net.telnet_send(data, data.length);
                } catch (IOException ie) {
                    showMessage("Failed to send data to host.");
                    return false;
                }
            }
            requestRedraw();
            return true;
        }
        return false;
    }

    // Handles the buttons of the open dialog.
    public boolean handleDialogAction(Object arg, Event evt) {
        // Handles Ok, Restart and Cancel for the open dialog.
        boolean actionHandled = false;

        if (!dialogOpen)
            return false;

        // The Ok button, or Enter in a text field, counts as Ok.
        if ((arg.equals("Ok"))||(evt.target instanceof TextField)) {
            actionHandled = true;
            switch (dialogType) {
            case DIALOG_CONNECT: {
                String host;
                int port;

                host = hostField.getText();

                // The connect dialog is closed and cleaned up here, before do_connect, so a
                // failure message can open its own dialog.
                dialogOpen = false;
                remove(portField);
                remove(hostField);
                remove(okButton);
                remove(cancelButton);
                invalidateMenu(0);
                // actionHandled is cleared so the shared cleanup below does not close a dialog
                // opened by do_connect.
                actionHandled = false;
                try {
                    port = new Integer(portField.getText()).intValue();
                } catch (NumberFormatException e) {
                    showMessage("Wrong port number");
                    break;
                }
                do_connect(host, port);
                break;
                }
            case DIALOG_COLOR:
                // Ok applies the previewed colour to the chosen slot.
                setColorByIndex(pickedColor, colorIndex);
                break;
            default:
                break;
            }
        }

        // Restart resets the emulator and closes the stop dialog.
        if (arg.equals("Restart")) {
            actionHandled = true;
            vt.reset();
            requestRedraw();
        }

        if (arg.equals("Cancel")) {
           actionHandled = true;
        }

        if (actionHandled) {
            dialogOpen = false;
            // Widgets exist only after the first paint; the height flags tell which buttons
            // remain.
            if (!dialogFirstShow) {
                switch (dialogType) {
                case DIALOG_CONNECT: {
                    remove(portField);
                    remove(hostField);
                    break;
                }
                case DIALOG_COLOR: {
                    remove(redScroll);
                    remove(greenScroll);
                    remove(blueScroll);
                    break;
                }
                default:
                    break;
                }
                if (buttonHeight != 0) {
                    remove(okButton);
                    buttonHeight = 0;
                }

                if (cancelButtonHeight != 0) {
                    remove(cancelButton);
                    cancelButtonHeight = 0;
                }
            }
            invalidateMenu(0);
            // On these VMs it waits up to about 190 ms for a pending paint, then repaints.
            int waits = 0;
            if ((isSunVm)||(isMicrosoftVm)||(isMacOs)) {
                while (repaintPending) {
                    waits++;
                    if (waits < 20) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e)  {
                        }
                    }
                    else break;
                }
                repaint();
            }
        }

        // Removing the dialog's widgets took the focus; the keys go to the terminal again.
        if (!dialogOpen) {
            if (frameMode)
                pop.requestFocus();
            else
                requestFocus();
        }
        return true;
    }

    public void disconnectFromHost() {
        // Disconnects while keeping the applet running; the reader thread ends on its next read
        // error.
        try  {
            net.disconnect();
        }
        catch (IOException ie) {
            showMessage("Failed to disconnect");
        }
        disconnectItem.disable();
        connectItem.enable();
        setWindowTitle(false);
        connected = false;
    }

    public boolean mouseDrag (Event evt, int x, int y) {
        // Drags outside the screen area are ignored.
        if (isOutsideTerminal(x, y))
            return true;

        if (dialogOpen)
            return false;

        // The old and new end rows are marked dirty; a column change marks every row between start
        // and end, so the whole rectangle is redrawn.
        if (selecting) {
            screen.dirty[selEndRow] = true;  // always dirty old content
            int prev = selEndCol;
            long rowColumn = toScreenCell(x, y);  // encoded row and col
            selEndCol = (int)(rowColumn & 0xFFFF);
            selEndRow = (int)(rowColumn >> 16);
            screen.dirty[selEndRow] = true;
            if (selEndCol != prev) {
                if (selStartRow <= selEndRow) {
                    for (int k = selStartRow ; k <= selEndRow ; k++)
                        screen.dirty[k] = true;
                } else {
                    for (int k = selEndRow ; k <= selStartRow ; k++)
                        screen.dirty[k] = true;
                }
            }
            requestRedraw();
        }
        return true;
   }
}
