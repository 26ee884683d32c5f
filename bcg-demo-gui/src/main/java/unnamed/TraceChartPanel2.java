package unnamed;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.TracePoint2D;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyAutomaticBestFit;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyManualTicks;
import info.monitorenter.gui.chart.controls.LayoutFactory;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyFixedViewport;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyUnbounded;
import info.monitorenter.gui.chart.traces.Trace2DLtd;
import info.monitorenter.gui.chart.views.ChartPanel;
import info.monitorenter.util.Range;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
* Wrapper for a panel that holds a Chart2D with one trace
*/
public final class TraceChartPanel2 extends JPanel
{
	private Chart2D chart;
	/**
	 * Sized to one entry, so only the first trace color is used and addPoint always writes to
	 * trace zero.
	 */
	private Trace2DLtd traces[];
	private static Color traceColors[] = {Color.RED, Color.BLUE, Color.GREEN};

	/**
	 * Shared X coordinate for new points; it only moves when advance() is called, so points added
	 * between advances share one X.
	 */
	private long xValue;
	private boolean enabled;
	private final String rangeSpecs[];
	
	
	/**
	 * Index into rangeSpecs of the spec parsed for a fixed range; it is set to zero and never
	 * changed here.
	 */
	private int rangeIndex;
	
	/**
	 * Static, so these menu settings apply to every chart built after the class loads, not just
	 * this panel.
	 */
	static
	{
		final LayoutFactory lf = LayoutFactory.getInstance();
		lf.setShowHighlightMenu(false);
		lf.setShowToolTipMenu(false);
		lf.setShowAxisFormatterMenu(false);
		lf.setShowAxisXMenu(false);
		lf.setShowAxisYMenu(false);
		lf.setShowGridMenu(false);
		lf.setShowGridColorMenu(false);
		lf.setShowSaveMenu(false);
		lf.setShowChartBackgroundMenu(false);
		lf.setShowChartForegroundMenu(false);
		lf.setShowAntialiasingMenu(false);
		lf.setShowAnnotationMenu(false);
		lf.setShowPrintMenu(false);
		lf.setShowZoomOutMenu(false);
	}
	/**
	 * Construct new panel
	 * @param dim - dimension to be used for the panel
	 * @param bgColor - background color for panel
	 * @param rangeSpecs - list of Y-axis range specifications to be used for this chart
	 */
	public TraceChartPanel2(final Dimension dim, final Font labelFont, final Color bgColor, final int traces, final String rangeSpecs[], final int maxTruePoints, final String xTitle, final String yTitle, boolean antiAliasing, int maxPoints, final int minPaintLatency)
	{
		this.rangeSpecs = rangeSpecs;
		this.rangeIndex = 0;
		this.enabled = true;
		// manualIndex and autoIndex are found here but the axis setup below reads only
		// rangeSpecs[0].
		int manualIndex = -1;
		for(int i=0; i < rangeSpecs.length; i++)
		{
			if (rangeSpecs[i].equals("Manual"))
			{
				manualIndex = i;
				break;
			}
		}
		int autoIndex = -1;
		for(int i=0; i < rangeSpecs.length; i++)
		{
			if (rangeSpecs[i].equals("Automatic"))
			{
				autoIndex = i;
				break;
			}
		}
		this.chart = new Chart2D();
		this.chart.setBackground(bgColor);
		this.chart.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		this.chart.setFont(labelFont);
		this.chart.setUseAntialiasing(antiAliasing);
		this.chart.setMinPaintLatency(minPaintLatency);
		if (xTitle != null)
			this.chart.getAxisX().getAxisTitle().setTitle(xTitle);

		//	remove axis labels to save space
		this.chart.getAxisX().setVisible(false);
		this.chart.getAxisX().setPaintScale(false);
		if (yTitle != null)
			this.chart.getAxisY().getAxisTitle().setTitle(yTitle);
		this.chart.getAxisY().setPaintScale(false);
		this.chart.getAxisY().setVisible(false);
		
		this.traces = new Trace2DLtd[1];
		for(int i=0; i < this.traces.length; i++)
		{
			// Each trace keeps at most maxPoints points; older points drop off as new ones arrive.
			this.traces[i] = new Trace2DLtd(maxPoints, "");
			this.traces[i].setColor(this.traceColors[i]);
			this.chart.addTrace(this.traces[i]);
		}
		
		final ChartPanel panel = new ChartPanel(this.chart);
		if (dim != null)
		{
			panel.setPreferredSize(dim);
		}
		this.setBackground(bgColor);
		this.add(panel);
		
		// .."Manual"|"Automatic"|lower:upper:minorTickSpacing[,lower:upper:minorTickSpacing]"
		final String mode = rangeSpecs[0];
		
		//	Initialize Y-axis policy
		final IAxis yAxis = this.chart.getAxisY();
		
		if (mode.equals("Manual"))
		{
			// A zero-width viewport; the Y range shows nothing useful until it is widened
			// elsewhere.
			yAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(0,0)));
			yAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
			//	Calculate minor tick spacing.  Cast to int after rounding to int.
			//	Use magnitudes of 10 to give a multiplier from among 1,2,5,10 X the nearest magnitude of 10
			float diff = 0;
		    float noOfMinorTicks = 10;
		    // With diff fixed at 0, tickUnits is 0 and log10 gives negative infinity, so magnitude
		    // becomes 0 and the spacing works out 0.
		    float tickUnits = diff / noOfMinorTicks;		//	determine how much a tick spans in user units
		    float magnitude = (float) Math.pow(10, (float) Math.floor(Math.log10(tickUnits)));
		    // Rounds to the nearest whole step, then snaps to 1, 2, 5 or 10; e.g. tickUnits 0.37
		    // gives magnitude 0.1, 3.7 rounds to 4, snaps to 5, spacing 0.5.
		    float spacing = (int) ((tickUnits / magnitude) + 0.5);
		    if (spacing > 5)
		    {
		    	spacing = 10;
		    }
		    else if (spacing > 2)
		    {
		    	spacing = 5;
		    }
		    else if (spacing > 1)
		    {
		    	spacing = 2;
		    }
			yAxis.setMinorTickSpacing(spacing*magnitude);
		}
		else if (mode.equals("Automatic"))
		{
			yAxis.setRangePolicy(new RangePolicyUnbounded());
			yAxis.setAxisScalePolicy(new AxisScalePolicyAutomaticBestFit());
			yAxis.setMinorTickSpacing(1);
		}
		else
		{
			// use split to get the specified range from the ranges
			String range[] = this.rangeSpecs[this.rangeIndex].split(":");
			double lower = Double.parseDouble(range[0]);
			double higher = Double.parseDouble(range[1]);
			double minorTick = Double.parseDouble(range[2]);
			// Range is built as (higher, lower), the reverse of the spec order.
			yAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(higher,lower)));
			yAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
			yAxis.setMinorTickSpacing(minorTick);
		}
	}

	/**
	 * Add a data point to the trace; the index is not used
	 */
	public final void addPoint(final int index, double data)
	{
		if (this.enabled)
		{
			// Points are dropped entirely while the panel is disabled.
			final TracePoint2D point = new TracePoint2D(this.xValue, data);
			this.traces[0].addPoint(point);
		}
	}
	/**
	 * Enable x-axis to be advanced.  This ensures all traces advance in lockstep
	 */
	public final void advance()
	{
		if (this.enabled)
		{
			this.xValue++;
		}
	}
}
