/*
 * Runs a Swing window that connects to a sensing device over TCP or a serial port, shows its data
 * on three switchable cards, and can record incoming samples to a rotating text file. The
 * constructor reads etc/demo.properties and the language bundle and builds menus whose listeners
 * get this window. It then either runs a scripted HTTP API check and exits, or queues
 * StartAcquisitionTask. Device data arrives through the CommandSink callbacks, which count
 * samples, feed the panels or the event thread, and pass lines to writeOutput. changeMode and
 * returnToBcgMode stop the collector and refresh timer, switch the static bcgMode flag and
 * reconnect, while other classes reach private state through the static accessors at the end. A
 * device must be set with setDevice before connect, and sendText needs a running collector.
 */
package fi.quarotra.ds.demos;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import unnamed.StartupTask;
import unnamed.StatusMessageTask;
import unnamed.ModeChangeDoneTask;
import unnamed.ConnectionListener;
import unnamed.QuitListener;
import unnamed.BcgModeListener;
import unnamed.BcgPanel;
import unnamed.AcquisitionHelper;
import unnamed.VitalsPanel;
import unnamed.SsdpDiscoveryThread;
import unnamed.ParametersDialog;
import unnamed.RawModeListener;
import unnamed.RawModeListener2;
import unnamed.CalibrationWorker;
import unnamed.ScrollTextDialog;
import unnamed.GuiUtils;
import unnamed.DualChartPanel;
import unnamed.BcgDevice;
import unnamed.Pair;
import unnamed.DeviceInfo;
import unnamed.VitalsData;
import unnamed.CommandSink;
import unnamed.FrameData;
import unnamed.HttpJsonClient;
import unnamed.TrayNotifier;
import unnamed.CollectorThread;
import unnamed.FullScreenToggleListener;
import unnamed.VersionReadListener;
import unnamed.NetworkInfoListener;
import unnamed.ClockCommandListener;
import unnamed.Calibrate1Listener;
import unnamed.Calibrate2Listener;
import unnamed.DisconnectListener;
import unnamed.ParametersListener;
import unnamed.DataCollectionListener;
import unnamed.SetDirectionOnListener;
import unnamed.SetDirectionOffListener;
import unnamed.StreamFileListener;
import unnamed.ChannelSelectTask;
import unnamed.ChannelRangeTask;
import unnamed.CalibrationResultTask;
import unnamed.ScreenUpdateTask;
import unnamed.ModeSwitchTask;
import unnamed.ViewSyncTask;
import unnamed.SensorPollTask;
import unnamed.StartAcquisitionTask;
import unnamed.CalibrationMessageTask;

/**
 * Acts as its own frame, as the sink for device callbacks and as the listener for its own window
 * and component events; main builds the single instance, and the constructor registers it with
 * addWindowListener and addComponentListener.
 */
public class BCGDemoGUI extends javax.swing.JFrame implements CommandSink, ComponentListener, WindowListener {

    /**
     * Relative prefix joined with the image file names given to GuiUtils.loadImage for the icon,
     * the quit-item image and the logo; File.separator keeps it valid on each platform, and
     * getImagesPath hands the same prefix to other classes.
     */
    private final static String imagesDir = "etc" + File.separator + "images" + File.separator;

    /**
     * Alias of this window, set first in the constructor so error dialogs shown while loading
     * properties already have a parent; getFrame exposes it.
     */
    private JFrame frame;

    /**
     * Static so getAppIcon can return it without an instance; it stays null when the icon file
     * fails to load, since that IOException is only logged.
     */
    private static java.awt.Image icon;

    private String title = null;
    private String version = null;
    private String buildDate = null;

    /**
     * Built from the second and third comma-separated fields of demo.language and used only to
     * pick the ResourceBundle.
     */
    private static java.util.Locale locale;
    private ResourceBundle bundle;
    private static final Logger logger = Logger.getLogger(BCGDemoGUI.class.getName());
    /**
     * Handler writing to a fresh file under logs, added to the class logger in the constructor;
     * stays null if that file cannot be opened.
     */
    private static FileHandler logHandler;
    private static SimpleFormatter logFormatter;
    /**
     * Parsed from the required property demo.data.frame.version and written to the log at startup.
     */
    private static int frameVersion;

