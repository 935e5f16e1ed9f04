/*
 * Starts the single-frame Swing application: main reads the debug switch, loads the settings and
 * applies their locale, creates the logs directory and launches the framework, whose startup
 * callback builds the main view and shows it. The static mainView and debugMode fields give other
 * code the frame and the switch.
 */
package callalin;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

/**
 * The main class of the application. Started with the argument "debug", serial traffic is shown
 * in the debug console.
 */
public class CallaLinApp extends SingleFrameApplication {

    /** Full version of this GUI: 2605 is "2.60 b5". */
    public static final VersionImpl version = new VersionImpl(2605);
    public static CallaLinView mainView = null;
    public static boolean debugMode = false;

    @Override
    protected void startup() {
        mainView = new CallaLinView(this);
        show(mainView);
    }

    public static CallaLinApp getApplication() {
        return Application.getInstance(CallaLinApp.class);
    }

    public static ResourceMap getResourceMap() {
        return getResourceMap(CallaLinApp.class);
    }

    public static ResourceMap getResourceMap(Class<?> c) {
        return getApplication().getContext().getResourceMap(c);
    }

    public static void main(String[] args) {
        // Any argument equal to debug, in any position, turns the mode on.
        debugMode = Arrays.asList(args).contains("debug");
        // Settings must be loaded before the locale is read from them, and both happen before
        // launch creates any window.
        Settings.load();
        Locale.setDefault(Settings.getLocale());
        new File("logs").mkdirs();
        launch(CallaLinApp.class, args);
    }
}
