package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper. A scenario class (named *Scenario, so surefire leaves it alone) runs in a child JVM
 * whose working directory holds etc/ and logs/ with the properties a test asks for; inside it,
 * the program is started by its own main and driven through its menus and dialogs.
 */
final class Harness {

    /**
     * This is resolved when the class loads, so in a child JVM it is that JVM's working directory,
     * not the module.
     */
    static final Path MODULE = Paths.get("").toAbsolutePath();

    /** Output and exit code of a child process. */
    static final class Run {
        final int exit;
        final String output;

        Run(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    /** A working directory with the shipped etc/ and logs/, the given properties changed. */
    static Path workDir(String... properties) throws IOException {
        Path dir = Files.createTempDirectory("bcg");
        Path etc = MODULE.resolve("etc");
        try (Stream<Path> files = Files.walk(etc)) {
            // Files.walk yields etc itself first and parents before children, so each directory
            // exists before files are copied into it.
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve("etc").resolve(etc.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
        Files.createDirectories(dir.resolve("logs"));
        // ISO-8859-1 is the encoding Properties.load uses for a stream, and it maps every byte to
        // one char, so the file round-trips unchanged. Appended lines override earlier keys when
        // loaded.
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(etc.resolve("demo.properties")),
                StandardCharsets.ISO_8859_1));
        for (String property : properties) {
            // The leading newline keeps an unterminated last line from merging with the first
            // added property.
            text.append('\n').append(property);
        }
        Files.write(dir.resolve("etc/demo.properties"), text.toString().getBytes(StandardCharsets.ISO_8859_1));
        return dir;
    }

    /** A java command line with the test class path. */
    static List<String> command(String... args) {
        // Under surefire the test class path is in its own property. Otherwise the JVM's class
        // path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(classPath);
        for (String arg : args) {
            command.add(arg);
        }
        return command;
    }

    /** Runs java with the test class path in dir; fails on a timeout. */
    static Run java(Path dir, int timeoutSeconds, String... args) throws Exception {
        Path log = Files.createTempFile("bcg", ".out");
        // Output goes to a file, not a pipe, so a child that writes a lot never blocks on a full
        // pipe and misses the timeout.
        Process process = new ProcessBuilder(command(args)).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            fail("Timed out: " + String.join(" ", args) + "\n" + new String(Files.readAllBytes(log)));
        }
        return new Run(process.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
    }

    /** Runs the scenario's tests with JUnit in a child JVM working in dir; fails if any fails. */
    static Run scenario(Path dir, Class<?> scenario, String... jvmArgs) throws Exception {
        List<String> args = new ArrayList<String>();
        for (String arg : jvmArgs) {
            args.add(arg);
        }
        args.add("org.junit.runner.JUnitCore");
        args.add(scenario.getName());
        Run run = java(dir, 240, args.toArray(new String[0]));
        // Exit 0 alone is not enough: JUnitCore's summary must also read "OK (", which it prints
        // only when every test passed.
        assertTrue(run.output, run.exit == 0 && run.output.contains("\nOK ("));
        return run;
    }

    // ---- inside the child JVM ----

    /** Starts the program by its main and waits for its window. */
    static BCGDemoGUI start(String... args) throws Exception {
        // main returns before the window is up, so the frame is polled for up to 20 s.
        BCGDemoGUI.main(args);
        return waitFor("main window", 20000, () -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof BCGDemoGUI && frame.isShowing()) {
                    return (BCGDemoGUI) frame;
                }
            }
            return null;
        });
    }

    /** Polls until the condition gives a non-null, non-false value. */
    static <T> T waitFor(String what, long timeoutMs, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * This runs the call on the event thread and rethrows its exception on the caller. It must not
     * be called from the event thread, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** The menu item with this text, anywhere in the menu bar. */
    static JMenuItem menuItem(BCGDemoGUI gui, String text) {
        JMenuItem item = find(gui.getJMenuBar(), JMenuItem.class, text);
        if (item == null) {
            throw new AssertionError("No menu item " + text);
        }
        return item;
    }

    /** Clicks a menu item or button later on the event thread, as a user's click would come. */
    static void click(AbstractButton button) {
        // invokeLater returns at once, so a click that opens a modal dialog does not hold the test
        // thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void clickMenu(BCGDemoGUI gui, String text) {
        click(menuItem(gui, text));
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        // A JMenu keeps its items in its popup, so getMenuComponents is needed to reach them.
        // getComponents would miss them.
        if (root instanceof JMenuBar || root instanceof javax.swing.JMenu) {
            Component[] children = root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents()
                    : root.getComponents();
            for (Component child : children) {
                T found = match(child, type, text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        for (Component child : root.getComponents()) {
            T found = match(child, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * With a text given, only a button whose text is exactly equal matches. Otherwise the search
     * descends depth first, and the first match wins.
     */
    private static <T extends Component> T match(Component child, Class<T> type, String text) {
        if (type.isInstance(child) && (text == null
                || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
            return type.cast(child);
        }
        return child instanceof Container ? find((Container) child, type, text) : null;
    }

    /** The showing dialog whose title or message contains text. */
    static JDialog dialog(String text, long timeoutMs) throws Exception {
        return waitFor("dialog " + text, timeoutMs, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JDialog dialog = (JDialog) window;
                    if (dialog.getTitle() != null && dialog.getTitle().contains(text)
                            || messageOf(dialog).contains(text)) {
                        return dialog;
                    }
                }
            }
            return null;
        });
    }

    static String messageOf(JDialog dialog) {
        JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, null);
        // With no option pane this is "", so callers can call contains on it without a null check.
        return pane == null ? "" : String.valueOf(pane.getMessage());
    }

    /** Waits for a message dialog containing text, closes it with its button and returns its message. */
    static String closeMessage(String text, long timeoutMs) throws Exception {
        JDialog dialog = dialog(text, timeoutMs);
        String message = messageOf(dialog);
        pressButton(dialog, null);
        // Waiting for the close keeps a later dialog lookup from finding this same dialog again.
        waitFor("closing " + text, 5000, () -> !dialog.isShowing());
        return message;
    }

    /** Presses the button with this text (the first button when null) in the dialog. */
    static void pressButton(JDialog dialog, String text) {
        AbstractButton button = find(dialog.getContentPane(), javax.swing.JButton.class, text);
        if (button == null) {
            throw new AssertionError("No button " + text + " in " + dialog.getTitle());
        }
        click(button);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    /** A socat pty pair playing a serial cable: dir/ttyA for the program, dir/ttyB for the node. */
    static Process cable(Path dir) throws Exception {
        // raw and echo=0 pass bytes unchanged and echo nothing back to the writer. The hook ends
        // socat together with the JVM.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyA"),
                "pty,raw,echo=0,link=" + dir.resolve("ttyB")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // socat creates the links after it starts, so their existence is polled.
        waitFor("pty pair", 10000, () -> Files.exists(dir.resolve("ttyA")) && Files.exists(dir.resolve("ttyB")));
        return socat;
    }

    /** Answers the port dialog shown at start with this path, typed into its field. */
    static void choosePort(String path) throws Exception {
        JDialog dialog = dialog("Connection", 20000);
        javax.swing.JComboBox<?> combo = find(dialog.getContentPane(), javax.swing.JComboBox.class, null);
        onEdt(() -> {
            ((javax.swing.JTextField) combo.getEditor().getEditorComponent()).setText(path);
            return null;
        });
        pressButton(dialog, "OK");
    }

    /**
     * Starts the node stand-in on the serial line by its main, as the README does, and the program
     * on the other end.
     */
    static BCGDemoGUI startSerial(String protocol) throws Exception {
        Path dir = Paths.get("").toAbsolutePath();
        cable(dir);
        File log = dir.resolve("node.out").toFile();
        Process node = new ProcessBuilder(command("node.SensorNodeStandIn", "--serial", dir.resolve("ttyB").toString(),
                "--protocol", protocol)).redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
        waitFor("node stand-in", 10000, () -> read(log).contains("running"));
        BCGDemoGUI gui = start();
        choosePort(dir.resolve("ttyA").toString());
        return gui;
    }

    /** Waits for a BCG record to reach the vitals after this call. */
    static void awaitRecord(BCGDemoGUI gui, long timeoutMs) throws Exception {
        // Setting -1 first keeps a record that has already arrived from satisfying the wait. Only
        // a record that comes in later sets a positive heart rate.
        BCGDemoGUI.getVitalsData(gui).heartRate = -1;
        waitFor("BCG record", timeoutMs, () -> BCGDemoGUI.getVitalsData(gui).heartRate > 0);
    }

    /** Number of points of the raw chart's trace with this name. */
    static int tracePoints(BCGDemoGUI gui, String name) {
        info.monitorenter.gui.chart.Chart2D chart = find(BCGDemoGUI.getRawChart(gui),
                info.monitorenter.gui.chart.Chart2D.class, null);
        for (info.monitorenter.gui.chart.ITrace2D trace : chart.getTraces()) {
            if (name.equals(trace.getName())) {
                return trace.getSize();
            }
        }
        // A missing trace counts as 0 points, not as an error.
        return 0;
    }

    /** Answers the file chooser with this file, or cancels it when null. */
    static void chooseFile(File file) throws Exception {
        JDialog dialog = dialog("Select the file", 10000);
        javax.swing.JFileChooser chooser = find(dialog.getContentPane(), javax.swing.JFileChooser.class, null);
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return null;
        });
    }

    /** A JSON object of the node's HTTP API, read with the program's own client. */
    static javax.json.JsonObject node(String path) {
        return HttpJsonClient.get("http://127.0.0.1:80" + path, "admin", "admin", 2000);
    }

    /** Texts of all labels below root. */
    static List<String> labels(Container root) {
        List<String> texts = new ArrayList<String>();
        for (Component child : root.getComponents()) {
            if (child instanceof javax.swing.JLabel) {
                texts.add(((javax.swing.JLabel) child).getText());
            } else if (child instanceof Container) {
                texts.addAll(labels((Container) child));
            }
        }
        return texts;
    }

    /** A node that answers from the given function ("GET /path" or "POST /path" with the body). */
    static com.sun.net.httpserver.HttpServer fakeNode(java.util.function.BiFunction<String, String, String> answer)
            throws IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer
                .create(new java.net.InetSocketAddress("127.0.0.1", 80), 8);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The key is the method and path only, without the query. The function must return a
            // non-null text for every request.
            byte[] reply = answer.apply(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), body)
                    .getBytes(StandardCharsets.UTF_8);
            // Every answer is sent as 200 with its exact length, so failures reach the program
            // only through the JSON it carries.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }
}
