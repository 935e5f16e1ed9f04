/*
 * Checks the serial framing. SerialCommand.getBytes wraps a payload as '>', id, length, header
 * checksum, payload and data checksum. SerialCommandProcessor.SerialReader reads such frames from
 * a stream and passes complete ones to the static command listener. feed installs a collecting
 * listener around one serialEvent and removes it afterwards, so each call sees only its own
 * frames. The asserts show that a corrupted frame is dropped and sets ErrorInfo error 32, and the
 * next good frame clears it.
 */
package sbgc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import callalin.TestApp;

import sbgc.object.ErrorInfo;

public class SerialFramingTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @Test
    public void getBytesFramesIdLengthAndBothChecksums() throws Exception {
        // The expected bytes below show that CMD_READ_PARAMS_3 is id 21.
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_READ_PARAMS_3);
        cmd.writeByte(2);
        cmd.writeWord(0x1234);
        byte[] bytes = cmd.getBytes();
        // '>', id 21, len 3, (21+3)%256, payload, (2+0x34+0x12)%256
        assertArrayEquals(new byte[] {'>', 21, 3, 24, 2, 0x34, 0x12, 0x48}, bytes);
    }

    @Test
    public void checksumWrapsAt256() {
        byte[] data = {(byte)0xF0, 0x20};
        // 0xF0 + 0x20 = 0x110, and keeping the low byte gives 0x10.
        assertEquals(0x10, new Checksum(data, 2).get());
    }

    private static List<SerialCommand> feed(byte[] stream) {
        final List<SerialCommand> received = new ArrayList<SerialCommand>();
        SerialCommandProcessor.setCommandListener(cmd -> received.add(cmd));
        // serialEvent is passed null and reads the whole in-memory stream on this thread, so all
        // commands are in the list before the listener is reset.
        new SerialCommandProcessor.SerialReader(new ByteArrayInputStream(stream)).serialEvent(null);
        SerialCommandProcessor.setCommandListener(null);
        return received;
    }

    @Test
    public void readerDeliversGoodFrameAndRejectsCorruptedOnes() throws Exception {
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_CONFIRM);
        cmd.writeByte(SerialCommand.CMD_MOTORS_ON);
        byte[] good = cmd.getBytes();

        List<SerialCommand> received = feed(good);
        assertEquals(1, received.size());
        assertEquals(SerialCommand.CMD_CONFIRM, received.get(0).id);
        assertEquals(SerialCommand.CMD_MOTORS_ON, received.get(0).readByte());
        assertFalse(ErrorInfo.checkError(32));

        byte[] badHeader = good.clone();
        // Byte 3 is the header checksum, so it no longer matches id plus length and the frame must
        // be dropped.
        badHeader[3]++;
        assertTrue(feed(badHeader).isEmpty());
        assertTrue(ErrorInfo.checkError(32));

        // a good frame clears the error again
        feed(good);
        assertFalse(ErrorInfo.checkError(32));

        byte[] badData = good.clone();
        // The last byte is the data checksum, so the header passes and only the payload check
        // fails.
        badData[badData.length - 1]++;
        assertTrue(feed(badData).isEmpty());
        assertTrue(ErrorInfo.checkError(32));
        // Ends on a good frame so error 32 is cleared for the tests that follow.
        feed(good);
    }

    @Test
    public void readerResynchronisesAfterGarbage() throws Exception {
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BOARD_INFO);
        byte[] frame = cmd.getBytes();
        // Three garbage bytes go before the frame; the reader has to skip them up to the '>' and
        // still deliver exactly one command.
        byte[] stream = new byte[frame.length + 3];
        stream[0] = 1;
        stream[1] = 2;
        stream[2] = 3;
        System.arraycopy(frame, 0, stream, 3, frame.length);
        List<SerialCommand> received = feed(stream);
        assertEquals(1, received.size());
        assertEquals(SerialCommand.CMD_BOARD_INFO, received.get(0).id);
    }
}
