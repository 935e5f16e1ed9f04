package callalin;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Each test runs against a freshly started board stand-in, connected through the main window. */
public abstract class ConnectedBoardTest {
    static CallaLinView view;

    @BeforeClass
    public static void startProgram() throws Exception {
        view = TestApp.start();
    }

    @Before
    public void connect() throws Exception {
        sbgc.object.BoardParams.setCurParams(new sbgc.object.BoardParams());
        TestApp.startBoard();
        TestApp.connect();
        TestApp.waitForParams();
    }

    @After
    public void stopBoard() throws Exception {
        TestApp.stopBoard();
    }
}
