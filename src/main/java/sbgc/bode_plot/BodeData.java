/*
 * Pairs a fixed name with the TestDataReader that supplies its samples, and holds a BodeResult
 * that stays null until setBodeResult stores one.
 */
package sbgc.bode_plot;

/**
 * A named test data source and the result calculated from it.
 */
public class BodeData {
    private final String name;
    private final TestDataReader dataReader;
    /**
     * The only mutable field, so callers must check for null before the result is set.
     */
    private BodeResult bodeResult;

    public BodeData(String name, TestDataReader dataReader) {
        this.name = name;
        this.dataReader = dataReader;
    }

    public String getName() {
        return name;
    }

    public TestDataReader getDataReader() {
        return dataReader;
    }

    public BodeResult getBodeResult() {
        return bodeResult;
    }

    public void setBodeResult(BodeResult bodeResult) {
        this.bodeResult = bodeResult;
    }
}
