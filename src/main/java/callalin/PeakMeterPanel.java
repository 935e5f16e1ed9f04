/*
 * Draws a vertical level meter with green, yellow and red bands from 0 to 30. A translucent shade
 * covers everything above the current value, and a 2-pixel white line marks the maximum reported
 * by a PeakMeter fed every value. addData stores the value and repaints, and paintComponent
 * recomputes geometry from the insets on each paint.
 */
package callalin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import sbgc.utils.PeakMeter;

class PeakMeterPanel extends JPanel {

	/**
	 * Upper limits of the bands; the last one sets MAX_VAL, the top of the scale.
	 */
	private static final float limits[] = {10, 20, 30};
	private static final Color limitColors[] = {new Color(0, 187, 0), new Color(204, 204, 0), new Color(221, 0, 0)};
	private static final Color shadeColor = new Color(0, 0, 0, 153);
	private static final Color peakColor = new Color(255, 255, 255);
	private static final float MAX_VAL = limits[limits.length-1];
	private int width;
	private int height;
	private int x0, y0;
	private float data = 0;

	private PeakMeter peakMeter = new PeakMeter(20);

	PeakMeterPanel() {
		this.setVisible(true);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		x0 = getInsets().left;
		y0 = getInsets().top;
		width = getWidth() - getInsets().left - getInsets().right;
		height = getHeight() - getInsets().top - getInsets().bottom;
		// draw each limits
		for(int i=0; i<limits.length; i++) {
			g2d.setPaint(limitColors[i]);
			// Band i spans from the previous limit up to limits[i]; y1 is its lower edge because
			// larger values map higher.
			int y1 = valToScreenY(i == 0 ? 0 : limits[i-1]);
			int y2 = valToScreenY(limits[i]);
			g2d.fillRect(x0, y2, width, y1 - y2);
		}
		// shade the data
		g2d.setPaint(shadeColor);
		// The shade runs from the top down to the value's y; at value 30 its height is 0.
		g2d.fillRect(x0, y0, width, valToScreenY(data)-y0);
		// draw the peak bar
		g2d.setPaint(peakColor);
		// Math.max keeps the 2-pixel line inside the top edge when the peak exceeds 30.
		g2d.fillRect(x0, Math.max(valToScreenY(peakMeter.getMax())-2, y0), width, 2);
	}

	int valToScreenY(float val) {
		// Example: height 120 and val 10 give y0 + round(120*20/30) = y0+80; 0 maps to the bottom
		// and 30 to the top.
		return y0 + Math.round(height * (MAX_VAL-val) / MAX_VAL);
	}

	public void addData(float data) {
		// Only the displayed value is capped at 30, and negative values are not raised; peakMeter
		// receives the raw value.
		this.data = Math.min(data, MAX_VAL);
		peakMeter.addData(data);
		this.repaint();
	}
}
