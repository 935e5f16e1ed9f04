/*
 * Shows one or more Bode results as a Swing chart, drawing gain and phase against a logarithmic
 * frequency axis, with margin markers and a mouse-following crosshair. Results are collected in a
 * list by addBodeResult or plotDataFromFile. Every drawPlot call throws the old chart away and
 * builds a new one from that list and the four display flags. getChartPanel creates the plot and
 * the overlay, then has the gain and phase builders fill the datasets, legends and marker
 * crosshairs. chartMouseMoved then moves the two grey crosshairs that getChartPanel stored in
 * fields.
 */
package sbgc.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

import sbgc.bode_plot.BodeCalculation;
import sbgc.bode_plot.BodeConfig;
import sbgc.bode_plot.BodeData;
import sbgc.bode_plot.BodeRenderer;
import sbgc.bode_plot.BodeResult;
import sbgc.bode_plot.Extremum;
import sbgc.bode_plot.TestDataReader;
import sbgc.bode_plot.TestDataReaderCSVImpl;
import sbgc.script_parser.utils.FileHelper;

public class BodePlotJPanel extends JPanel implements ChartMouseListener{
    /**
     * Holds results in insertion order, and each result's index picks its colour from a five-entry
     * palette, so the sixth result reuses the first colour.
     */
    private List<BodeResult> bodeDataList = new ArrayList<BodeResult>();
    /**
     * Read only when the chart is rebuilt, so changing any of these flags shows no effect until
     * drawPlot is called again.
     */
    private boolean isGainShown = true;
    private boolean isPhaseShown = true;
    private boolean isSmoothSelected = true;
    private boolean isAutoScaleSelected = true;
    /**
     * Replaced on every rebuild; chartMouseMoved reads it and the two crosshairs, and does nothing
     * while it is null.
     */
    private ChartPanel chartPanel = null;
    private Crosshair xCrosshair = null;
    private Crosshair yCrosshair = null;
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }
    
    /**
     * Rejects an entry equal to one already held. A name clash, ignoring case, renames the new
     * result to the original name plus a counter and rescans. For example, with "run" and "run(1)"
     * stored, a new "run" becomes "run(1)", then "run(2)" within the same pass, and a second pass
     * finds no clash.
     */
    public void addBodeResult(BodeResult bodeResult) {
    	String origName = bodeResult.getName();
    	int i = 0;
    	boolean exists;
    	do {
			exists = false;
			for (BodeResult b: bodeDataList) {
				if (b.equals(bodeResult)) return;
				else if (b.getName().equalsIgnoreCase(bodeResult.getName())) {
					exists = true;
					// Uses origName instead of the current name, so suffixes never pile up as
					// "run(1)(2)".
					bodeResult.setName(origName+"("+(++i)+")");
				}
			}
		} while (exists);
        
        bodeDataList.add(bodeResult);
    }
    
    /**
     * Rebuilds the whole chart rather than updating the old one, so every change to the list or
     * the flags goes through here.
     */
    public void drawPlot(){
    	
        this.removeAll();
        this.setLayout(new BorderLayout());
        this.add(getChartPanel(), BorderLayout.CENTER);
        // The child components were swapped, so the layout must be recomputed or the new chart
        // panel is not shown.
        this.validate();
    }
    
    public void clearPlot(){
        bodeDataList.clear();
        drawPlot();
    }
    
    public void setIsAmpShown(boolean ampShown){
    	isGainShown = ampShown;
    }
    
    public void setIsPhaseShown(boolean phaseShown){
    	isPhaseShown = phaseShown;
    }
    
    public void setIsSmoothSelected(boolean smoothSelected){
        isSmoothSelected = smoothSelected;
    }

    public void setIsAutoScaleSelected(boolean isAutoScaleSelected) {
        this.isAutoScaleSelected = isAutoScaleSelected;
    }
        
    /**
     * Puts gain on dataset and range axis 0 and phase on dataset and axis 1, sharing one log
     * frequency axis that spans from 2 up to the configured maximum. Both builders also add to the
     * two legend collections and the overlay passed in here, so these must exist before either
     * builder is called.
     */
    private ChartPanel getChartPanel(){
        JFreeChart chart = ChartFactory.createScatterPlot("", "dB", "Hz",
                null, PlotOrientation.VERTICAL, true, true, true);

        chart.setBackgroundPaint(Color.white);
        chart.removeLegend();
        
        BodeRenderer phaseRenderer =  new BodeRenderer();
        NumberAxis phaseAxis = new NumberAxis("");
        phaseAxis.setRange(BodeConfig.PHASE_AXIS_LOWER_RANGE, BodeConfig.PHASE_AXIS_UPPER_RANGE);
        phaseAxis.setTickUnit(new NumberTickUnit(BodeConfig.NUMBER_TICK_UNIT));
        BodeRenderer gainRenderer =  new BodeRenderer();
        NumberAxis gainAxis = new NumberAxis("dB");
        LogarithmicAxis logarithmicAxis = new LogarithmicAxis("");
        // With the strict flag off, the log axis tolerates non-positive values instead of
        // throwing.
        logarithmicAxis.setStrictValuesFlag(false);
        logarithmicAxis.setRange(2, BodeConfig.MAX_FREQ);
        
        XYPlot plot = chart.getXYPlot();
        plot.setRenderer(0, gainRenderer);
        plot.setRangeAxis(0, gainAxis);
        plot.setRenderer(1, phaseRenderer);
        plot.setRangeAxis(1, phaseAxis);        
        plot.setDomainAxis(logarithmicAxis);
        
        LegendItemCollection legendItemCollection = new LegendItemCollection();
        LegendItemCollection markerItemCollection = new LegendItemCollection();
        CrosshairOverlay crosshairOverlay = new CrosshairOverlay();
        
        if(isGainShown){
            plot.setDataset(0, getGainXYSeriesCollection(gainAxis, legendItemCollection, markerItemCollection, crosshairOverlay, gainRenderer));
            plot.mapDatasetToRangeAxis(0, 0); 
        }
        
        if(isPhaseShown){
            plot.setDataset(1, getPhaseXYSeriesCollection(legendItemCollection, markerItemCollection, crosshairOverlay, phaseRenderer));
            plot.mapDatasetToRangeAxis(1, 1);                
        }
        
        // The bottom legend lists series names, while the annotation pinned to the top-left corner
        // holds the margin readouts, limited to 48% of the plot width.
        chart.addLegend(createCustomLegend(legendItemCollection));
		XYTitleAnnotation xyTitleAnnotation = new XYTitleAnnotation(0.0, 1.0, createCustomLegend(markerItemCollection), RectangleAnchor.TOP_LEFT);
		xyTitleAnnotation.setMaxWidth(0.48);
		plot.addAnnotation(xyTitleAnnotation);
        
        // Starts at NaN so the cursor crosshairs stay hidden until the mouse first moves over the
        // chart.
        xCrosshair = new Crosshair(Double.NaN, Color.GRAY, BodeConfig.CROSSCHAIR_DASHED_STROKE);
        xCrosshair.setLabelVisible(true);
        yCrosshair = new Crosshair(Double.NaN, Color.GRAY, BodeConfig.CROSSCHAIR_DASHED_STROKE);
        yCrosshair.setLabelVisible(true);
        
        crosshairOverlay.addDomainCrosshair(xCrosshair);
        crosshairOverlay.addRangeCrosshair(yCrosshair);

        // Enables the properties, save, print and tooltip options, and leaves the zoom menu off.
        chartPanel = new ChartPanel(chart, true, true, true, false, true);
        chartPanel.addOverlay(crosshairOverlay);
        chartPanel.addChartMouseListener(this);
 
        return chartPanel;
    }
    
    /**
     * Adds one series per result, with x taken from the sample index. With auto-scale on, the gain
     * axis spans the union of all series' minimum minus 1 and maximum plus 1. For example, ranges
     * -20..5 and -30..3 give -31..6. With auto-scale off or an empty list, the configured bounds
     * are kept.
     */
    private XYSeriesCollection getGainXYSeriesCollection(NumberAxis gainAxis, LegendItemCollection legendItemCollection, LegendItemCollection markerItemCollection, CrosshairOverlay crosshairOverlay, BodeRenderer gainRenderer) {
        XYSeriesCollection gainCollection = new XYSeriesCollection();
        float[] gainPoints;
        int gainSeriesNum = 0;
        boolean maxMinSet = false;
        float gainMaxRange = BodeConfig.GAIN_AXIS_UPPER_RANGE;
        float gainMinRange = BodeConfig.GAIN_AXIS_LOWER_RANGE;
        
        for (BodeResult bodeResult : bodeDataList) {
            int num = bodeDataList.indexOf(bodeResult);
            String gainName = "gain " + bodeResult.getName();
            legendItemCollection.add(new LegendItem(gainName, BodeConfig.colorGainList[num % 5]));
            // Drawn in the phase colour because it marks where the phase margin is read.
            Crosshair gainCrosshair = new Crosshair(Double.NaN, BodeConfig.colorPhaseList[num % 5], BodeConfig.CROSSCHAIR_DOTTED_STROKE);
            gainCrosshair.setLabelVisible(false);
            
            gainPoints = bodeResult.getGain();
            if(isSmoothSelected) {
                gainPoints = BodeResult.getSmoothGain(gainPoints);
            }
            
            if(bodeResult.canGetPhaseGainMargin()){
                // The phase margin is read at the 0 dB crossing of the gain curve, which may be
                // the smoothed one, as the phase there plus 180. For example, -135 degrees gives
                // 45.
                Float marginGainFreq = BodeResult.getCrossing(gainPoints, 0.0f);
                if (marginGainFreq != null){
                    gainCrosshair.setValue(marginGainFreq);
                    crosshairOverlay.addDomainCrosshair(gainCrosshair);
                    LegendItem phaseAnnotation = new LegendItem("Phase margin at freq. "
                    		+ String.format("%.2f", marginGainFreq) + "Hz : "
                    		+ String.format("%.2f", bodeResult.getGluePhaseAtFreq(marginGainFreq) + 180f) + " degree",
                    		BodeConfig.colorPhaseList[num % 5]);
                    phaseAnnotation.setLabelPaint(BodeConfig.colorPhaseList[num % 5]);
                    markerItemCollection.add(phaseAnnotation);
                }
            }
            
            if(isAutoScaleSelected) {
                Extremum extremum = BodeResult.calcExtremum(gainPoints);

                if(!maxMinSet) {
                    gainMinRange = extremum.getMin() - 1;
                    gainMaxRange = extremum.getMax() + 1;
                    maxMinSet = true;
                } else {
                    if(extremum.getMin() - 1 < gainMinRange) {
                        gainMinRange = extremum.getMin() - 1;
                    }

                    if(extremum.getMax() + 1 > gainMaxRange) {
                        gainMaxRange = extremum.getMax() + 1;
                    }
                }

            }
            
            gainCollection.addSeries(getXYSeries(gainPoints, gainName));
            gainRenderer.setSeriesPaint(gainSeriesNum, BodeConfig.colorGainList[num % 5]);
            ++gainSeriesNum;

        }
        gainAxis.setRange(gainMinRange, gainMaxRange);
        return gainCollection;
    }
    
    /**
     * Builds each result's phase line, split into pieces wherever the phase wraps, and adds the
     * gain-margin readout taken at the -180 degree phase crossing.
     */
    private XYSeriesCollection getPhaseXYSeriesCollection(
			LegendItemCollection legendItemCollection, LegendItemCollection markerItemCollection,
			CrosshairOverlay crosshairOverlay, BodeRenderer phaseRenderer) {
    	XYSeriesCollection phaseCollection = new XYSeriesCollection();
    	float[] phasePoints;
        int phaseSeriesNum = 0;
        
        for (BodeResult bodeResult : bodeDataList) {
            int num = bodeDataList.indexOf(bodeResult);
            String phaseName = "phase " + bodeResult.getName();
            legendItemCollection.add(new LegendItem(phaseName, BodeConfig.colorPhaseList[num % 5]));
            Crosshair phaseCrosshair = new Crosshair(Double.NaN, BodeConfig.colorGainList[num % 5], BodeConfig.CROSSCHAIR_DOTTED_STROKE);
            phaseCrosshair.setLabelVisible(false);
            
            if(isSmoothSelected) {
                phasePoints = bodeResult.smoothPhase();
            } else {
                phasePoints = bodeResult.getPhase();
            }
            
            if (bodeResult.canGetPhaseGainMargin()) {
                // The crossing is searched on the glued phase whether or not smoothing is on, so
                // the marker does not depend on the displayed curve.
                Float marginPhaseFreq = BodeResult.getCrossing(bodeResult.getGluePhase(), -180.0f); 
                if (marginPhaseFreq != null){
                    phaseCrosshair.setValue(marginPhaseFreq);
                    crosshairOverlay.addDomainCrosshair(phaseCrosshair);
                    LegendItem gainAnnotation = new LegendItem("Gain margin at freq. "
                    		+ String.format("%.2f", marginPhaseFreq) + "Hz : "
                    		+ String.format("%.2f", bodeResult.getGainAtFreq(marginPhaseFreq)) + " db",
                    		BodeConfig.colorGainList[num % 5]);
                    gainAnnotation.setLabelPaint(BodeConfig.colorGainList[num % 5]);
                    markerItemCollection.add(gainAnnotation);
                }
            }
            
            // A single result can yield several series, so each piece is keyed by the running
            // counter to keep keys unique in the collection, and all pieces get the same colour.
            List<Point2D.Float> pointsList = BodeResult.calcPhaseCycling(phasePoints);
            List<XYSeries> xySeriesList = getXYSeriesList ( pointsList, phaseName);
            for (XYSeries xySeries : xySeriesList) {
            	xySeries.setKey(phaseSeriesNum);
            	phaseCollection.addSeries(xySeries);
                phaseRenderer.setSeriesPaint(phaseSeriesNum, BodeConfig.colorPhaseList[num % 5]);
                ++phaseSeriesNum;
            }
        }
        return phaseCollection;
	}
	
	/**
	 * Index 0 is never added, and each later index i is placed at i times the frequency
	 * coefficient.
	 */
	private XYSeries getXYSeries(float[] pointArray, String label) {
		XYSeries xySeries = new XYSeries(label);
		int listSize = pointArray.length;
		// sample index scaled to frequency
		for (int i = 1; i < listSize; ++i)
			xySeries.add (i * BodeConfig.FREQ_COEFF, pointArray[i]);
		return xySeries;
	}
	
	/**
	 * Splits the points wherever consecutive y values jump by more than the wrap threshold. For
	 * example, 170, 175 and then -178 jump by 353, so a new series begins at -178. The first point
	 * only serves as the previous value and is never plotted.
	 */
	private List<XYSeries> getXYSeriesList(List<Point2D.Float> pointsList, String label) {
		List<XYSeries> xySeriesList = new ArrayList<>();
		int listSize = pointsList.size();
		XYSeries xySeries = new XYSeries(label);
		
		for (int i = 1; i < listSize; ++i) {
			float y2 = pointsList.get(i).y, y1 = pointsList.get(i - 1).y, x = pointsList.get(i).x;
			float diff = Math.abs(y2 - y1);
			// a phase wrap starts a new series so no line is drawn across it
			if (diff > BodeConfig.PHASE_WRAP_THRESHOLD) {
				// Skips an empty piece so that a jump right at the start adds no blank series.
				if(xySeries.getItemCount() != 0)
					xySeriesList.add(xySeries);
				xySeries = new XYSeries("");
			}
			xySeries.add(x * BodeConfig.FREQ_COEFF, y2);			
		}
		// The last piece is always added, and it is empty when the list has fewer than two points.
		xySeriesList.add(xySeries);
		
		return xySeriesList;
	}

    /**
     * Used both for the bottom legend and for the margin box, and the source hands back the same
     * collection object on every call.
     */
    private LegendTitle createCustomLegend(LegendItemCollection legendItemCollection){
        LineLegendItemSource lineLegendItemSource = new LineLegendItemSource(legendItemCollection);
        LegendTitle legendTitle = new LegendTitle(lineLegendItemSource);
        legendTitle.setPosition(RectangleEdge.BOTTOM);
        return legendTitle;
    }
    
    private class LineLegendItemSource implements LegendItemSource {
        private LegendItemCollection legendItemCollection;

        public LineLegendItemSource(LegendItemCollection legendItemCollection){
            this.legendItemCollection = legendItemCollection;
        }
    
        @Override
        public LegendItemCollection getLegendItems() {
            return this.legendItemCollection;
        }
    }
    
    /**
     * Reads the CSV file, uses the path without its extension as the result name, runs the Bode
     * calculation on the reader, and then stores and draws the result.
     */
    public void plotDataFromFile(String filePath) throws Exception{
        TestDataReader testDataReader = new TestDataReaderCSVImpl(new FileReader(filePath));
        BodeData bodeData = new BodeData(FileHelper.removeExtention(filePath), testDataReader);
            
        BodeCalculation bodeCalculation = new BodeCalculation(bodeData);
        bodeCalculation.calcBode(bodeData.getDataReader());
            
        this.addBodeResult(bodeData.getBodeResult());
        this.drawPlot();
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
    }

    /**
     * Converts the mouse pixel to data coordinates and snaps the horizontal crosshair to the
     * nearest dataset 0 series value at that frequency, if one lies within 10 pixels.
     */
    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
		if (chartPanel != null) {
        	Rectangle2D dataArea = chartPanel.getScreenDataArea();
	        JFreeChart chart = event.getChart();
	        XYPlot plot = (XYPlot) chart.getPlot();
	        double x = plot.getDomainAxis().java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);
	        double y = plot.getRangeAxis().java2DToValue(event.getTrigger().getY(), dataArea, RectangleEdge.LEFT);
	        // snap to the nearest series within 10 pixels
	        double diff_min = 10.0 / plot.getRangeAxis().lengthToJava2D(1, dataArea, RectangleEdge.LEFT);
	        double y_min = y, y2, diff;
	        // The series count and findYValue both use dataset 0, the gain, so phase lines are
	        // never snapped to. A NaN from findYValue outside a series' range fails the comparison
	        // and is skipped.
	        for (int series = 0; series < plot.getSeriesCount(); ++series) {
	        	y2 = DatasetUtilities.findYValue(plot.getDataset(0), series, x);
	        	diff = Math.abs(y - y2);
	        	if (diff < diff_min) {
	        		y_min = y2;
	        		diff_min = diff;
	        	}
	        }
	        // Changing the crosshair values is enough for the overlay to redraw them, so no
	        // explicit repaint is needed.
	        xCrosshair.setValue(x);
	        yCrosshair.setValue(y_min);
		}
    }
}
