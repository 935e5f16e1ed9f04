/*
 * Draws a bar chart of acceleration values on a dark background. drawBars stores an int array and
 * requests a repaint, and paintComponent then draws reference lines at -G, 0 and +G and one bar
 * per array entry. Every vertical position comes from valToScreenY, so the lines and the bars
 * share one scale.
 */
package callalin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Custom component for drawing bar chart of acc axes
 */
class AccBarPanel extends JPanel {
	
	private static final int G = 512;
	/**
	 * The scale reaches 1.25 G each way, so with G = 512 values run from -640 to 640 and readings
	 * past ±G still fit inside the panel.
	 */
	private static final int MAX_VAL = 5*G/4;
	private static final int MIN_VAL = -5*G/4;
	private static final Color backgroundColor = new Color(70, 70, 70);
	private static final Color[] barColors = {
		new Color(71, 142, 57), 
		new Color(226, 179, 70), 
		new Color(95, 160, 239)};
	private static final Color barWarnColor = new Color(255, 66, 66);
	
	private static final Font labelFont = new Font("Verdana", Font.BOLD, 9);
	private static final Color labelColor = new Color(204, 204, 204);
	private static final int labelsAreaWidth = 15;
	private static final int labelVal[] = {-G, 0, G};
	private static final String labelTitle[] = {"-G", "0", "+G"};
	
	private int width, height;
	private int x0, y0;
	
	private int data[] = null;
	
	AccBarPanel() {
		this.setVisible(true);
	}
	
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		
		x0 = getInsets().left;
		y0 = getInsets().top;
		width = getWidth() - getInsets().left - getInsets().right;
		height = getHeight() - getInsets().top - getInsets().bottom;
		
		// draw background
		g2d.setPaint(backgroundColor);
		g2d.fillRect(x0, y0, width, height);
		
		g2d.setFont(labelFont);
		FontMetrics fm = g2d.getFontMetrics();
		g2d.setColor(labelColor);
		g2d.setPaint(labelColor);
		
		// draw labels
		for(int i = 0; i < labelVal.length; i++) {
			int y = valToScreenY(labelVal[i]);
			g2d.fillRect(x0 + 3, y, width - labelsAreaWidth - 6, 1);
			// The text is centred vertically on its line: shifting up by half the font height and
			// down by the ascent puts the glyph middle at y.
			g2d.drawString(labelTitle[i], x0 + width - labelsAreaWidth, y - (fm.getHeight()/2) +  fm.getAscent());
		}
		
		// draw bars
		if(data != null) {
			// Each entry gets an equal slot of the width left of the label column, and its bar is
			// half a slot wide and centred in that slot.
			int barSpace = (width - labelsAreaWidth)/data.length;
			int barWidth = barSpace/2;
			int y_zero = valToScreenY(0);
			int y_min = valToScreenY(-G);
			int y_max = valToScreenY(G);
			for(int i = 0; i < data.length; i++) {
				g2d.setPaint(barColors[i]);
				int x = x0 + barSpace*i + barSpace/2 - barWidth/2;
				int y = valToScreenY(data[i]);
				// A y below y_zero means a negative value. The part beyond -G is painted over in
				// the warning colour, and the else branch does the same above +G.
				if(y > y_zero) {
					g2d.fillRect(x, y_zero + 1, barWidth, y - y_zero);
					if(y > y_min) {
						g2d.setPaint(barWarnColor);
						g2d.fillRect(x, y_min + 1, barWidth, y - y_min);
					}
				} else {
					g2d.fillRect(x, y, barWidth, y_zero - y);
					if(y < y_max) {
						g2d.setPaint(barWarnColor);
						g2d.fillRect(x, y, barWidth, y_max - y);
					}
				}
			}
		}
		
	}
	
	public void drawBars(int data[]) {
		this.data = data;
		repaint();
	}

	/**
	 * Larger values give smaller y. For example, with y0 = 0 and height 256, 512 maps to
	 * 256*128/1280 = 25, 0 maps to 128 and -512 maps to 230.
	 */
	int valToScreenY(int val) {
		return y0 + (height*(MAX_VAL - val))/(MAX_VAL - MIN_VAL); 
	}
	
	
}
