/*
 * Wraps a jchart2d Chart2D in a Swing panel that plots one scrolling trace of values against a
 * step counter. Callers add values with addPoint at the current x position and move that position
 * on with advance, so every point added between two advance calls shares one x. The y axis follows
 * one of the range option strings: Manual, Automatic, or a max:min:minor triple. clear and
 * clearTrace reset the trace and x, with the enabled flag off meanwhile so that addPoint and
 * advance do nothing.
 */
package unnamed;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.TracePoint2D;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyAutomaticBestFit;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyManualTicks;
import info.monitorenter.gui.chart.controls.LayoutFactory;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterNumber;
import info.monitorenter.gui.chart.pointpainters.PointPainterDisc;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyFixedViewport;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyUnbounded;
import info.monitorenter.gui.chart.traces.Trace2DLtd;
import info.monitorenter.gui.chart.views.ChartPanel;
import info.monitorenter.util.Range;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class TraceChartPanel extends JPanel {
    private Chart2D chart;
    private Trace2DLtd[] traces;
	/**
	 * Traces take their colour from this array by index, so there can be at most three traces.
	 */
	private static Color[] traceColors = new Color[] {
			new Color(255, 0, 0),
			new Color(0, 0, 255),
			new Color(0, 255, 0) };
	/**
	 * The x coordinate for new points; it counts advance calls since the last clear.
	 */
	private long xPosition;
	/**
	 * Checked by addPoint and advance; false only while clear or clearTrace runs.
	 */
	private boolean enabled;
	private final String[] rangeOptions;
	private int selectedIndex;
	private int highlightSize;
	
	/**
	 * Runs once when the class loads and sets the shared LayoutFactory instance, so the chart
	 * menus are already turned off before any panel here builds its ChartPanel.
	 */
	static
	{
	    LayoutFactory layout = LayoutFactory.getInstance();
	    
	    // disable chart menu items
	    layout.setShowHighlightMenu(false);
	    layout.setShowToolTipMenu(false);
	    layout.setShowAxisFormatterMenu(false);
	    layout.setShowAxisXMenu(false);
	    layout.setShowAxisYMenu(false);
	    layout.setShowGridMenu(false);
	    layout.setShowGridColorMenu(false);
	    layout.setShowSaveMenu(false);
	    layout.setShowChartBackgroundMenu(false);
	    layout.setShowChartForegroundMenu(false);
	    layout.setShowAntialiasingMenu(false);
	    layout.setShowAnnotationMenu(false);
	    layout.setShowPrintMenu(false);
	    layout.setShowZoomOutMenu(false);	    
	}

	public TraceChartPanel(Dimension size, Font font, Color backColor, int traceCount, String[] ranges, int selectedRange, String xText, String yText, boolean antiAliasing, int maxPoints, int minPaintLatency) {
		super();
		
		rangeOptions = ranges;
		selectedIndex = selectedRange;
		enabled = true;
		
        int manualIndex = 0;

        for (; manualIndex < ranges.length; manualIndex++) {
            if (ranges[manualIndex].equals("Manual"))
                break;
        }

        int autoIndex = 0;

        for (; autoIndex < ranges.length; autoIndex++) {
            if (ranges[autoIndex].equals("Automatic"))
                break;
        }

        chart = new Chart2D();
        chart.setBackground(backColor);
        
        chart.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        chart.setFont(font);
        
        chart.setGridColor(Color.LIGHT_GRAY);
        
        chart.setUseAntialiasing(antiAliasing);
        chart.setMinPaintLatency(minPaintLatency);

        // X-Axis
        if (xText != null) {
        	IAxis.AxisTitle ax = chart.getAxisX().getAxisTitle();
            ax.setTitle(xText);
        }
        chart.getAxisX().setPaintGrid(true);
        chart.getAxisX().setPaintScale(false);
        chart.getAxisX().setMinorTickSpacing(10.0);

        // Y-Axis
        if (yText != null) {
        	IAxis.AxisTitle ax = chart.getAxisY().getAxisTitle();
            ax.setTitle(yText);
        }
        chart.getAxisY().setPaintGrid(true);
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        // A fixed US symbol set keeps the decimal point a dot in any locale; the pattern shows up
        // to four decimals, so 1.23456 is labelled 1.2346.
        chart.getAxisY().setFormatter(new LabelFormatterNumber(new DecimalFormat("##0.####", otherSymbols)));

        // Only one trace is built; addPoint and clearTrace use index 0 whatever index they are
        // given.
        traces = new Trace2DLtd[1];
        highlightSize = 10;
        
        for(int i = 0; i < traces.length; i++) {
            // maxPoints limits how many points are kept; older points drop out.
            traces[i] = new Trace2DLtd(maxPoints, "");
            traces[i].setColor(traceColors[i]);
            
            chart.addTrace(traces[i]);

            traces[i].setPointHighlighter(new PointPainterDisc(highlightSize));
        }

        // Each trace gets a disc highlighter of size 10, but highlighting is switched off for the
        // whole chart here.
        chart.enablePointHighlighting(false);
        
        ChartPanel panel = new ChartPanel(chart);

        if (size != null)
            panel.setPreferredSize(size);

        // add everything
        setBackground(backColor);
        add(panel);

        // selectedRange must be a valid index in ranges or this throws.
        applyRange(rangeOptions[selectedRange]);
    }

    /** Adds a value to the first trace at the current x position. */
    public final void addPoint(int index, double value)
    {
        if (enabled) {
            TracePoint2D point = new TracePoint2D(this.xPosition, value);
            traces[0].addPoint(point);
        }
    }

    /** This will clear chart content. */
    public final void clear()
    {
        // enabled is turned off before the points are removed and back on after x is reset, so no
        // point lands at a stale x during the reset.
        enabled = false;

        for (int i = 0; i < traces.length; i++) {
            if (traces[i] != null)
                traces[i].removeAllPoints();
        }

        xPosition = 0;
        enabled = true;
    }

    /** Clears the first trace. */
    public final void clearTrace(int index)
    {
    	if(0 < traces.length) {
    		enabled = false;
        	
        	traces[0].removeAllPoints();        
        	xPosition = 0;
        	
        	enabled = true;
        }
    }
    
    /** This will increase time on the chart. */
    public final void advance() {
        if (enabled) {
            xPosition++;        
        }
    }

    public final void selectRange(int index) {
        // selectedIndex is set before applyRange because its custom-range branch reads the option
        // through selectedIndex, not through its argument.
        selectedIndex = index;
        applyRange(rangeOptions[index]);
    }

    private void applyRange(final String range) {
        IAxis y = chart.getAxisY();

        if (range.equals("Manual")) {
            // Manual starts from a fixed 0 to 0 viewport with manual ticks; the tick spacing below
            // is derived from span.
            y.setRangePolicy(new RangePolicyFixedViewport(new Range(0, 0)));
            y.setAxisScalePolicy(new AxisScalePolicyManualTicks());

            float span = 0;
            float minorTicks = 10.0F;

            // With a span of 0, 0/10 is 0 and log10 gives negative infinity, so magnitude is 0 and
            // the spacing works out 0.
            float exponent = (float)Math.floor(Math.log10(span/minorTicks));
            float magnitude = (float)Math.pow(10, exponent);

            float spacing;

            spacing = span / minorTicks;

            // round the spacing to 1, 2, 5 or 10 times a power of ten
            float roundedSpacing = (int)(spacing / magnitude + 0.5);

            // The rounded value is the leading part of spacing over its power of ten: 3.4 rounds
            // to 3, which is above 2 and becomes 5; 1.2 stays 1; 7.5 rounds to 8 and becomes 10.
            if (roundedSpacing > 5)
                roundedSpacing = 10;
            else if (roundedSpacing > 2)
                roundedSpacing = 5;
            else if (roundedSpacing > 1)
                roundedSpacing = 2;

            spacing = magnitude * roundedSpacing;

            y.setMinorTickSpacing(spacing);

        } else if (range.equals("Automatic")) {
            // Automatic lets the axis range grow to fit the data and picks the ticks by best fit.
            y.setRangePolicy(new RangePolicyUnbounded());
            y.setAxisScalePolicy(new AxisScalePolicyAutomaticBestFit());

            y.setMinorTickSpacing(1);
        } else {
            // A custom option reads as max:min:minor, so "10:-10:2" gives a fixed viewport from
            // -10 to 10 with minor ticks every 2; fewer than three parts throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
            String[] arr = rangeOptions[selectedIndex].split(":");
            double max = Double.parseDouble(arr[0]);
            double min = Double.parseDouble(arr[1]);
            double minor = Double.parseDouble(arr[2]);

            y.setRangePolicy(new RangePolicyFixedViewport(new Range(min, max)));
            y.setAxisScalePolicy(new AxisScalePolicyManualTicks());
            y.setMinorTickSpacing(minor);
        }
    }

    public final void setYTitle(final String s)
    {
        // Replaces the y axis title object rather than editing the existing one.
        this.chart.getAxisY().setAxisTitle(new IAxis.AxisTitle(s));
    }
}