    private final Color background = Color.WHITE;
    private TrayNotifier trayNotifier;
    /**
     * Counts samples delivered through sendCommand, sendInt and sendPair; changeMode resets it to
     * 0 and polls it to see data flowing again, and the accessors let other classes read and reset
     * it.
     */
    private int dataCount;
    /**
     * Fires DataCollectionListener every 1000 ms once started; changeMode and returnToBcgMode stop
     * it while the link is rebuilt, and exitApplication removes its listeners and drops it.
     */
    private Timer refreshTimer;
    private Properties properties;
    private JLabel statusLabel;
    private boolean modeChangePending;
    private int tickCount;
    /**
     * Set to 10 for TCP and 5 for serial in applyMeasurementDirection and zeroed when changeMode
     * gives up; others read it through getTimeoutTicks, while tickCount above is advanced through
     * tick.
     */
    private int timeout;
    private BcgPanel bcgPanel;
    private VitalsPanel vitalsPanel;
    /**
     * Shared through getReceiveBuffer; changeMode empties it before the new collector starts, so
     * text from the previous mode is not carried into the new one.
     */
    private StringBuilder receiveBuffer = new StringBuilder();
    private BcgDevice device;
    private CollectorThread collector;
    private boolean useTcp;
    private boolean useStaticTcpAddress;
    /**
     * Open recording file, or null when no recording is active; writeOutput drops data while it is
     * null and swaps it for a new numbered file every 36,000,000 lines.
     */
    private BufferedWriter outputWriter = null;
    private JPanel cardPanel;
    private DualChartPanel rawChart;
    private boolean showDebug = true;
    /**
     * Static and volatile because the data callbacks, changeMode and other classes read or write
     * it from different threads; true routes text to BCG parsing, false to raw parsing.
     */
    private static volatile boolean bcgMode = true;
    /**
     * Busy flag read by isBusy and set by setBusy; changeMode clears it once the device has
     * reconnected.
     */
    private static volatile boolean modeChanging = false;
    private ProgressMonitor progressMonitor;
    /**
     * Selected mode code, 0 at start and changed by setSelectedMode; sendCommand warns when BCG
     * records arrive while bcgMode is false and this is still 0.
     */
    private int currentMode;
    private int pendingCommands;
    /**
     * Total lines written across all recording files; it is not reset when a new file starts, so
     * rotation happens at each multiple of 36,000,000 lines counted since startup.
     */
    private long lineCount;
    private boolean discoveryPending;
    private boolean versionQueryPending;
    private JRadioButtonMenuItem bcgModeItem;
    private JRadioButtonMenuItem rawModeItem;
    private JRadioButtonMenuItem twoChannelModeItem;
    /**
     * One-shot mute for the next tag 512 reply in sendTagged, which clears it after that reply
     * whether or not a message was shown.
     */
    private boolean suppressSettingError;
    private JMenuItem fullScreenItem;
    private boolean normalDirection = true;
    private JRadioButtonMenuItem normalDirectionItem;
    private JRadioButtonMenuItem invertedDirectionItem;
    private JCheckBoxMenuItem storeDataItem;
    private ParametersDialog parametersDialog;
    /**
     * Set together with suppressRestartMessage by connectDevice on binary serial links, so the
     * first 513 and 520 replies after connecting show no dialog; sendTagged clears each flag on
     * its reply.
     */
    private boolean suppressFwMessage;
    private boolean suppressRestartMessage;
    private boolean useBinaryProtocol;
    public boolean collecting;
    /**
     * Port name passed to openPortWithBaud for serial links; empty until setSerialPort stores one.
     */
    private String serialPort = "";
    private JMenuItem resetTimestampItem;
    private JMenuItem resetItem;
    private JMenuItem queryNetworkItem;
    private CalibrationWorker calibrationWorker;
    private AcquisitionHelper acquisitionHelper;
    private SsdpDiscoveryThread discoveryThread;
    private String logFilePrefix = null;
    private String logFileSuffix = null;
    /**
     * Number of the current rotated file; writeOutput increments it before opening prefix_index
     * plus suffix, so with prefix run and suffix .txt the first rotation opens run_1.txt.
     */
    private int fileIndex = 0;
    private GuiUtils guiUtils;
    private int calibrationPhase;
    private boolean calibrationDone;
    private VitalsData vitalsData = new VitalsData();
    /**
     * First entry of the local screen device array, read once when the class loads and public so
     * other classes can use the same screen.
     */
    public static GraphicsDevice screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];

    /**
     * Runs on the launcher thread: sets the look and feel, reads options, builds the whole window
     * there and only then queues StartupTask on the event thread.
     */
    public static void main(String[] args) {
        System.out.println("Java version: " + System.getProperty("java.version"));

        String LAF;
        try {
            LAF = UIManager.getSystemLookAndFeelClassName();
            // Only prints a hint when the system look-and-feel name equals CDE/Motif; the name is
            // still applied.
            if (LAF.equals("CDE/Motif")) {
                System.err.println("Look and feel: Install GTK+ 2.2 or later to improve visual appearance!");
            }
            UIManager.setLookAndFeel(LAF);
        } catch (UnsupportedLookAndFeelException err) {
            err.printStackTrace();
        } catch (ClassNotFoundException err) {
            err.printStackTrace();
        } catch (InstantiationException err) {
            err.printStackTrace();
        } catch (IllegalAccessException err) {
            err.printStackTrace();
        }

        BCGDemoGUI gui;
        boolean httpApiTest = false;
        int tcpTimeout = 5000;
        String defParams = "";
        // -HTTP_API_TEST=<ms> turns on the API test and sets its wait value; -defs=<text> also
        // turns it on and sets the expected default parameters. For -HTTP_API_TEST=3000 -defs=1,2
        // the result is test mode, wait 3000 and expected text 1,2; a later option of the same
        // kind wins, unknown ones are ignored, and a non-numeric wait throws NumberFormatException
        // out of main.
        if (args.length > 0) {
            for (String arg : args) {
                if (arg.startsWith("-HTTP_API_TEST=")) {
                    httpApiTest = true;
                    String temp = arg.substring(arg.indexOf("=") + 1);
                    tcpTimeout = Integer.parseInt(temp);
                } else if (arg.startsWith("-defs=")) {
                    httpApiTest = true;
                    defParams = arg.substring(arg.indexOf("=") + 1);
                }               
            }
        }
        // In test mode the constructor runs the API test and calls System.exit, so StartupTask is
        // only queued for a normal start.
        gui = new BCGDemoGUI(httpApiTest, tcpTimeout, defParams);
        SwingUtilities.invokeLater(new StartupTask(gui));
    }

    private BCGDemoGUI(boolean httpApiTest, int tcpTimeout, String defParams) {
        super();
        frame = this;
        // The splash graphics serve only as a sign that a splash screen exists; the splash is
        // closed near the end of the constructor.
        Graphics2D g2 = null;
        SplashScreen splashScreen;
        splashScreen = SplashScreen.getSplashScreen();
        if (splashScreen != null) {
            g2 = splashScreen.createGraphics();
        }
        try {
            // Names the log file after the current time formatted with a Finnish locale, turning
            // dots, colons and spaces into underscores so the text can serve as a file name.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale(
                    "FI"));
            String dateStr = dateFormat.format(new Date());
            String datedLogFileName = dateStr.replace(".", "_").replace(":", "_").replace(" ", "_");

            // append is false, so a fresh file is written; if the logs directory is missing the
            // IOException is printed, no file handler is added and the logger keeps only its other
            // handlers.
            logHandler = new FileHandler("logs" + File.separator + datedLogFileName + ".log", false);
            logger.addHandler(logHandler);
            // Level.ALL on the logger lets every record through to the file handler, including the
            // finest ones.
            logger.setLevel(Level.ALL);
            logFormatter = new SimpleFormatter();
            logHandler.setFormatter(logFormatter);
        } catch (SecurityException err) {
            err.printStackTrace();
        } catch (IOException err) {
            err.printStackTrace();
        }
        try {
            // The properties file is required: a read failure shows an error dialog and ends the
            // process with -1 before any setting below is parsed.
            properties = new Properties();
            FileInputStream inStream;
            inStream = new FileInputStream("etc" + File.separator + "demo.properties");
            properties.load(inStream);
            inStream.close();
        } catch (IOException err) {
            logger.log(Level.SEVERE, "Could not read the properties files!");
            err.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Could not read the properties files!", "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        } catch (NullPointerException err) {
            logger.log(Level.SEVERE, "Could not read the properties files!");
            err.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Could not find the properties files!", "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }

        discoveryPending = false;
        versionQueryPending = false;

        collecting = false;
        suppressSettingError = false;
        // Integer.parseInt of a missing property throws NumberFormatException, so
        // demo.data.frame.version must exist, while Boolean.valueOf of a missing key gives false
        // for the three switches below.
        frameVersion = Integer.parseInt(properties.getProperty("demo.data.frame.version"));
        useBinaryProtocol = Boolean.valueOf(properties.getProperty("demo.use.binary.protocol"));
        useTcp = Boolean.valueOf(properties.getProperty("demo.use.tcp"));
        useStaticTcpAddress = Boolean.valueOf(properties.getProperty("demo.use.static.tcp.address"));
        String language = properties.getProperty("demo.language");
        // demo.language needs at least three comma-separated fields; the first is ignored and the
        // next two become language and country, so a value such as x,en,US gives Locale(en, US).
        String languageParts[] = language.split(",");

        locale = new Locale(languageParts[1], languageParts[2]);
        try {
            String className = this.getClass().getName();
            // The bundle base name is the simple class name, so ResourceBundle searches
            // etc/language for files such as BCGDemoGUI_en_US.properties; any failure here ends
            // the process with -2.
            String baseName = className.substring(className.lastIndexOf(".") + 1);
            String languageDir = "etc" + File.separator + "language" + File.separator;
            if (languageDir.endsWith(File.separator)) {
                languageDir = languageDir + File.separator;
            }
            bundle = ResourceBundle.getBundle(baseName, locale,
                    new URLClassLoader(new URL[] { new File(languageDir).toURI().toURL() }));
        } catch (Exception err) {
            err.printStackTrace();
            logger.severe(err.getLocalizedMessage());
            System.exit(-2);
        }
        try {
            icon = GuiUtils.loadImage(imagesDir + "QuarotraIcon.png");
        } catch (IOException err) {
            logger.severe(err.getLocalizedMessage());
        }
        setIconImage(icon);

        // Title and version come from the jar manifest; when those entries are absent both are
        // null, and the fallbacks below fill them from the bundle and a fixed literal.
        Package pack = getClass().getPackage();
        version = pack.getImplementationVersion();
        title = pack.getImplementationTitle();

        logger.log(Level.INFO, getWindowTitle());
        try {
            // Build date is the modification time of the jar or class directory this class was
            // loaded from; a URI error stores a localized error text instead.
            File jarFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            Date date = new Date(jarFile.lastModified());
            buildDate = date.toString();
            // Uses a bundle string, so this step depends on the bundle having been loaded above.
            logger.log(Level.INFO, bundle.getString("Application_build_date_text") + buildDate);
        } catch (URISyntaxException err) {
            err.printStackTrace();
            logger.severe(err.getLocalizedMessage());
            buildDate = bundle.getString("Error_build_date_read");
        }
        if (title == null) {
            title = bundle.getString("Application_title_text");
        }
        if (version == null) {
            version = "1.23-b456";
        }
        guiUtils = new GuiUtils();

        logger.log(Level.INFO, "BCG filter version: " + new BCGFilter().getVersion());

        setTitle(getWindowTitle());
        // TrayNotifier decides whether a tray exists; only then is an icon added, and a tray that
        // refuses it is logged as a warning while startup continues.
        trayNotifier = new TrayNotifier();
        try {
            if (trayNotifier.supported) {
                trayNotifier.trayIcon = new TrayIcon(icon);
                trayNotifier.trayIcon.setImageAutoSize(true);
                trayNotifier.trayIcon.setToolTip(title);
                SystemTray tray = SystemTray.getSystemTray();
                tray.add(trayNotifier.trayIcon);
            }
        } catch (AWTException err) {
            logger.log(Level.WARNING, err.getLocalizedMessage());
            err.printStackTrace();
        }
        // The loading message is sent even when no tray icon was added; what happens then is left
        // to TrayNotifier.
        trayNotifier.showMessage(title, bundle.getString("Application_loading_text"), TrayIcon.MessageType.INFO);
        // Closing the window does nothing by itself; windowClosing routes every close through
        // exitApplication(true), which asks for confirmation.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        addComponentListener(this);
        System.out.println("*************************************************************");
        System.out.println("Example Devices Ltd");
        System.out.println(title);

        Date now = new Date();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.getDefault());
        System.out.println(df.format(now));

        System.out.println("*************************************************************");
        currentMode = 0;
        // A missing demo.show.debug.messages gives false and overrides the field default of true;
        // the flag decides whether records are echoed to the console and is passed to the device
        // open and close calls.
        showDebug = Boolean.valueOf(properties.getProperty("demo.show.debug.messages"));
        logger.log(Level.INFO, "Using frame version: " + frameVersion);
        JMenu menu, submenu;
        JMenuItem menuItem;
        // Alias of this window used as the target of every menu listener built below.
        BCGDemoGUI gui = this;
        JMenuBar menuBar = new JMenuBar();
        gui.setJMenuBar(menuBar);

        // File menu: connection and quit items, each with a listener that gets this window.
        menu = new JMenu(bundle.getString("File_menu_text"));
        menu.setMnemonic(KeyEvent.VK_F);
        menuItem = new JMenuItem(bundle.getString("Connection_menu_item_text"));
        menuItem.setToolTipText(bundle.getString("Connection_menu_item_tip_text"));
        menuItem.setMnemonic(KeyEvent.VK_C);
        menuItem.addActionListener(new ConnectionListener(gui));
        menu.add(menuItem);
        menuItem = new JMenuItem(bundle.getString("Quit_menu_item_text"));
        menuItem.setToolTipText(bundle.getString("Quit_menu_item_tip_text"));
        menuItem.setMnemonic(KeyEvent.VK_E);
        Image img = null;
        try {
            // The quit icon is scaled to 16 x 16 pixels; if it fails to load the item keeps its
            // text only.
            img = GuiUtils.loadImage(imagesDir + "Shutdown_button.png");
            img = GuiUtils.scaleImage(img, 16, 16);
            menuItem.setIcon(new ImageIcon(img));
        } catch (IOException err) {
            logger.severe(err.getLocalizedMessage());
        }
        menuItem.addActionListener(new QuitListener(gui));
        menu.add(menuItem);

        JMenu modeMenu = new JMenu(bundle.getString("Mode_menu_text"));
        modeMenu.setMnemonic(KeyEvent.VK_M);
        // The radio group keeps one mode item selected at a time; changeMode reselects the
        // previous one when a change fails.
        ButtonGroup buttonGroup = new ButtonGroup();
        bcgModeItem = new JRadioButtonMenuItem(bundle.getString("Bcg_mode_menu_text"));
        bcgModeItem.setToolTipText(bundle.getString("Bcg_mode_menu_text_tip_text"));
        bcgModeItem.setSelected(true);
        bcgModeItem.setMnemonic(KeyEvent.VK_B);
        bcgModeItem.addActionListener(new BcgModeListener(gui));
        buttonGroup.add(bcgModeItem);
        modeMenu.add(bcgModeItem);
        rawModeItem = new JRadioButtonMenuItem(bundle.getString("Raw_mode_menu_text"));
        rawModeItem.setMnemonic(KeyEvent.VK_D);
        rawModeItem.setToolTipText(bundle.getString("Raw_mode_menu_text_tip_text"));
        rawModeItem.addActionListener(new RawModeListener(gui));
        buttonGroup.add(rawModeItem);
        modeMenu.add(rawModeItem);
        twoChannelModeItem = new JRadioButtonMenuItem(bundle.getString("Two_ch_mode_menu_text"));
        twoChannelModeItem.setMnemonic(KeyEvent.VK_2);
        twoChannelModeItem.setToolTipText(bundle.getString("Two_ch_mode_menu_text_tip_text"));
        twoChannelModeItem.addActionListener(new RawModeListener2(gui));
        buttonGroup.add(twoChannelModeItem);
        // The two-channel item joins the group in every case but is placed in the menu only with
        // the binary protocol.
        if (useBinaryProtocol) {
            modeMenu.add(twoChannelModeItem);
        }

        // Tools submenu: full screen, version and network queries, timestamp reset, calibration
        // phases, reset, parameters, the optional direction choice and recording.
        submenu = new JMenu(bundle.getString("Tools_menu_text"));
        submenu.setMnemonic(KeyEvent.VK_T);
        FullScreenToggleListener fullScreenListener = new FullScreenToggleListener(gui);
        fullScreenItem = new JMenuItem(bundle.getString("Full_screen_mode_menu_item_text"));
        fullScreenItem.setMnemonic(KeyEvent.VK_F);
        fullScreenItem.setToolTipText(bundle.getString("Full_screen_mode_menu_text_tip_text"));
        fullScreenItem.addActionListener(fullScreenListener);
        submenu.add(fullScreenItem);
        menuItem = new JMenuItem(bundle.getString("Query_version_menu_item_text"));
        menuItem.setMnemonic(KeyEvent.VK_V);
        menuItem.setToolTipText(bundle.getString("Query_version_menu_text_tip_text"));
        menuItem.addActionListener(new VersionReadListener(gui));
        submenu.add(menuItem);
        queryNetworkItem = new JMenuItem(bundle.getString("Query_network_menu_item_text"));
        queryNetworkItem.setMnemonic(KeyEvent.VK_N);
        queryNetworkItem.setToolTipText(bundle.getString("Query_network_menu_text_tip_text"));
        queryNetworkItem.addActionListener(new NetworkInfoListener(gui));
        submenu.add(queryNetworkItem);
        resetTimestampItem = new JMenuItem(bundle.getString("Reset_timestamp_menu_item_text"));
        resetTimestampItem.setMnemonic(KeyEvent.VK_T);
        resetTimestampItem.setToolTipText(bundle.getString("Reset_timestamp_menu_text_tip_text"));
        resetTimestampItem.addActionListener(new ClockCommandListener(gui));
        submenu.add(resetTimestampItem);

        // The two calibration phases are separate items, each with its own listener class.
        JMenu subSubmenu = new JMenu(bundle.getString("Calibration_menu_text"));
        subSubmenu.setMnemonic(KeyEvent.VK_C);

        menuItem = new JMenuItem(bundle.getString("Calibration_phase_1_menu_text"));
        menuItem.setToolTipText(bundle.getString("Calibration_phase_1_menu_text_tip_text"));
        menuItem.setMnemonic(KeyEvent.VK_1);
        menuItem.addActionListener(new Calibrate1Listener(gui));
        subSubmenu.add(menuItem);

        menuItem = new JMenuItem(bundle.getString("Calibration_phase_2_menu_text"));
        menuItem.setMnemonic(KeyEvent.VK_2);
        menuItem.setToolTipText(bundle.getString("Calibration_phase_2_menu_text_tip_text"));
        menuItem.addActionListener(new Calibrate2Listener(gui));
        subSubmenu.add(menuItem);
        submenu.add(subSubmenu);

        // The Reset item is wired to DisconnectListener.
        resetItem = new JMenuItem(bundle.getString("Reset_menu_item_text"));
        resetItem.setMnemonic(KeyEvent.VK_R);
        resetItem.setToolTipText(bundle.getString("Reset_menu_text_tip_text"));
        resetItem.addActionListener(new DisconnectListener(gui));
        submenu.add(resetItem);
        menuItem = new JMenuItem(bundle.getString("Parameters_menu_text"));
        menuItem.setMnemonic(KeyEvent.VK_P);
        menuItem.setToolTipText(bundle.getString("Parameters_set_menu_item_tooltip_text"));
        menuItem.addActionListener(new ParametersListener(gui));
        submenu.add(menuItem);

        // Direction items exist only with the binary protocol or TCP; otherwise both fields stay
        // null, so code that selects them must run under the same condition, as
        // applyMeasurementDirection does in its TCP branch.
        if (useBinaryProtocol || useTcp) {
            JMenu subMenu = new JMenu(bundle.getString("Measurement_dir_menu_text"));
            subMenu.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            subMenu.setMnemonic(KeyEvent.VK_M);
            ButtonGroup directionGroup = new ButtonGroup();
            normalDirectionItem = new JRadioButtonMenuItem(
                    bundle.getString("Measurement_dir_normal_menu_item_text"));
            normalDirectionItem.setMnemonic(KeyEvent.VK_N);
            normalDirectionItem.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            normalDirectionItem.addActionListener(new SetDirectionOnListener(gui));
            directionGroup.add(normalDirectionItem);
            subMenu.add(normalDirectionItem);
            invertedDirectionItem = new JRadioButtonMenuItem(
                    bundle.getString("Measurement_dir_inverted_menu_item_text"));
            invertedDirectionItem.setMnemonic(KeyEvent.VK_I);
            invertedDirectionItem.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            invertedDirectionItem.addActionListener(new SetDirectionOffListener(gui));
            directionGroup.add(invertedDirectionItem);
            subMenu.add(invertedDirectionItem);
            submenu.add(subMenu);
            normalDirectionItem.setSelected(true);
            normalDirection = true;
        }
        // Toggling this checkbox goes to StreamFileListener; returnToBcgMode unchecks it after
        // closing an open recording file.
        storeDataItem = new JCheckBoxMenuItem(bundle.getString("Tools_store_data"));
        storeDataItem.setToolTipText(bundle.getString("Tools_store_data_tool_tip"));
        storeDataItem.addItemListener(new StreamFileListener(gui));
        submenu.add(storeDataItem);

        menuBar.add(menu);
        menuBar.add(modeMenu);
        menuBar.add(submenu);

        Container pane = getContentPane();
        JPanel panel = new JPanel();
        panel.setBackground(background);
        // Vertical stack: the title row on top and the card panel below it.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(background);
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
        JLabel titleLabel;
        JLabel logoLabel;
        int titleFontSize = Integer.parseInt(properties.getProperty("demo.title.value.font.size"));
        titleLabel = new JLabel(title);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, titleFontSize));
        img = null;
        try {
            // The logo is scaled to a fifth of its size on each axis, so a 1000 x 400 image
            // becomes 200 x 80; if it cannot be loaded a text label takes its place.
            img = GuiUtils.loadImage(imagesDir + "Quarotra.jpg");
            int logoWidth = img.getWidth(this);
            logoWidth /= 5;
            int logoHeight = img.getHeight(this);
            logoHeight /= 5;
            img = GuiUtils.scaleImage(img, logoWidth, logoHeight);
            logoLabel = new JLabel(new ImageIcon(img));
        } catch (IOException err) {
            logger.severe(err.getLocalizedMessage());
            logoLabel = new JLabel("image", JLabel.CENTER);
        }

        titlePanel.add(titleLabel);
        // A fixed 400 pixel gap separates the title from the logo.
        titlePanel.add(Box.createRigidArea(new Dimension(400, 0)));
        titlePanel.add(logoLabel);
        panel.add(titlePanel);
        // CardLayout shows one view at a time; BCG, New BCG and RAW are the keys for show, and
        // returnToBcgMode depends on the name BCG.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setBackground(background);
        cardPanel.add(bcgPanel = new BcgPanel(this, new Dimension(500, 300)), "BCG");
        cardPanel.add(vitalsPanel = new VitalsPanel(this, new Dimension(350, 250)), "New BCG");
        // Chart width in points defaults to 3000 and is capped there, so 5000 becomes 3000 and
        // 1200 stays 1200; a non-numeric value throws.
        int chartWidth = Integer.parseInt(properties.getProperty("demo.raw.data.chart.points", "3000"));
        if (chartWidth > 3000) {
            chartWidth = 3000;
        }
        boolean useAA = Boolean.parseBoolean(properties.getProperty("demo.chart.use.aa"));
        // demo.chart.paint.latency and demo.chart.font.size are required numbers; parseInt of a
        // missing one throws NumberFormatException.
        int repaintInterval = Integer.parseInt(properties.getProperty("demo.chart.paint.latency"));
        int labelFontSize = Integer.parseInt(properties.getProperty("demo.chart.font.size"));
        Font labelFont = new Font("SansSerif", Font.PLAIN, labelFontSize);
        int defaultIndex = 0;
        // Range choices are index 0 for Automatic and index 1 for the configured range text;
        // demo.raw.data.chart.auto false, or missing, selects index 1.
        String rawDataRange = properties.getProperty("demo.raw.data.chart.range");
        String autoRangeText = "Automatic";
        String[] rawDataRangeChoices = new String[] { autoRangeText, rawDataRange };
        boolean rawDataAutoRange = Boolean.valueOf(properties.getProperty("demo.raw.data.chart.auto"));
        String rawDataChartTitle = "Raw data";
        if (!rawDataAutoRange) {
            defaultIndex = 1;
        }

        rawChart = new DualChartPanel(new Dimension(650, 300), labelFont, background, rawDataRangeChoices,
                defaultIndex, rawDataChartTitle, useAA, chartWidth, repaintInterval);
        rawChart.clearDcTrace(true);
        cardPanel.add(rawChart, "RAW");

        panel.add(cardPanel);
        pane.add(panel);

        dataCount = 0;
        timeout = 0;
        // The timer is created stopped, with this window passed twice to its listener, and does
        // nothing until something starts it.
        refreshTimer = new javax.swing.Timer(1000, new DataCollectionListener(this, this));

        // Keeps the splash up for a further 500 ms and closes it only if its graphics were
        // obtained.
        GuiUtils.sleepMillis(500);
        if (g2 != null) {
            splashScreen.close();
        }
        // Test mode runs every API step from the constructor and exits with 0; otherwise
        // acquisition starts later on the event thread.
        if (httpApiTest) {
            testHttpApi(tcpTimeout, defParams);
            System.exit(0);
        } else {
            SwingUtilities.invokeLater(new StartAcquisitionTask(this));
        }
    }

    /**
     * Syncs the measurement direction with the device. Over TCP it reads the direction from the
     * host in demo.tcp.connection.params and selects the matching radio item, 1 meaning normal and
     * any other value inverted; any exception, including a null result, only sets the returned
     * error flag. Over serial it sends a request instead: command (1, 516) while connected with
     * the binary protocol, or the text md0; or md1; matching bcgMode. Only the TCP branch can
     * return true.
     */
    private boolean applyMeasurementDirection() {
        boolean errors = false;
        if (useTcp) {
            timeout = 10;
            String address = properties.getProperty("demo.tcp.connection.params");
            // The setting is host:port; only the host part is passed to the device calls.
            String[] connParams = address.split(":");
            logger.info("Reading measurement direction...");
            try {
                Integer dir = device.getMeasurementDirection(connParams[0]);
                logger.info("Done");
                if (dir.intValue() == 1) {
                    normalDirectionItem.setSelected(true);
                    normalDirection = true;
                } else {
                    invertedDirectionItem.setSelected(true);
                    normalDirection = false;
                }
            } catch (Exception err) {
                errors = true;
                // On failure the radio items keep their previous selection and normalDirection is
                // unchanged.
                logger.severe("Failed to read measurement direction: " + err.getLocalizedMessage());
            }
        } else {
            timeout = 5;
            if (useBinaryProtocol) {
                if (device.isConnected()) {
                    // The binary command is sent only while the link reports connected; the
                    // text-mode commands below are sent without that check.
                    device.sendCommand(1, 516);
                }
            } else {
                if (bcgMode) {
                    device.applyTestMode("md0;");
                } else {
                    device.applyTestMode("md1;");

                }
            }
        }
        return (errors);
    }

    /**
     * Opens the link the settings select and returns whether it opened; received data still held
     * by the transport is cleared first so it is not mixed with the new session.
     */
    private boolean connectDevice() {
        device.getTransport().clearReceived();
        if (useTcp) {
            String value = properties.getProperty("demo.tcp.connection.params");
            logger.log(Level.INFO, "Connecting to TCP: " + value);
            // TCP opens with the full host:port text; the identification read that follows uses
            // only the host, and its failure is logged without failing the connect.
            if (device.openPort(value, showDebug)) {
                String[] connParams = value.split(":");

                try {
                    String result = device.getDeviceDetails(connParams[0]);
                    logger.log(Level.INFO, result);
                } catch (Exception err) {
                    String message = err.getLocalizedMessage();
                    logger.severe("Read identification information failed: " + message);
                }
                return (true);
            } else {
                logger.log(Level.SEVERE, "Failed to connect to the " + value);
                return (false);
            }
        } else {
            // Serial links use demo.serial.port.baud.rate, falling back to 230400 when the key is
            // missing or not a number, since parseInt of null or of text throws and is caught.
            int baudRate = 230400;
            String baudRateStr = properties.getProperty("demo.serial.port.baud.rate");
            try {
                baudRate = Integer.parseInt(baudRateStr);
            } catch (Exception err) {
                // ignore and use default
            }
            if (device.openPortWithBaud(serialPort, baudRate, showDebug)) {
                // With the binary protocol the firmware and restart replies after the connect are
                // muted through the one-shot flags, then the firmware is requested and command (1,
                // 521) is sent while connected.
                if (useBinaryProtocol) {
                    suppressFwMessage = true;
                    suppressRestartMessage = true;
                    device.requestFirmware();
                    if (device.isConnected()) {
                        device.sendCommand(1, 521);
                    }
                }
                return (true);
            }
        }
        // Reached only when the serial open failed.
        return (false);
    }

    private String getWindowTitle() {
        return (title + " " + version);
    }

    /**
     * Shuts the application down, optionally after an OK/Cancel dialog where only result 0, OK,
     * confirms; Cancel or closing the dialog keeps the window. Without a display the
     * HeadlessException is reported and exit stays true. The order is collector, recording file,
     * timer, tray icon, window, then System.exit(0).
     */
    public final void exitApplication(boolean query) {
        boolean exit = true;
        if (query) {
            try {
                String title = bundle.getString("Exit_app_query_title_text");
                String message = bundle.getString("Exit_app_query_msg_text");
                int result = JOptionPane.showConfirmDialog(getContentPane(), message, title,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                exit = (result == 0 ? true : false);
            } catch (HeadlessException err) {
                System.err.println(bundle.getString("HeadlessException_text"));
            }
        }
        if (exit) {
            trayNotifier.showMessage(title, bundle.getString("App_closing_text"), TrayIcon.MessageType.INFO);
            // The collector is stopped here only for the text protocol; with the binary protocol
            // it is left running until System.exit.
            if (!useBinaryProtocol) {
                if (collector != null) {
                    logger.log(Level.INFO, "Ending output data reader..");
                    collector.stopReading();
                    collector.interrupt();
                }
                GuiUtils.sleepMillis(10);
            }
            // Flushing before close keeps the buffered tail of the recording; the field is nulled
            // even if that fails, so writeOutput stops using it.
            if (outputWriter != null) {
                try {
                    outputWriter.flush();
                    outputWriter.close();
                } catch (IOException err) {
                    err.printStackTrace();
                    logger.severe(err.getLocalizedMessage());
                }
                outputWriter = null;
            }
            logger.log(Level.INFO, bundle.getString("App_exit_timers_text"));
            if (refreshTimer != null) {
                // Listeners are removed before stop, so a tick already queued finds no listener
                // once shutdown has begun.
                ActionListener[] al = refreshTimer.getActionListeners();
                for (ActionListener actionListener : al) {
                    refreshTimer.removeActionListener(actionListener);
                }
                refreshTimer.stop();
                refreshTimer = null;
            }
            logger.log(Level.INFO, bundle.getString("App_exit_tray_text"));
            // The tray icon is removed only when a tray was supported, matching how it was added.
            if (trayNotifier.supported) {
                SystemTray tray = SystemTray.getSystemTray();
                tray.remove(trayNotifier.trayIcon);
            }
            trayNotifier = null;
            dispose();
            logger.log(Level.INFO, bundle.getString("App_exit_jvm_text"));
            System.exit(0);
        } else {
            // A cancelled exit keeps the window shown.
            setVisible(true);
        }
    }

    /**
     * Routes text from the link to the collector: raw parsing when bcgMode is false, BCG parsing
     * otherwise; the collector must exist, so this only works while one is set.
     */
    @Override
    public final void sendText(String msg) {
        if (!bcgMode) {
            collector.processRawText(msg);
        } else {
            collector.processBcgText(msg);
        }
    }

    @Override
    public final void sendCommand(DeviceInfo info) {
        // Counts the record and turns the ten fields into strings for the BCG and vitals panels,
        // which are updated on the calling thread rather than through a queued task.
        dataCount++;
        String[] values = new String[10];
        values[0] = String.valueOf(info.field1);
        values[1] = String.valueOf(info.field2);
        values[2] = String.valueOf(info.field3);
        values[3] = String.valueOf(info.field4);
        values[4] = String.valueOf(info.field5);
        values[5] = String.valueOf(info.field6);
        values[6] = String.valueOf(info.field7);
        values[7] = String.valueOf(info.field8);
        values[8] = String.valueOf(info.field9);
        values[9] = String.valueOf(info.field10);
        // A BCG record while bcgMode is false and the selected mode is 0 is only logged as a
        // warning; it is still shown and recorded.
        if (!bcgMode && currentMode == 0) {
            logger.warning("BCG data received in data logger mode.");
        }
        try {
            bcgPanel.update(values);
            vitalsPanel.updateVitals(values);
        } catch (Exception err) {
            err.printStackTrace();
            logger.severe(err.getLocalizedMessage());
        }
        // The recorded line is the ten fields comma-separated and ended with CR LF, e.g.
        // 1,2,3,4,5,6,7,8,9,10 and then \r\n; writeOutput drops it when no file is open.
        final String text = info.field1 + "," + info.field2 + "," + info.field3 + "," + info.field4 + "," + info.field5 + "," + info.field6 + ","
                + info.field7 + "," + info.field8 + "," + info.field9 + "," + info.field10 + "\r\n";
        writeOutput(text);
        if (showDebug) {
            System.out.print(text);
        }
    }

    /**
     * Single raw sample: counted, written as lowercase hex padded to at least four digits, so 42
     * gives 002a, then passed to ChannelSelectTask on the event thread. Values above 0xffff give
     * more digits, negatives print as eight hex digits, and lines end with LF only, unlike BCG
     * records.
     */
    @Override
    public final void sendInt(int data) {
        dataCount++;
        if (bcgMode) {
            logger.warning("Data logger data received in BCG mode.");
        }
        String hex = Integer.toHexString(data);
        while (hex.length() < 4) {
            hex = "0" + hex;
        }
        final String line = hex + "\n";
        writeOutput(line);
        SwingUtilities.invokeLater(new ChannelSelectTask(this, data));
    }

    /**
     * Two-channel sample written as two padded hex fields, so c1 255 and c2 4096 give 00ff,1000,
     * then shown through ChannelRangeTask on the event thread.
     */
    @Override
    public final void sendPair(int c1, int c2) {
        dataCount++;
        if (bcgMode) {
            logger.warning("2 channel data logger data received in BCG mode.");
        }
        String hex = Integer.toHexString(c1);
        while (hex.length() < 4) {
            hex = "0" + hex;
        }
        final String line1 = hex;
        hex = Integer.toHexString(c2);
        while (hex.length() < 4) {
            hex = "0" + hex;
        }
        final String line2 = line1 + "," + hex + "\n";
        writeOutput(line2);
        SwingUtilities.invokeLater(new ChannelRangeTask(this, c1, c2));
    }

    /**
     * This and the next forwarding callbacks hand their data to a task queued on the event thread
     * instead of touching components from the calling thread.
     */
    @Override
    public final void sendRange(Pair value) {
        SwingUtilities.invokeLater(new CalibrationResultTask(this, value));
    }

    @Override
    public final void sendLabel(String message) {
        // The status text is prefixed with Status error: and shown through showMessage, so it also
        // reaches the screen on the event thread.
        showMessage(getWindowTitle(), "Status error: " + message);
    }

    @Override
    public final void sendFrame(FrameData data) {
        SwingUtilities.invokeLater(new ScreenUpdateTask(this, data));
    }

    @Override
    public final void sendTag(String tag) {
        // Only logged; no state changes.
        logger.info("Reset to mode " + tag);
    }

    // Replies from the device, keyed by response code
    @Override
    public final void sendTagged(int tag, String message, Integer errno) {
        // Each case handles one reply code; codes without a case are ignored.
        switch (tag) {
        case 512:
            // 512: shows the message unless the one-shot mute is set, and clears the mute either
            // way.
            if (!suppressSettingError) {
                showMessage(getWindowTitle(), message);
            }
            suppressSettingError = false;
            break;
        case 513:
            logger.log(Level.INFO, "BCG module FW version: " + message);
            // 513: the firmware text is always logged but shown only when not muted after a
            // connect.
            if (!suppressFwMessage) {
                showMessage(getWindowTitle(), message);
            }
            suppressFwMessage = false;
            break;
        case 514:
            showMessage(getWindowTitle(), message);
            break;
        case 515:
            // 515: without errno the message is shown; errno 0 queues ViewSyncTask, and any other
            // errno is dropped without output.
            if (errno != null) {
                if (errno.intValue() == 0) {
                    SwingUtilities.invokeLater(new ViewSyncTask(this));
                }
            } else {
                showMessage(getWindowTitle(), message);
            }
            break;
        case 516:
            // 516: the reply text goes to ModeSwitchTask, the same task changeMode queues with
            // md0; or md1;.
            SwingUtilities.invokeLater(new ModeSwitchTask(this, message));
            break;
        case 517:
            showMessage(getWindowTitle(), message);
            break;
        case 519:
            showMessage(getWindowTitle(), message);
            // 519: the message is shown and SensorPollTask is queued after it.
            SwingUtilities.invokeLater(new SensorPollTask(this));
            break;
        case 520:
            // 520: shown unless muted after a connect; this reply clears the mute.
            if (!suppressRestartMessage) {
                showMessage(getWindowTitle(), message);
            }
            suppressRestartMessage = false;
            break;
        case 521:
            // 521: errno 0 selects the normal direction item and any other value the inverted one;
            // errno is unboxed here, so this reply is expected to carry it, and only the radio
            // item changes, not normalDirection.
            if (errno == 0) {
                normalDirectionItem.setSelected(true);
            } else {
                invertedDirectionItem.setSelected(true);
            }
            break;
        case 524:
            logger.log(Level.INFO, "BCG module serial number: " + message);
            showMessage(getWindowTitle(), message);
            break;
        }
    }

    public final void postMessageCode(int messageCode) {
        // Posts a calibration message code to the event thread, so any thread can call it.
        SwingUtilities.invokeLater(new CalibrationMessageTask(this, messageCode));
    }

    @Override
    public final void sendKeyValue(String title, String message) {
        // StatusMessageTask takes the message before the title, here and in showMessage.
        SwingUtilities.invokeLater(new StatusMessageTask(this, message, title));
    }

    public final void showMessage(String title, String message) {
        // Queues the dialog rather than showing it, so device threads and changeMode can call it
        // without blocking.
        SwingUtilities.invokeLater(new StatusMessageTask(this, message, title));
    }

    /**
     * Appends one line to the recording file and rotates the file every 36,000,000 lines; with no
     * file open it returns at once. On the 36,000,000th line the file is flushed and closed and
     * prefix_1 plus suffix is opened, on the 72,000,000th prefix_2 plus suffix, and so on. Each
     * I/O failure is logged and posted as an Error dialog; if the new file cannot be opened the
     * writer stays null and later lines are dropped.
     */
    private void writeOutput(String text) {
        if (outputWriter == null) {
            return;
        }
        try {
            outputWriter.write(text);
            lineCount++;
            if (lineCount % 36000000 == 0) {
                try {
                    outputWriter.flush();
                    outputWriter.close();
                } catch (IOException err1) {
                    String message = "Writing output data to file failed: " + err1.getLocalizedMessage();
                    logger.severe(message);
                    sendKeyValue("Error", message);
                } finally {
                    // The finally block closes again and nulls the field, so a failed flush cannot
                    // leave the old writer in use; closing a BufferedWriter twice has no further
                    // effect.
                    if (outputWriter != null) {
                        try {
                            outputWriter.close();
                        } catch (IOException err2) {
                            String message = "Writing output data to file failed: " + err2.getLocalizedMessage();
                            logger.severe(message);
                            sendKeyValue("Error", message);
                        }
                        outputWriter = null;
                    }
                }
                try {
                    fileIndex++;
                    // The new name joins prefix, underscore, index and suffix, both set from
                    // outside through setFileBase and setFileExtension.
                    outputWriter = new BufferedWriter(new FileWriter(logFilePrefix + "_" + fileIndex + logFileSuffix));
                } catch (IOException err3) {
                    String message = "Writing output data to file failed: " + err3.getLocalizedMessage();
                    logger.severe(message);
                    sendKeyValue("Error", message);
                }
            }
        } catch (IOException err4) {
            String message = "Writing output data to file failed: " + err4.getLocalizedMessage();
            logger.severe(message);
            sendKeyValue("Error", message);
        }
    }

    /**
     * Prints OK only when the reply has errno 0; a nonzero errno is printed, and a reply without
     * errno prints failed.
     */
    private static void printResult(JsonObject result) {
        if (result.containsKey("errno")) {
            int errno = result.getJsonNumber("errno").intValue();
            if (errno != 0) {
                System.out.println("failed, errno = " + errno);
            } else {
                System.out.println("OK");
            }
        } else {
            System.out.println("failed");
        }
    }

    /**
     * Runs a fixed sequence of HTTP calls to port 80 of the host in demo.tcp.connection.params,
     * printing each reading and check to the console. Every request uses the configured user and
     * password and the wait value from -HTTP_API_TEST, 5000 by default. Writes are followed by a
     * read-back compared with the value written. The first exception ends the sequence with Test
     * failed, and DONE! is printed either way.
     */
    private void testHttpApi(final int wait, final String defaultParameters) {
        trayNotifier.showMessage(title, "Testing HTTP API...", TrayIcon.MessageType.INFO);
        String user = null;
        String pass = null;
        user = properties.getProperty("demo.tcp.connection.user");
        pass = properties.getProperty("demo.tcp.connection.password");
        String address = properties.getProperty("demo.tcp.connection.params");
        String[] connParams = address.split(":");

        String ipaddr = connParams[0];
        JsonObject result;
        try {
            System.out.println("Basic system information:");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys", user, pass, wait);
            // String values print with their JSON quotes, so replaceAll strips every double quote
            // from the text.
            System.out.println("UUID:             " + result.get("uuid").toString().replaceAll("\"", ""));
            System.out.println("Name:             " + result.get("name").toString().replaceAll("\"", ""));
            // An empty alias is replaced by the text Empty, and that replaced text is what the
            // later restore step posts and compares.
            String originalAlias = result.get("alias").toString().replaceAll("\"", "");
            if (originalAlias.equals("")) {
                originalAlias = "Empty";
            }
            System.out.println("Alias:            " + originalAlias);
            System.out.println("Firmware:         " + result.get("fw_ver").toString().replaceAll("\"", ""));
            System.out.println("WLAN:             " + result.get("wlan_ver").toString().replaceAll("\"", ""));
            System.out.println("Filesystem:       " + result.get("fs_ver").toString().replaceAll("\"", ""));
            System.out.println("Device MAC address: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys/mac", user, pass, wait);
            System.out.println("MAC:              " + result.get("mac").toString().replaceAll("\"", ""));
            System.out.println("Current network information: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys/netinfo", user, pass, wait);
            // getJsonObject gives null when the reply has no sta member, which prints Not found
            // instead of the station fields.
            JsonObject sta = result.getJsonObject("sta");
            if (sta != null) {
                System.out.println("SSID:         " + sta.get("ssid").toString().replaceAll("\"", ""));
                System.out.println("Security:     " + sta.get("security").toString().replaceAll("\"", ""));
                System.out.println("Channel:      " + sta.get("channel").toString().replaceAll("\"", ""));
                System.out.println("DHCP:         " + sta.get("dhcp").toString().replaceAll("\"", ""));
                System.out.println("IP:           " + sta.get("ip").toString().replaceAll("\"", ""));
                System.out.println("Netmask:      " + sta.get("netmask").toString().replaceAll("\"", ""));
                System.out.println("Gateway:      " + sta.get("gateway").toString().replaceAll("\"", ""));
                System.out.println("DNS1:         " + sta.get("ipdns1").toString().replaceAll("\"", ""));
                System.out.println("DNS2:         " + sta.get("ipdns2").toString().replaceAll("\"", ""));
            } else {
                System.out.println("STA:          Not found");
            }
            System.out.println("All version information:");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys/fwinfo", user, pass, wait);
            System.out.println("File system version:                       "
                    + result.get("fs_ver").toString().replaceAll("\"", ""));
            System.out.println("Backup file system version:                "
                    + result.get("bfs_ver").toString().replaceAll("\"", ""));
            System.out.println("Main firmware version:                     "
                    + result.get("fw_ver").toString().replaceAll("\"", ""));
            System.out.println("Backup main firmware version:              "
                    + result.get("bfw_ver").toString().replaceAll("\"", ""));
            System.out.println("Device configuration table version:        "
                    + result.get("dct_ver").toString().replaceAll("\"", ""));
            System.out.println("Backup device configuration table version: "
                    + result.get("bdct_ver").toString().replaceAll("\"", ""));
            System.out.println("WLAN firmware version:                     "
                    + result.get("wlan_ver").toString().replaceAll("\"", ""));
            System.out.println("Booloader firmware version:                "
                    + result.get("boot_ver").toString().replaceAll("\"", ""));
            System.out.println("OTA recovery firmware version:             "
                    + result.get("ota_ver").toString().replaceAll("\"", ""));

            System.out.println("Basic BCG info:");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg", user, pass, wait);
            System.out.println("Version:          " + result.get("version").toString().replaceAll("\"", ""));
            System.out.println("Mode:             " + result.get("mode").toString().replaceAll("\"", ""));
            System.out.println("Parameters:       " + result.get("pars").toString().replaceAll("\"", ""));
            System.out.println("Direction:        " + result.get("dir").toString().replaceAll("\"", ""));

            System.out.println("BCG firmware version:");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/version", user, pass, wait);
            System.out.println("Version:          " + result.get("version").toString().replaceAll("\"", ""));

            System.out.println("BCG serial number:");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/sn", user, pass, wait);
            final String originalBcgSerial = result.get("sn").toString().replaceAll("\"", "");
            System.out.println("Serial number:    " + originalBcgSerial);

            System.out.print("BCG running mode: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/mode", user, pass, wait);
            int originalBcgMode = result.getJsonNumber("mode").intValue();
            System.out.println(originalBcgMode);

            System.out.print("BCG calibration parameters: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/pars", user, pass, wait);
            String originalBcgParams = result.get("pars").toString().replaceAll("\"", "");
            System.out.println(originalBcgParams);

            System.out.print("BCG measurement direction: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/dir", user, pass, wait);
            int originalBcgDirection = result.getJsonNumber("dir").intValue();
            System.out.println(originalBcgDirection);

            System.out.println("BCG calibration status: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/cali", user, pass, wait);
            int status = result.getJsonNumber("status").intValue();
            System.out.println("status: " + status);
            // Phase and step are read only when status is not -2.
            if (status != -2) {
                System.out.println("phase:  " + result.getJsonNumber("phase").intValue());
                System.out.println("step:   " + result.getJsonNumber("step").intValue());
            }

            // Each write below is followed by printResult and, for settings, a GET that checks the
            // device now reports the written value.
            System.out.print("Restore BCG factory settings...: ");
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("cmd", "restore");
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cmd", user, pass, objectBuilder.build(), wait);
            printResult(result);
            System.out.println("");

            // Alias round trip: set a test name, read it back, then post the saved alias and read
            // it back again.
            String bsnName = "This will be the name of the nod";
            System.out.print("Setting BSN name to " + bsnName + ": ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("alias", bsnName);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/sys", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BSN name: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys", user, pass, wait);
            String alias = result.get("alias").toString().replaceAll("\"", "");
            if (!alias.equals(bsnName)) {
                System.out.println("failed, name was " + alias);
            } else {
                System.out.println(alias);
            }

            System.out.print("Restore default BSN name: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("alias", originalAlias);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/sys", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BSN name: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/sys", user, pass, wait);
            alias = result.get("alias").toString().replaceAll("\"", "");
            if (!alias.equals(originalAlias)) {
                System.out.println("failed, name was " + alias);
            } else {
                System.out.println(alias);
            }

            String serialNumber;
            // Picks whichever of the two fixed serial numbers differs from the current one, so the
            // write always changes the value: a device reporting the -22 number gets -21, any
            // other gets -22.
            if (originalBcgSerial.equals("1234567890-22")) {
                serialNumber = "1234567890-21";
            } else {
                serialNumber = "1234567890-22";
            }
            System.out.print("Setting BCG serial number to " + serialNumber + ": ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("sn", serialNumber);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/sn", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG serial number: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/sn", user, pass, wait);
            String response = result.get("sn").toString().replaceAll("\"", "");
            if (!response.equals(serialNumber)) {
                System.out.println("failed, serial number was " + response);
            } else {
                System.out.println(response);
            }

            // Mode and direction are each set to 1 and then back to 0, with a read-back after
            // every write.
            System.out.print("Setting BCG module running mode to 1: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("mode", 1);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/mode", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG running mode: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/mode", user, pass, wait);
            int mode = result.getJsonNumber("mode").intValue();
            if (mode != 1) {
                System.out.println("failed, mode was " + mode);
            } else {
                System.out.println(mode);
            }

            System.out.print("Setting BCG module running mode to 0: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("mode", 0);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/mode", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG running mode: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/mode", user, pass, wait);
            mode = result.getJsonNumber("mode").intValue();
            if (mode != 0) {
                System.out.println("failed, mode was " + mode);
            } else {
                System.out.println(mode);
            }

            System.out.print("Setting BCG module measurement direction to inverted: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("dir", 1);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/dir", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG module measurement direction: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/dir", user, pass, wait);
            int dir = result.getJsonNumber("dir").intValue();
            if (dir != 1) {
                System.out.println("failed, direction was " + dir);
            } else {
                System.out.println(dir);
            }

            System.out.print("Setting BCG module measurement direction to normal: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("dir", 0);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/dir", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG module measurement direction: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/dir", user, pass, wait);
            dir = result.getJsonNumber("dir").intValue();
            if (dir != 0) {
                System.out.println("failed, direction was " + dir);
            } else {
                System.out.println(dir);
            }

            // Parameter checks: after writing the test list, both set_default_pars and restore
            // must leave the parameters equal to the -defs text; with no -defs argument that
            // expected text is empty.
            System.out.print("Set funny parameters for BCG module...: ");
            objectBuilder = Json.createObjectBuilder();
            String testParams = "1,2,3,4,5,6";
            objectBuilder.add("pars", testParams);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/pars", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG module calibration parameters: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/pars", user, pass, wait);
            String bcgParams = result.get("pars").toString().replaceAll("\"", "");
            if (!bcgParams.equals(testParams)) {
                System.out.println("failed, parameters were " + bcgParams);
            } else {
                System.out.println(bcgParams);
            }

            System.out.print("Set BCG module default calibration parameters...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("cmd", "set_default_pars");
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cmd", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG module calibration parameters: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/pars", user, pass, wait);
            bcgParams = result.get("pars").toString().replaceAll("\"", "");
            if (!bcgParams.equals(defaultParameters)) {
                System.out.println("failed, parameters were " + bcgParams);
            } else {
                System.out.println(bcgParams);
            }

            System.out.print("Set funny parameters for BCG module...: ");
            objectBuilder = Json.createObjectBuilder();
            testParams = "1,2,3,4,5,6";
            objectBuilder.add("pars", testParams);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/pars", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("Set BCG module factory parameters...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("cmd", "restore");
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cmd", user, pass, objectBuilder.build(), wait);
            printResult(result);

            System.out.print("BCG module calibration parameters: ");
            result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/pars", user, pass, wait);
            bcgParams = result.get("pars").toString().replaceAll("\"", "");
            if (!bcgParams.equals(defaultParameters)) {
                System.out.println("failed, parameters were " + bcgParams);
            } else {
                System.out.println(bcgParams);
            }

            // Starts phase 1 and polls the calibration state about once a second. Polling
            // continues while status is -1 or step is 0xFF; a step equal to the previous one
            // fails, step 0xFF ends normally, and any other state fails as not in progress. Steps
            // 0, 1, 2, 0xFF end normally, while 0, 1, 1 fails on the repeat.
            System.out.print("Starting calibration phase 1...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("phase", 1);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cali", user, pass, objectBuilder.build(),
                    wait);
            printResult(result);
            boolean calibrating = true;
            int numberOfErrors = 5;
            int lastStep = -1;
            while (calibrating) {
                result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/cali", user, pass, wait);
                if (result != null) {
                    int calibrationStep = result.getJsonNumber("step").intValue();
                    int calibrationPhase = result.getJsonNumber("phase").intValue();
                    int calibrationStatus = result.getJsonNumber("status").intValue();
                    if (calibrationStep == 0xFF || calibrationStatus == -1) {
                        // Comparing with lastStep catches a calibration that stopped advancing
                        // between two polls a second apart.
                        if (lastStep == calibrationStep) {
                            calibrating = false;
                            System.out
                                    .println("Calibration failed: previous calibration step equals this step");
                        } else {
                            lastStep = calibrationStep;
                            System.out.println("Calibration phase: "
                                    + (calibrationPhase == 1 ? "empty bed"
                                            : "occupied bed") + ", step: " + calibrationStep
                                    + ", flags: " + calibrationStatus);
                            if (calibrationStep == 0xFF) {
                                calibrating = false;
                                System.out.println("End of calibration");
                            } else {
                                Thread.sleep(1000);
                            }
                        }
                    } else {
                        calibrating = false;
                        System.out.println("Calibration failed: calibration not in progress");
                    }
                } else {
                    // A null reply uses one of five retries, and these retries run without a
                    // pause.
                    if (--numberOfErrors == 0) {
                        calibrating = false;
                        System.out.println("Calibration failed: no reply from host");
                    }
                }
            }
            // Phase 2 repeats the same polling rules with fresh retry and step counters.
            System.out.print("Starting calibration phase 2...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("phase", 2);
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cali", user, pass, objectBuilder.build(),
                    wait);
            printResult(result);
            calibrating = true;
            numberOfErrors = 5;
            lastStep = -1;
            while (calibrating) {
                result = HttpJsonClient.get("http://" + ipaddr + ":80/bcg/cali", user, pass, wait);
                if (result != null) {
                    int calibrationStep = result.getJsonNumber("step").intValue();
                    int calibrationPhase = result.getJsonNumber("phase").intValue();
                    int calibrationStatus = result.getJsonNumber("status").intValue();
                    if (calibrationStep == 0xFF || calibrationStatus == -1) {
                        if (lastStep == calibrationStep) {
                            calibrating = false;
                            System.out
                                    .println("Calibration failed: previous calibration step equals this step");
                        } else {
                            lastStep = calibrationStep;
                            System.out.println("Calibration phase: "
                                    + (calibrationPhase == 1 ? "empty bed"
                                            : "occupied bed") + ", step: " + calibrationStep
                                    + ", flags: " + calibrationStatus);
                            if (calibrationStep == 0xFF) {
                                calibrating = false;
                                System.out.println("End of calibration");
                            } else {
                                Thread.sleep(1000);
                            }
                        }
                    } else {
                        calibrating = false;
                        System.out.println("Calibration failed: calibration not in progress");
                    }
                } else {
                    if (--numberOfErrors == 0) {
                        calibrating = false;
                        System.out.println("Calibration failed: no reply from host");
                    }
                }
            }
            // Pauses for the same wait value, in milliseconds, before the parameter reset
            // commands.
            Thread.sleep(wait);

            System.out.print("Set BCG module default calibration parameters...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("cmd", "set_default_pars");
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cmd", user, pass,
                    objectBuilder.build(), wait);
            printResult(result);

            System.out.print("Set BCG module factory parameters...: ");
            objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("cmd", "restore");
            result = HttpJsonClient.post("http://" + ipaddr + ":80/bcg/cmd", user, pass,
                    objectBuilder.build(), wait);
            printResult(result);
        } catch (Exception err) {
            System.out.println("Test failed");
            err.printStackTrace();
        }
        System.out.println("DONE!");
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Always-on-top works as a one-shot raise: when activation finds it set, the window is brought
     * to the front and the flag is cleared.
     */
    public void windowActivated(WindowEvent arg0) {
        if (isAlwaysOnTop()) {
            toFront();
            setAlwaysOnTop(false);
        }
    }

    public void windowClosing(WindowEvent e) {
        // The only close path, since the default close operation does nothing; the user is asked
        // first.
        exitApplication(true);
    }

    public void windowDeactivated(WindowEvent e) {
        // On deactivation a set always-on-top flag sends the window back and is cleared.
        if (isAlwaysOnTop()) {
            toBack();
            setAlwaysOnTop(false);
        }
    }

    /**
     * The remaining window and component handlers are empty; they exist to satisfy the listener
     * interfaces.
     */
    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Switches the device between BCG (modeCode 0) and raw (modeCode 1) data through the device
     * calls, reporting progress in a ScrollTextDialog. It tears down the collector, timer and
     * views, sends setMode and then reboot with up to ten tries each, closes the port and waits 20
     * s, then sets bcgMode, starts a new collector, reconnects with up to ten tries and waits up
     * to 20 s for a sample. It blocks with sleeps throughout, so on the event thread it would
     * freeze the window.
     */
    public static void changeMode(final BCGDemoGUI gui, final int modeCode) {
        JsonObject result = null;
        ScrollTextDialog dialog = new ScrollTextDialog(gui, "Mode change",
                "Please wait until the mode change has been completed:");
        dialog.appendNewLine();
        // The timer stays stopped for the whole change and is restarted at the end whatever the
        // outcome.
        gui.refreshTimer.stop();
        if (gui.collector != null) {
            gui.collector.stopReading();
            gui.collector.interrupt();
            gui.collector = null;
        }
        // Transport listeners are dropped and all three views cleared before the device is told to
        // change.
        gui.device.getTransport().removeListeners();
        gui.bcgPanel.clear();
        VitalsPanel.reset();
        gui.rawChart.clearTraces();
        GuiUtils.sleepMillis(10);
        // ModeChangeDoneTask is queued with the dialog on the event thread before any device
        // command, with 10 ms pauses around it.
        SwingUtilities.invokeLater(new ModeChangeDoneTask(gui, dialog));
        GuiUtils.sleepMillis(10);
        // The new collector is created now but started only after the mode steps, so its separator
        // can be set first.
        gui.collector = new CollectorThread(gui);
        String address = gui.properties.getProperty("demo.tcp.connection.params");
        String[] connParams = address.split(":");
        // Ten attempts with no pause between them beyond the time each call takes; a success ends
        // the loop at once.
        int countDown = 10;
        boolean retry = true;

        while (retry && countDown > 0) {
            String message = "Sending command to change " + (modeCode == 0 ? "BCG" : "raw") + " data mode: ";
            dialog.append(message);
            logger.info("Setting BCG mode " + modeCode);
            String errorText = "";
            try {
                result = gui.device.setMode(connParams[0], modeCode);
            } catch (Exception e) {
                errorText = e.getLocalizedMessage();
                logger.severe(errorText);
            }
            // Success means a reply with errno 0; an exception, a missing errno or any other value
            // counts as a failed try.
            if (result != null && result.containsKey("errno") && result.getJsonNumber("errno").intValue() == 0) {
                retry = false;
                dialog.appendLine("done");
            } else {
                dialog.appendLine("retrying");
                logger.severe("Set mode failed (mode set): " + errorText);
                --countDown;
            }
        }
        // After ten failures the radio items are set back to the mode still in force, the failure
        // is shown, and the reboot step is skipped.
        if (retry && countDown == 0) {
            if (bcgMode) {
                gui.bcgModeItem.setSelected(true);
                gui.rawModeItem.setSelected(false);
            } else {
                gui.bcgModeItem.setSelected(false);
                gui.rawModeItem.setSelected(true);
            }
            dialog.appendLine("Set mode failed (mode set)");
            String message = gui.getWindowTitle();
            gui.showMessage(message, "Set mode failed (mode set)");
        } else {
            countDown = 10;
            retry = true;
            while (retry && countDown > 0) {
                dialog.append("Sending command to reset BSN: ");
                logger.info("Reseting BCG node");
                String errorText = "";
                // A failed reboot throws, so the reply of the mode step must not count for it.
                result = null;
                try {
                    result = gui.device.reboot(connParams[0]);
                } catch (Exception e) {
                    errorText = e.getLocalizedMessage();
                    logger.severe(errorText);
                }
                if (result != null && result.containsKey("errno") && result.getJsonNumber("errno").intValue() == 0) {
                    retry = false;
                    dialog.appendLine("done");
                } else {
                    dialog.appendLine("retrying");
                    logger.severe("Set mode failed (reset): " + errorText);
                    --countDown;
                }
            }
            if (retry && countDown == 0) {
                if (bcgMode) {
                    gui.bcgModeItem.setSelected(true);
                    gui.rawModeItem.setSelected(false);
                } else {
                    gui.bcgModeItem.setSelected(false);
                    gui.rawModeItem.setSelected(true);
                }
                dialog.appendLine("Set mode failed (reset)");
                String message = gui.getWindowTitle();
                gui.showMessage(message, "Set mode failed (reset)");
            } else {
                // closePort closes the link and removeListeners drops its listeners, for a clean restart.
                dialog.append("Waiting 20 seconds for BSN to complete rebooting: ");
                gui.device.closePort(gui.showDebug);
                gui.device.getTransport().removeListeners();
                logger.info("Disconnected");
                logger.info("Waiting for 20 seconds...");
                GuiUtils.sleepMillis(20000);
                dialog.appendLine("done");
                // modeCode 0 sets BCG mode with CR LF as the collector separator and md0;, 1 sets
                // raw mode with a comma separator and md1;; any other code leaves bcgMode and the
                // separator unchanged.
                switch (modeCode) {
                case 0:
                    bcgMode = true;
                    gui.collector.setSeparator("\r\n");
                    SwingUtilities.invokeLater(new ModeSwitchTask(gui, "md0;"));
                    break;
                case 1:
                    bcgMode = false;
                    gui.collector.setSeparator(",");
                    SwingUtilities.invokeLater(new ModeSwitchTask(gui, "md1;"));
                    break;
                }
                GuiUtils.sleepMillis(10);
            }
        }
        // Reached on every path: the receive buffer is emptied and the collector reset and
        // started, even when a step above gave up.
        gui.receiveBuffer.delete(0, gui.receiveBuffer.length());
        gui.collector.reset();
        gui.collector.start();
        // Reconnection runs only if the link is down, as after the port is closed following a
        // successful reboot; otherwise the counters are just zeroed.
        if (!gui.device.isConnected()) {
            gui.device.listeners.clear();
            logger.log(Level.INFO, "Connecting to demo board..");
            countDown = 10;
            // Up to ten connectDevice tries; the break skips the decrement, so success on the
            // third try leaves countDown at 8 and only ten failures reach 0.
            while (countDown > 0) {
                dialog.append("Reconnecting to BSN: ");
                if (gui.connectDevice()) {
                    dialog.appendLine("done");
                    logger.log(Level.INFO, "Connected");
                    break;
                } else {
                    dialog.appendLine("retrying");
                    logger.severe("Set mode failed (connect)");
                }
                --countDown;
            }
            if (countDown == 0) {
                gui.dataCount = 0;
                gui.timeout = 0;
                dialog.appendLine("Set mode failed (connect)");
                String message = gui.getWindowTitle();
                gui.showMessage(message, "Set mode failed (connect)");
            } else {
                if (gui.device.isConnected()) {
                    modeChanging = false;
                    dialog.append("Waiting for data: ");
                    // 200 polls of 100 ms give the 20 s limit; any of sendCommand, sendInt or
                    // sendPair ends the wait by raising dataCount.
                    int maxWait = 200; // 20 seconds
                    logger.info("Waiting for data..");
                    // Samples counted before the change must not end this wait, so it starts from 0.
                    gui.dataCount = 0;
                    while (gui.dataCount == 0 && maxWait > 0) {
                        GuiUtils.sleepMillis(100);
                        --maxWait;
                    }
                    // retry still true means the mode or reboot step gave up, so the change is
                    // reported failed even if data arrived.
                    if (retry || maxWait == 0) {
                        gui.dataCount = 0;
                        gui.timeout = 0;
                        dialog.appendLine("failed");
                        logger.severe("Set mode failed (collect data)");
                        String message = gui.getWindowTitle();
                        gui.showMessage(message, "Set mode failed (collect data)");
                    } else {
                        dialog.appendLine("done");
                        dialog.appendLine("Mode change was successfully completed");
                        logger.info("Mode change was successfully completed");
                    }
                }
            }
        } else {
            gui.dataCount = 0;
            gui.timeout = 0;
        }

        // The timer restarts on every path; the dialog stays up 2 s so its last line can be read,
        // then is disposed.
        gui.refreshTimer.start();
        GuiUtils.sleepMillis(2000);
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Resets into BCG mode and restarts acquisition: stops the timer and collector, closes any
     * recording file, closes an open link, forces bcgMode and the BCG card, then hands control to
     * a new AcquisitionHelper. Discovery runs first unless a static TCP address is configured. The
     * refresh timer is not restarted in this method.
     */
    public static void returnToBcgMode(BCGDemoGUI gui) {
        gui.refreshTimer.stop();
        if (gui.collector != null) {
            gui.collector.stopReading();
            gui.collector.interrupt();
            gui.collector = null;
            GuiUtils.sleepMillis(10);
        }
        if (gui.outputWriter != null) {
            try {
                gui.outputWriter.flush();
                gui.outputWriter.close();
            } catch (IOException err) {
                err.printStackTrace();
                logger.severe(err.getLocalizedMessage());
            }
            gui.outputWriter = null;
            // The store-data item is unchecked only when a file was actually open, so the menu
            // matches the closed file.
            gui.storeDataItem.setSelected(false);
        }
        // closePort(false) is only called when the device is already connected. It is used here for
        // its reset effect on an existing link.
        if (gui.device.isConnected()) {
            gui.device.closePort(false);
        }
        bcgMode = true;
        gui.bcgModeItem.setSelected(true);
        ((CardLayout) gui.cardPanel.getLayout()).show(gui.cardPanel, "BCG");
        // Any pending mode change is dropped along with the old link.
        gui.modeChangePending = false;
        gui.acquisitionHelper = new AcquisitionHelper(gui);
        if (!gui.useStaticTcpAddress) {
            gui.acquisitionHelper.discover();
        }
        gui.acquisitionHelper.launch();
    }

    /**
     * Static accessors that take the window as a parameter give listeners, tasks and helper
     * classes access to its private state; most are plain reads and writes of one field.
     */
    public static Logger getLogger() { return logger; }
    public static ResourceBundle getBundle(BCGDemoGUI gui) { return gui.bundle; }
    public static JFrame getFrame(BCGDemoGUI gui) { return gui.frame; }
    public static Properties getProperties(BCGDemoGUI gui) { return gui.properties; }
    public static BcgDevice getDevice(BCGDemoGUI gui) { return gui.device; }
    public static void setDevice(BCGDemoGUI gui, BcgDevice device) { gui.device = device; }
    public static void setSerialPort(BCGDemoGUI gui, String serialPort) { gui.serialPort = serialPort; }
    public static Timer getRefreshTimer(BCGDemoGUI gui) { return gui.refreshTimer; }
    public static JPanel getCardPanel(BCGDemoGUI gui) { return gui.cardPanel; }
    public static JRadioButtonMenuItem getBcgRadioButton(BCGDemoGUI gui) { return gui.bcgModeItem; }
    public static JRadioButtonMenuItem getRawItem(BCGDemoGUI gui) { return gui.rawModeItem; }
    public static JRadioButtonMenuItem getTwoChannelItem(BCGDemoGUI gui) { return gui.twoChannelModeItem; }
    public static JMenuItem getFullScreenItem(BCGDemoGUI gui) { return gui.fullScreenItem; }
    public static JCheckBoxMenuItem getStoreDataItem(BCGDemoGUI gui) { return gui.storeDataItem; }
    public static JRadioButtonMenuItem getDirectionOnButton(BCGDemoGUI gui) { return gui.normalDirectionItem; }
    public static JRadioButtonMenuItem getDirectionOffButton(BCGDemoGUI gui) { return gui.invertedDirectionItem; }
    public static boolean isDirectionOn(BCGDemoGUI gui) { return gui.normalDirection; }
    public static void setDirection(BCGDemoGUI gui, boolean normal) { gui.normalDirection = normal; }
    public static DualChartPanel getRawChart(BCGDemoGUI gui) { return gui.rawChart; }
    public static CollectorThread getCollector(BCGDemoGUI gui) { return gui.collector; }
    public static void setCollector(BCGDemoGUI gui, CollectorThread collector) { gui.collector = collector; }
    public static ProgressMonitor getProgressMonitor(BCGDemoGUI gui) { return gui.progressMonitor; }
    public static void setProgressMonitor(BCGDemoGUI gui, ProgressMonitor monitor) { gui.progressMonitor = monitor; }
    public static ParametersDialog getParametersDialog(BCGDemoGUI gui) { return gui.parametersDialog; }
    public static void setParametersDialog(BCGDemoGUI gui, ParametersDialog dialog) { gui.parametersDialog = dialog; }
    public static int getPendingCommands(BCGDemoGUI gui) { return gui.pendingCommands; }
    public static boolean isUsingTcp(BCGDemoGUI gui) { return gui.useTcp; }
    public static boolean isBinaryProtocol(BCGDemoGUI gui) { return gui.useBinaryProtocol; }
    public static boolean isVerbose(BCGDemoGUI gui) { return gui.showDebug; }
    /**
     * isBusy, setBusy, isBcgMode and setBcgMode act on the shared volatile statics, so they need
     * no window.
     */
    public static boolean isBusy() { return modeChanging; }
    public static void setBusy(boolean busy) { modeChanging = busy; }
    public static boolean isBcgMode() { return bcgMode; }
    public static void setBcgMode(boolean mode) { bcgMode = mode; }
    public static boolean isModeChangePending(BCGDemoGUI gui) { return gui.modeChangePending; }
    public static void setModeChangePending(BCGDemoGUI gui, boolean pending) { gui.modeChangePending = pending; }
    /**
     * Reports whether the BCG card is the one shown, since CardLayout makes only the shown card
     * visible.
     */
    public static boolean isBcgPanelShowing(BCGDemoGUI gui) { return gui.bcgPanel.isVisible(); }
    public static BufferedWriter getOutputWriter(BCGDemoGUI gui) { return gui.outputWriter; }
    public static void setOutputWriter(BCGDemoGUI gui, BufferedWriter writer) { gui.outputWriter = writer; }
    /**
     * Recording is on exactly when a writer is set, matching the null check in writeOutput.
     */
    public static boolean isLogging(BCGDemoGUI gui) { return gui.outputWriter != null; }
    public static String getFileBase(BCGDemoGUI gui) { return gui.logFilePrefix; }
    public static void setFileBase(BCGDemoGUI gui, String base) { gui.logFilePrefix = base; }
    public static String getFileExtension(BCGDemoGUI gui) { return gui.logFileSuffix; }
    public static void setFileExtension(BCGDemoGUI gui, String extension) { gui.logFileSuffix = extension; }
    public static void setFileIndex(BCGDemoGUI gui, int index) { gui.fileIndex = index; }
    public static int getCalibrationPhase(BCGDemoGUI gui) { return gui.calibrationPhase; }
    public static void setCalibrationPhase(BCGDemoGUI gui, int phase) { gui.calibrationPhase = phase; }
    public static boolean isCalibrationComplete(BCGDemoGUI gui) { return gui.calibrationDone; }
    public static void setCalibrationDone(BCGDemoGUI gui, boolean done) { gui.calibrationDone = done; }
    public static boolean isDiscoveryPending(BCGDemoGUI gui) { return gui.discoveryPending; }
    public static void setDiscoveryPending(BCGDemoGUI gui, boolean pending) { gui.discoveryPending = pending; }
    public static void setVersionQueryPending(BCGDemoGUI gui, boolean pending) { gui.versionQueryPending = pending; }
    public static void setSelectedMode(BCGDemoGUI gui, int mode) { gui.currentMode = mode; }
    public static int getSampleCounter(BCGDemoGUI gui) { return gui.dataCount; }
    public static void setSampleCounter(BCGDemoGUI gui, int count) { gui.dataCount = count; }
    public static void tick(BCGDemoGUI gui) { gui.tickCount++; }
    public static int getTickCount(BCGDemoGUI gui) { return gui.tickCount; }
    public static void setTickCount(BCGDemoGUI gui, int count) { gui.tickCount = count; }
    public static int getTimeoutTicks(BCGDemoGUI gui) { return gui.timeout; }
    public static boolean isCollecting(BCGDemoGUI gui) { return gui.collecting; }
    public static void setCollecting(BCGDemoGUI gui, boolean collecting) { gui.collecting = collecting; }
    public static StringBuilder getReceiveBuffer(BCGDemoGUI gui) { return gui.receiveBuffer; }
    public static void clearReceiveBuffer(BCGDemoGUI gui) { gui.receiveBuffer.setLength(0); }
    public static VitalsData getVitalsData(BCGDemoGUI gui) { return gui.vitalsData; }
    public static TrayNotifier getNotifier(BCGDemoGUI gui) { return gui.trayNotifier; }
    public static SsdpDiscoveryThread getSsdpThread(BCGDemoGUI gui) { return gui.discoveryThread; }
    public static void setSsdpThread(BCGDemoGUI gui, SsdpDiscoveryThread thread) { gui.discoveryThread = thread; }
    public static AcquisitionHelper getAcquisitionHelper(BCGDemoGUI gui) { return gui.acquisitionHelper; }
    public static void setAcquisitionHelper(BCGDemoGUI gui, AcquisitionHelper helper) { gui.acquisitionHelper = helper; }
    public static String getImagesPath() { return imagesDir; }
    public static Image getAppIcon() { return icon; }
    public static Color getBackgroundColor(BCGDemoGUI gui) { return gui.background; }

    /**
     * Connects the device; on success also reads or sets the measurement direction.
     */
    public static boolean connect(BCGDemoGUI gui) {
        // The direction step's error flag is ignored, so the result reflects only whether the link
        // opened; the direction is touched only after a successful connect.
        boolean connected = gui.connectDevice();
        if (connected) {
            gui.applyMeasurementDirection();
        }
        return connected;
    }
}
