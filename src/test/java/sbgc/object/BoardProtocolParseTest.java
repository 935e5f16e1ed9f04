/*
 * Checks that BoardInfo and RealtimeData decode the board's binary answers. Each test builds a
 * SerialCommand payload field by field and then asserts on the decoded values, or expects an
 * IOException when the payload length fits no layout. BoardInfo keeps what it parses in static
 * state. The extended info (id 20) therefore fills in the board info that was parsed before it.
 * The realtime tests parse a known board info first so they don't depend on which test ran
 * earlier. parseBoardInfo is also used by the parameter-writer test to act as an older board.
 */
package sbgc.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import callalin.TestApp;

import sbgc.service.SerialCommand;

public class BoardProtocolParseTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    /**
     * Writes the board info payload: version byte, firmware word, a zero byte, feature word,
     * connection flags and 11 padding bytes, which is 1+2+1+2+1+11 = 18 bytes. The wrong-length
     * test below shows that parse rejects a 10-byte payload.
     */
    public static BoardInfo parseBoardInfo(int boardVer, int frwVer, int features) throws IOException {
        SerialCommand cmd = new SerialCommand(86);
        cmd.writeByte(boardVer);
        cmd.writeWord(frwVer);
        cmd.writeByte(0);
        cmd.writeWord(features);
        cmd.writeByte(BoardInfo.CONNECTION_FLAG_USB);
        cmd.writeEmptyArr(11);
        return BoardInfo.parse(cmd);
    }

    @Test
    public void boardInfoAndExtendedInfo() throws Exception {
        // Firmware 2605 with the scripting feature; the asserts show that this parse also yields 5
        // profiles and adjustable variables.
        BoardInfo info = parseBoardInfo(30, 2605, BoardInfo.BOARD_FEATURE_SCRIPTING);
        assertEquals(30, info.boardVer);
        assertEquals(2605, info.frwVer);
        assertEquals(5, BoardInfo.getNumProfiles());
        assertTrue(BoardInfo.hasScripting());
        assertTrue(BoardInfo.hasAdjVars());

        // Id 20 is the extended info, which the same BoardInfo.parse accepts. Its payload is 9 id
        // bytes, 12 padding, a dword, 5 words and 34 padding, so 69 bytes in all.
        SerialCommand ext = new SerialCommand(20);
        // The id bytes 0xA0..0xA8 come back from getDeviceId as upper-case hex, two digits per
        // byte, in order.
        for(int i = 0; i < 9; i++) ext.writeByte(0xA0 + i);
        ext.writeEmptyArr(12);
        ext.writeDWord(4096);
        ext.writeWordArr(new int[] {1024, 512, 512, 256, 256});
        ext.writeEmptyArr(34);
        BoardInfo.parse(ext);
        assertEquals("A0A1A2A3A4A5A6A7A8", BoardInfo.getBoardInfo().getDeviceId());
        assertEquals(4096, BoardInfo.getBoardInfo().eeprom_size);
        assertEquals(1024, BoardInfo.getBoardInfo().scriptSize[0]);
    }

    @Test(expected = IOException.class)
    public void boardInfoWithWrongLengthIsRejected() throws Exception {
        SerialCommand cmd = new SerialCommand(86);
        cmd.writeEmptyArr(10);
        BoardInfo.parse(cmd);
    }

    /**
     * Builds a realtime payload. Ids 23 and up add a three-word block after the angles and one
     * extra status byte. Ids 25 and up also add a tail with frame angles, balance errors, current
     * and 40 padding bytes. Any lower id gets the shortest layout.
     */
    static SerialCommand realtime(int id) throws IOException {
        SerialCommand cmd = new SerialCommand(id);
        for(int i = 0; i < 3; i++) {
            // Acc values are 100, 200 and 300, so acc[2] is 300; gyro values are 0, -1 and -2.
            cmd.writeWord(100 * (i + 1)); // acc
            cmd.writeWord(-i);            // gyro
        }
        cmd.writeWord(0); cmd.writeWord(0); cmd.writeEmptyArr(4);
        cmd.writeWordArr(new int[] {-8500, 1500, 0, 0, 0, 0});
        // Since 4096 units read as 90 degrees, one unit is 90/4096, about 0.022 degree.
        cmd.writeWordArr(new int[] {4096, -2048, 0});  // angles, 90 and -45 degrees
        if(id >= 23) cmd.writeWordArr(new int[] {0, 0, 0});
        cmd.writeWordArr(new int[] {0, 0, 0});
        cmd.writeWord(800);
        cmd.writeWord(0);
        // This error byte is what makes ErrorInfo.checkError(ERR_CALIB_ACC) true after the parse.
        cmd.writeByte(ErrorInfo.ERR_CALIB_ACC);
        cmd.writeWord(1260);
        // The bytes 1, 2 (ids 23 and up only) and 3 come in turn; the asserts read the 2 as curIMU
        // and the 3 as curProfile.
        cmd.writeByte(1);
        if(id >= 23) cmd.writeByte(2);
        cmd.writeByte(3);
        cmd.writeByteArr(new int[] {50, 60, 70});
        if(id >= 25) {
            // The first frame angle is 1024 units, which is 1024 × 90/4096 = 22.5 degrees, as the
            // id 25 assert expects.
            cmd.writeWordArr(new int[] {1024, 0, 0});
            cmd.writeByte(0);
            cmd.writeWordArr(new int[] {1, 2, 3});
            cmd.writeWord(1500);
            cmd.writeWordArr(new int[] {0, 0, 0});
            cmd.writeEmptyArr(40);
        }
        return cmd;
    }

    @Test
    public void realtimeDataLayouts23And25() throws Exception {
        // Sets the static board info to version 30 so this test does not rest on state left by
        // another test.
        parseBoardInfo(30, 2605, 0);
        RealtimeData.parse(realtime(23));
        RealtimeData d = RealtimeData.getRealtimeData();
        assertEquals(90f, d.angle[0], 0.01f);
        assertEquals(-45f, d.angle[1], 0.01f);
        assertEquals(300, d.acc[2]);
        assertEquals(-8500, d.rcData[0]);
        assertEquals(2, d.curIMU);
        assertEquals(3, d.curProfile);
        assertEquals(70, d.power[2]);
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC));

        RealtimeData.parse(realtime(25));
        d = RealtimeData.getRealtimeData();
        assertEquals(22.5f, d.frameAngle[0], 0.01f);
        assertEquals(1500, d.current);
        assertEquals(3, d.balanceError[2]);
    }

    @Test(expected = IOException.class)
    public void realtimeDataOfOtherLayoutIsRejected() throws Exception {
        parseBoardInfo(30, 2605, 0);
        SerialCommand cmd = realtime(23);
        // One byte past the id 23 layout makes the length match no layout, so parse must throw.
        cmd.writeByte(0);
        RealtimeData.parse(cmd);
    }
}
