package sbgc.bode_plot;

import java.io.IOException;

public interface TestDataReader {
    /** Reads the test description into the result; throws when the header is missing. */
    void readHeader(BodeResult bodeResult) throws Exception;

    /** @return {input, output} or null at the end of data */
    float[] readNextRow() throws IOException;

    /** @return the next overlapped buffer after lastBuf (null for the first), or null at the end */
    BodeBuffer readBuffer(BodeBuffer lastBuf) throws IOException;
}
