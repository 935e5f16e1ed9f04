package callalin;

/**
 * Starts the program once per test run, as its main method does, so the tests go through the
 * real main window.
 */
public class TestApp {
    public static synchronized CallaLinView start() throws Exception {
        if(CallaLinApp.mainView == null) {
            CallaLinApp.main(new String[0]);
            for(int i = 0; i < 300 && (CallaLinApp.mainView == null || !CallaLinApp.mainView.getFrame().isShowing()); i++)
                Thread.sleep(100);
        }
        return CallaLinApp.mainView;
    }
}
