package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;

/**
 * Ring buffer of real time values shown as a trace on a chart
 * 
 */
public class JRealTrace implements Iterable<Integer> {
        // static
	private static int colorCnt = 0;
	
	// instance
        private String name;
	private Color	color = null;
        private Stroke stroke = null;
        private int[] data;
        protected int curPos = 0;
	private boolean enabled = true;
        public int id = 0;
        
        // static
	public static final int DEFAULT_BUF_SIZE = 1000;

	/**
	 * Palette cycled by getNextColor; with 16 entries, the seventeenth trace reuses the first
	 * color.
	 */
	public static final Color[] DEFAULT_COLORS = new Color[] { new Color(  0,  25, 229 ), new Color( 117,  0, 229 ), 
		                                                   new Color( 226,   0, 229 ), new Color( 229,   0,  43 ), 
		                                                   new Color( 230, 145,   0 ), new Color( 167, 179,   0 ), 
		                                                   new Color(   0, 179,  13 ), new Color(   6, 155, 244 ), 
		                                                   new Color(   0, 179, 177 ), new Color(   0, 120, 179 ), 
		                                                   new Color(  83, 109, 151 ), new Color( 147,  62, 141 ), 
		                                                   Color.BLACK,  Color.RED, Color.BLUE, Color.MAGENTA };
        
        public static final Stroke DEFAULT_STROKE = new BasicStroke(1f);

    
	/**
	 * @param fEnabled - we will show trace on chart
	 */
	public JRealTrace( String name, boolean fEnabled ) {
                this.name = name;
		enabled = fEnabled;
                data = new int[ DEFAULT_BUF_SIZE ];
		color = getNextColor();
                stroke = DEFAULT_STROKE;
	}

        /**
         * The counter is static and shared by all traces, so each new trace takes the next entry
         * no matter which chart it belongs to.
         */
        public static Color getNextColor() {
		return DEFAULT_COLORS[ colorCnt++ % DEFAULT_COLORS.length ];
	}
        
        public synchronized void setBufSize(int size) {
                // Replaces the buffer with a zero-filled one of the new size, so all stored values
                // are discarded and writing starts again at the first slot.
                data = new int[ size ];
                curPos = 0;
        }
    
	/**
	 * Add new value to the trace
	 * @param x value
	 */        
        public synchronized void addData( int x ) {
            // Once the buffer is full, this overwrites the oldest value. curPos then points at the
            // next slot to write and wraps to 0 after the last index.
            data[ curPos++ ] = x;
            curPos %= data.length;
        }
        
	/**
	 * Get last value at specified <b>offset</b>
         * 
	 * @return last value
	 */        
        public synchronized int getLastData( int offset ) {
            // Offset 0 is the newest value. Adding data.length keeps the index non-negative: with
            // length 1000, curPos 0 and offset 0 this gives (0+999)%1000 = 999. Offsets from 0 to
            // data.length-1 always map to a valid slot.
            return data[ (curPos + data.length - 1 - offset) % data.length ];
        }
        
        /**
         * Get name of this trace
         * 
         * @return trace's name
         */
        public String getName() {
                return name;
        }

        /**
         * Set name of trace
         * 
         * @param name
         */
        public void setName(String name) {
                this.name = name;
        }

        public Color getColor() {
                return color;
        }

        public void setColor(Color color) {
                this.color = color;
        }

        public Stroke getStroke() {
                return stroke;
        }

        public void setStroke(Stroke stroke) {
                this.stroke = stroke;
        }

        /**
         * Is trace enabled in chart
         * 
         * @return flag indicating if trace is enabled
         */
        public boolean isEnabled() {
                return enabled;
        }

        /**
         * Enable or disable trace in chart
         * 
         * @param enabled (<code>true</code> - enabled or <code>false</code> - disabled)
         */
        public void setEnabled(boolean enabled) {
                this.enabled = enabled;
        }
        
        @Override
        public Iterator<Integer> iterator() {
            return new DataBackIterator(this);
        }
        
        /**
         * Walks the ring backward from the write position captured at creation, so values come
         * newest first, once round the whole buffer.
         */
        public class DataBackIterator implements Iterator<Integer> {
            private int pos = 0;
            private int fixedPos = 0;
            private boolean started = false;
            JRealTrace trace = null;
            
            public DataBackIterator(JRealTrace owner) {
                trace = owner;
                pos = fixedPos = owner.curPos;
            }
            
            @Override
            public boolean hasNext() {
                return !started || pos != fixedPos;
            }

            @Override
            public Integer next() {
                // Steps back before reading and wraps from index 0 to the last slot.
                started = true;
                if (pos > 0) pos--; else pos = trace.data.length - 1;
                return trace.data[pos];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }            
        }        
}
