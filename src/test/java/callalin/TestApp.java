package callalin;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

/**
 * Starts the program once per test run, as its main method does, so the tests go through the
 * real main window; starts the board stand-in (stubs/board) behind a socat pseudo-terminal pair.
 */
public class TestApp {
    public static final String PORT = new File(System.getProperty("basedir", ".."), "target/ttyGimbalTest").getAbsolutePath();
    private static Process socat, board;

    /** A folder for the files the tests write. */
    public static File filesDir() {
        File dir = new File(System.getProperty("basedir", ".."), "target/test-files");
        dir.mkdirs();
        return dir;
    }

    public static synchronized CallaLinView start() throws Exception {
        if(CallaLinApp.mainView == null) {
            System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
            // started in debug mode, so the serial traffic is shown in the debug console
            CallaLinApp.main(new String[] {"debug"});
            waitFor(() -> CallaLinApp.mainView != null && CallaLinApp.mainView.getFrame().isShowing(), 30000);
        }
        return CallaLinApp.mainView;
    }

    /** Connects to the stand-in as the Connect button does and waits for the board info. */
    public static void connect() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> CallaLinApp.mainView.connect(PORT, true));
        waitFor(() -> CallaLinApp.mainView.isConnected(), 15000);
        // the connection goes on to start the params read, which a test's end waits for
        sbgc.service.ConnectThread.getThread().join(15000);
    }

    /** Waits until the params read after connecting are in. */
    public static void waitForParams() throws Exception {
        Thread.sleep(300);
        waitFor(() -> !sbgc.service.SerialCommandProcessor.isReadParamsThreadActive(), 15000);
    }

    /** Starts the board stand-in with the given options; a running one is stopped first. */
    public static void startBoard(String... options) throws Exception {
        stopBoard();
        File base = new File(System.getProperty("basedir", ".."));
        File classes = new File(base, "target/board");
        classes.mkdirs();
        String cp = System.getProperty("java.class.path");
        if(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp, "-d", classes.getPath(),
                new File(base, "stubs/board/BoardStandIn.java").getPath()) != 0)
            throw new Exception("The board stand-in does not compile");
        new File(PORT).delete();
        File log = new File(base, "target/board.log");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + PORT + "_BOARD")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        waitFor(() -> new File(PORT + "_BOARD").exists(), 5000);
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", cp + File.pathSeparator + classes.getPath(),
                "BoardStandIn", PORT + "_BOARD"));
        cmd.addAll(Arrays.asList(options));
        board = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Thread.sleep(1500);
    }

    public static void stopBoard() throws Exception {
        // nothing a test started may run on into the next test
        waitFor(() -> !sbgc.service.SerialCommandProcessor.isReadParamsThreadActive()
                && !sbgc.service.SerialCommandProcessor.isWriteParamsThreadActive(), 15000);
        for(Window w: Window.getWindows())
            if(w instanceof JDialog && w.isShowing()) {
                List<JOptionPane> panes = new ArrayList<JOptionPane>();
                find((JDialog)w, JOptionPane.class, panes);
                System.err.println("Left open: " + (panes.isEmpty() ? w.getName() : panes.get(0).getMessage()));
                javax.swing.SwingUtilities.invokeAndWait(() -> w.dispose());
            }
        if(CallaLinApp.mainView != null && (CallaLinApp.mainView.isConnected() || CallaLinApp.mainView.isSerialCommunicationActive()))
            javax.swing.SwingUtilities.invokeAndWait(() -> CallaLinApp.mainView.disconnect());
        for(Process p: new Process[] {board, socat})
            if(p != null) {
                p.destroy();
                p.waitFor();
            }
        board = socat = null;
    }

    /** Writes a line to the stand-in's standard input (its plain commands). */
    public static void boardConsole(String line) throws Exception {
        board.getOutputStream().write((line + "\n").getBytes());
        board.getOutputStream().flush();
    }

    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while(!condition.call()) {
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Waits for a message dialog, closes it and returns its text. */
    public static String takeMessageDialog(long timeoutMs) throws Exception {
        return answerDialog(JOptionPane.OK_OPTION, timeoutMs);
    }

    /** Waits for an option pane dialog, answers it and returns its text. */
    public static String answerDialog(final int answer, long timeoutMs) throws Exception {
        final JOptionPane pane = waitForComponent(JOptionPane.class, timeoutMs);
        javax.swing.SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
        return String.valueOf(pane.getMessage());
    }

    /** Waits for the file dialog and chooses the file in it. */
    public static void chooseFile(final File file) throws Exception {
        final JFileChooser chooser = waitForComponent(JFileChooser.class, 10000);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static <T> T waitForComponent(final Class<T> type, long timeoutMs) throws Exception {
        final List<T> found = new ArrayList<T>();
        waitFor(() -> {
            for(Window w: Window.getWindows())
                if(w instanceof JDialog && w.isShowing() && find((JDialog)w, type, found))
                    return true;
            return false;
        }, timeoutMs);
        return found.get(0);
    }

    static <T> boolean find(java.awt.Container c, Class<T> type, List<T> found) {
        for(java.awt.Component child: c.getComponents()) {
            if(type.isInstance(child)) {
                found.add(type.cast(child));
                return true;
            }
            if(child instanceof java.awt.Container && find((java.awt.Container)child, type, found)) return true;
        }
        return false;
    }

    /** Writes the current params as the Write button does and waits for the end. */
    public static void writeAndWait() throws Exception {
        action("writeParams");
        Thread.sleep(300);
        waitFor(() -> !sbgc.service.SerialCommandProcessor.isWriteParamsThreadActive(), 15000);
    }

    /** The main window's components of a type, in layout order. */
    public static <T> List<T> components(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(CallaLinApp.mainView.getFrame().getContentPane(), type, found);
        return found;
    }

    static <T> void collect(java.awt.Container c, Class<T> type, List<T> found) {
        for(java.awt.Component child: c.getComponents()) {
            if(type.isInstance(child)) found.add(type.cast(child));
            if(child instanceof java.awt.Container) collect((java.awt.Container)child, type, found);
        }
    }

    /** The text of the main window's first label whose text (without html) starts so, or null. */
    public static String labelText(String prefix) {
        for(javax.swing.JLabel l: components(javax.swing.JLabel.class)) {
            String text = l.getText() == null ? "" : l.getText().replaceAll("<[^>]*>", "");
            if(text.startsWith(prefix)) return text;
        }
        return null;
    }

    /** Clicks a named button of a showing dialog, waiting until the dialog shows and enables it. */
    public static void clickInDialog(final String name, long timeoutMs) throws Exception {
        final List<javax.swing.AbstractButton> found = new ArrayList<javax.swing.AbstractButton>();
        waitFor(() -> {
            found.clear();
            for(Window w: Window.getWindows())
                if(w instanceof JDialog && w.isShowing())
                    collect((JDialog)w, javax.swing.AbstractButton.class, found);
            found.removeIf(b -> !name.equals(b.getName()) || !b.isEnabled());
            return !found.isEmpty();
        }, timeoutMs);
        javax.swing.SwingUtilities.invokeAndWait(() -> found.get(0).doClick());
    }

    /** Runs one of the main window's actions, as its button or menu item does. */
    public static void action(String name) throws Exception {
        javax.swing.SwingUtilities.invokeLater(() -> CallaLinApp.mainView.getContext().getActionMap(CallaLinApp.mainView).get(name)
                .actionPerformed(new java.awt.event.ActionEvent(CallaLinApp.mainView.getFrame(), 0, name)));
    }
}
