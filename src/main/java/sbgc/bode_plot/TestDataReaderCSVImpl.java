/*
 * Reads semicolon-separated test data: an optional tagged header with four integers, then rows of
 * input and output samples, grouped into FFT-sized buffers; readHeader consumes the first line, so
 * it is called first.
 */
package sbgc.bode_plot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class TestDataReaderCSVImpl implements TestDataReader{
  BufferedReader reader;


  public TestDataReaderCSVImpl(Reader rdr) throws IOException {
    reader = new BufferedReader(rdr);
  }

  @Override
  public void readHeader(BodeResult bodeResult) throws Exception {
    String line = reader.readLine();
    // The tag must start the line, not just appear in it.
    if ((line==null) || (line.indexOf("%sbgc_test_data")!=0))
      throw new Exception("Header line is missed!");  // means that first row is data
    String arr[] = line.split(";");
    try {
      // Too few fields and number parse errors both end up as "Wrong header line".
      if (arr.length < 5) throw new Exception("Incomplete data.");
      // arr[0] = %sbgc_test_data
      bodeResult.system = Integer.parseInt(arr[1]);
      bodeResult.axis = Integer.parseInt(arr[2]);
      bodeResult.stimulus = Integer.parseInt(arr[3]);
      bodeResult.stimulus_gain = Integer.parseInt(arr[4]);
    } catch (Exception e){
      throw new Exception("Wrong header line: " + e.toString());
    }
  }

  @Override
  public float[] readNextRow() throws IOException {
    String line = reader.readLine();
    if (line==null) return null;
    String lineArr[] = line.split(";");
    assert (lineArr.length == 2);
    float[] res = new float[2];
    res[0] = Float.parseFloat(lineArr[0]);
    res[1] = Float.parseFloat(lineArr[1]);
    return(res);
  }

  @Override
  public BodeBuffer readBuffer(BodeBuffer lastBuf) throws IOException {
    float[] inBuf = new float [BodeConfig.FFT_SIZE];
    float[] outBuf = new float [BodeConfig.FFT_SIZE];

    // The first buffer starts empty; later ones reuse the last 1024 of 2048 samples from the
    // previous buffer.
    int overlapSize = (lastBuf == null) ? 0 : (int)(BodeConfig.FFT_SIZE * BodeConfig.OVERLAP_COEFF);
    int lastBufStart = BodeConfig.FFT_SIZE - overlapSize;
    if (overlapSize != 0) {
      System.arraycopy(lastBuf.getInBuffer(), lastBufStart, inBuf, 0, overlapSize);
      System.arraycopy(lastBuf.getOutBuffer(), lastBufStart, outBuf, 0, overlapSize);
    }

    for (int i = overlapSize; i<BodeConfig.FFT_SIZE; i++) {
      float[] rowArray = readNextRow();
      // A partial buffer at the end of the data is dropped, and null tells the caller to stop.
      if (rowArray == null)
        return null;
      assert (rowArray.length == 2);
      inBuf[i] = rowArray[0];
      outBuf[i] = rowArray[1];
    }

    return new BodeBuffer(inBuf, outBuf);
  }

}
