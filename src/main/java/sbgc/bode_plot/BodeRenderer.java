package sbgc.bode_plot;

import java.awt.BasicStroke;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Draws the Bode curves as plain lines without point shapes.
 */
public class BodeRenderer extends XYLineAndShapeRenderer {
    public BodeRenderer() {
        super(true, false);
        setBaseStroke(new BasicStroke(BodeConfig.PLOT_WIDTH));
        setAutoPopulateSeriesStroke(false);
    }
}
