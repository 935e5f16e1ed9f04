/*
 * Reads single bytes, 16-bit values and floats in little-endian order from the wrapped stream; a
 * multi-byte read that returns fewer bytes than asked raises EOFException.
 */
package sbgc.service;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian reader over an InputStream.
 */
public class DataInputStreamLE {

    private InputStream inputStream = null;

    public DataInputStreamLE(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public int readByte() throws IOException {
        // Returns 0 to 255, or -1 at end of stream, without throwing.
        return inputStream.read();
    }

    public float readFloat() throws IOException {
        byte[] buf = new byte[4];
        if (inputStream.read(buf) < buf.length) throw new EOFException();
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public int readShort() throws IOException {
        byte[] buf = new byte[2];
        if (inputStream.read(buf) < buf.length) throw new EOFException();
        // The high byte keeps its sign, so bytes FF FF give -1 here but 65535 from
        // readShortUnsigned.
        return (buf[0] & 0xff) | (buf[1] << 8);
    }

    public int readShortUnsigned() throws IOException {
        byte[] buf = new byte[2];
        if (inputStream.read(buf) < buf.length) throw new EOFException();
        return (buf[0] & 0xff) | ((buf[1] & 0xff) << 8);
    }
}
