/*
 * Round-trips BoardParams through its own write commands. The bytes of each write command are
 * copied into a command carrying the read id, parsed into a fresh instance and compared with the
 * source. The board info parsed first through BoardProtocolParseTest.parseBoardInfo changes the
 * command ids and layout, so each test sets it before formatting. The program is started once for
 * the class with TestApp.start.
 */
package sbgc.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import callalin.TestApp;

import sbgc.service.SerialCommand;

public class BoardParamsLayoutTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    /** Turns a write command into the read answer the board gives for it. */
    static SerialCommand asReply(SerialCommand write, int readId) {
        // Length is reset to 0 so the write appends exactly the write command's payload, making
        // the reply hold the same bytes under the read id.
        SerialCommand r = new SerialCommand(readId);
        r.len = 0;
        try { r.write(write.data, 0, write.len); } catch (Exception e) { throw new RuntimeException(e); }
        return r;
    }

    @Test
    public void longAndExtendedLayoutsRoundTrip() throws Exception {
        BoardProtocolParseTest.parseBoardInfo(30, 2605, 0);
        BoardParams p = new BoardParams();
        BoardProfile prof = p.profiles[2];
        prof.P = new int[] {10, 20, 30};
        prof.invert[1] = true;
        prof.rcMap[5] = 0x41;
        prof.servoOut[3] = 7;
        prof.servoRate = 50;
        prof.notchFreq1 = new int[] {100, 200, 300};
        prof.lpfEnabled[2] = true;
        p.axisTop = -2;
        p.frameAxisRight = 3;
        p.menuCmd[5] = 33;
        p.encoder_types = new int[] {1, 2, 13};
        p.encoder_offset = new int[] {-100, 0, 32000};
        p.curProfile = 2;

        // false gives the main command with id 22, true the extended one with id 34; their replies
        // use ids 21 and 33.
        SerialCommand main = p.formatWriteCommand(2, false);
        SerialCommand ext = p.formatWriteCommand(2, true);
        assertEquals(22, main.id);
        assertEquals(34, ext.id);

        BoardParams q = new BoardParams();
        // Each reply is rewound, and its first byte is read off and passed to parse with the rest.
        for(SerialCommand c: new SerialCommand[] {asReply(main, 21), asReply(ext, 33)}) {
            c.startReading();
            q.parse(c, c.readByte());
        }
        assertTrue(p.compare(q, 2));
        // board-wide fields that the write sends count in the comparison
        q.general_flags1 ^= 1;
        assertFalse(p.compare(q, 2));
        q.general_flags1 ^= 1;
        q.encoder_gear_ratio[1]++;
        assertFalse(p.compare(q, 2));
        assertArrayEquals(new int[] {100, 200, 300}, q.profiles[2].notchFreq1);
        assertEquals(50, q.profiles[2].servoRate);
        assertEquals(2, q.curProfile);
    }

    @Test
    public void shortLayoutOfOldBoardsSkipsFrameImuAndTail() throws Exception {
        // With this board info, requesting the extended layout still gives a single command, id
        // 87, answered under id 82.
        BoardProtocolParseTest.parseBoardInfo(22, 2605, 0);
        BoardParams p = new BoardParams();
        p.profiles[0].D = new int[] {1, 2, 3};
        p.frameAxisTop = 1;
        SerialCommand cmd = p.formatWriteCommand(0, true);
        assertEquals(87, cmd.id);
        BoardParams q = new BoardParams();
        SerialCommand reply = asReply(cmd, 82);
        q.parse(reply, reply.readByte());
        assertArrayEquals(new int[] {1, 2, 3}, q.profiles[0].D);
        // frameAxisTop is not carried in this short layout, so the parsed copy keeps 0.
        assertEquals(0, q.frameAxisTop);
    }

    @Test
    public void adjVarsConfigIs128BytesAndRoundTrips() throws Exception {
        BoardParams p = new BoardParams();
        p.adj_vars_trigger[9].srcCh = 5;
        p.adj_vars_trigger[9].action[4] = 11;
        p.adj_vars_analog[14].varId = 36;
        p.adj_vars_analog[14].max = 200;
        SerialCommand cmd = p.formatAdjVarsWriteCmd();
        // The whole adjustable-variables config is exactly 128 bytes.
        assertEquals(128, cmd.len);
        BoardParams q = new BoardParams();
        q.parseAdjVarsReadCmd(asReply(cmd, 43));
        assertTrue(q.compare(p, 0));
        // A clone compares equal to its source.
        assertTrue(p.clone().compare(p, 0));
    }
}
