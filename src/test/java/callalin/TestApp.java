package callalin;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

/**
 * Starts the program once per test run, as its main method does, so the tests go through the
 * real main window; starts the board stand-in (stubs/board) behind a socat pseudo-terminal pair.
 */
public class TestApp {
    public static final String PORT = new File(System.getProperty("basedir", ".."), "target/ttyGIMBAL").getAbsolutePath();
    private static Process socat, board;

    public static synchronized CallaLinView start() throws Exception {
        if(CallaLinApp.mainView == null) {
            System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
            CallaLinApp.main(new String[0]);
            waitFor(() -> CallaLinApp.mainView != null && CallaLinApp.mainView.getFrame().isShowing(), 30000);
        }
        return CallaLinApp.mainView;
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
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + PORT + "_BOARD").inheritIO().start();
        waitFor(() -> new File(PORT + "_BOARD").exists(), 5000);
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", cp + File.pathSeparator + classes.getPath(),
                "BoardStandIn", PORT + "_BOARD"));
        cmd.addAll(Arrays.asList(options));
        board = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread.sleep(1500);
    }

    public static void stopBoard() throws Exception {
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
        final String[] text = new String[1];
        waitFor(() -> {
            for(Window w: Window.getWindows())
                if(w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog)w);
                    if(pane != null) {
                        text[0] = String.valueOf(pane.getMessage());
                        javax.swing.SwingUtilities.invokeLater(() -> w.dispose());
                        return true;
                    }
                }
            return false;
        }, timeoutMs);
        return text[0];
    }

    private static JOptionPane find(java.awt.Container c) {
        for(java.awt.Component child: c.getComponents()) {
            if(child instanceof JOptionPane) return (JOptionPane)child;
            if(child instanceof java.awt.Container) {
                JOptionPane p = find((java.awt.Container)child);
                if(p != null) return p;
            }
        }
        return null;
    }
}
