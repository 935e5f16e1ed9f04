/*
 * Writes bytes, 16-bit values and floats in little-endian order to the wrapped stream, as used for
 * the binary form of ScriptProgram.
 */
package sbgc.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian writer over an OutputStream.
 */
public class DataOutputStreamLE {

    private OutputStream outputStream = null;

    public DataOutputStreamLE(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void writeByte(int val) throws IOException {
        outputStream.write(val);
    }

    public void writeFloat(float val) throws IOException {
        byte[] buf = new byte[4];
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).putFloat(val);
        outputStream.write(buf);
    }

    public void writeShort(int val) throws IOException {
        // Only the low 16 bits are kept: 0x1234 is written as 34 12 and -1 as FF FF.
        byte[] buf = new byte[]{(byte) (val & 0xff), (byte) ((val >> 8) & 0xff)};
        outputStream.write(buf);
    }
}
