/*
 * Checks JRealTrace's ring buffer: when setBufSize shrinks it below the write position it starts
 * over, and iteration runs from the newest value back.
 */
package sbgc.ui.chart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JRealTraceTest {

    @Test
    public void resizedTraceKeepsTheLatestValuesNewestFirst() {
        JRealTrace trace = new JRealTrace("ANGLE", true);
        for(int v = 0; v < 5; v++) trace.addData(v);
        // smaller than the write position: the ring starts again
        trace.setBufSize(3);
        for(int v = 1; v <= 4; v++) trace.addData(v);
        List<Integer> values = new ArrayList<Integer>();
        for(int v: trace) values.add(v);
        // Adding 1..4 into three slots overwrites the 1, which leaves 4, 3, 2, newest first.
        assertEquals(Arrays.asList(4, 3, 2), values);
    }
}
