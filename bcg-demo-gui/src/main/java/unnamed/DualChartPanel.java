package unnamed;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.IAxis.AxisTitle;
import info.monitorenter.gui.chart.TracePoint2D;
import info.monitorenter.gui.chart.axis.AAxis;
import info.monitorenter.gui.chart.axis.AxisLinear;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyAutomaticBestFit;
import info.monitorenter.gui.chart.axis.scalepolicy.AxisScalePolicyManualTicks;
import info.monitorenter.gui.chart.controls.LayoutFactory;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterNumber;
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

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Displays two traces at same time allowing to display two traces
 * that differ in scale (e.g: a DC signal of up to 1023 on the right
 * axis, and a smaller AC signal on the left axis).
 */
public final class DualChartPanel extends JPanel {
    
    //
    // Static Data
    //
    
    /** Chart 2D colors. */
    private static Color[] colors = {Color.RED, Color.BLUE};
    
    /** Chart 2D control buttons factory. */
    static {
        // Trims the shared chart control bar menus; LayoutFactory is a process-wide singleton, so
        // this affects every ChartPanel built afterwards, not just this class.
        LayoutFactory factory = LayoutFactory.getInstance();
        factory.setShowHighlightMenu(false);
        factory.setShowToolTipMenu(false);
        factory.setShowAxisFormatterMenu(false);
        factory.setShowAxisXMenu(false);
        factory.setShowAxisYMenu(false);
        factory.setShowGridMenu(false);
        factory.setShowGridColorMenu(false);
        factory.setShowSaveMenu(false);
        factory.setShowChartBackgroundMenu(false);
        factory.setShowChartForegroundMenu(false);
        factory.setShowAntialiasingMenu(false);
        factory.setShowAnnotationMenu(false);
        factory.setShowPrintMenu(false);
        factory.setShowZoomOutMenu(false);
    }
    
    //
    // Global Data
    //
    
    /** The actual chart2d object. */
    private Chart2D chart;
    
    /** The traces to paint. */
    private Trace2DLtd[] traces;
    
    /** The left Y axis for left trace. */
    private AAxis leftAxis = null;
    
    /** The right Y axis for right trace. */
    private AAxis rightAxis = null;
    
    /** Sample counter value to record data. */
    private long sampleIndex;
    
    /** Recording started. */
    private boolean enabled;
    
    /** Available axis range options. */
    private final String[] options;
    
    /** Selected axis range option index. */
    private int selectedIndex;
    
    /** Maximum number of points per data series. */
    private int maxPoints;
    
    //
    // Methods
    //

    /**
     * Initialize the dual trace panel.
     * @param chartSize sets the size of the chart control
     * @param chartFont sets the font of text labels
     * @param chartBackground sets the background color
     * @param enumeratedChoices available axis range choices
     * @param choiceIndex default axis range choice
     * @param xAxisTitle x axis title
     * @param antiAlias enables anti-aliased drawing
     * @param maxNumPoints maximum number of points to display
     * @param chartLatency minimum paint latency of the chart
     */ 
    public DualChartPanel(Dimension chartSize, Font chartFont, Color chartBackground, 
            String[] enumeratedChoices, int choiceIndex, String xAxisTitle, boolean antiAlias,
            int maxNumPoints, int chartLatency) {
        
        // The options array is kept by reference, and setAcChannel later indexes it with
        // selectedIndex, so choiceIndex must be a valid index into it.
        options = enumeratedChoices;
        selectedIndex = choiceIndex;
        enabled = true;
        maxPoints = maxNumPoints;
        
        // Special cases
        int manualIndex;
        // When no entry equals "Manual", manualIndex ends at enumeratedChoices.length; the same
        // applies to automaticIndex below. Neither index is read again in the constructor.
        for (manualIndex = 0; manualIndex < enumeratedChoices.length; manualIndex++) {
            if (enumeratedChoices[manualIndex].equals("Manual")) {
                break;
            }
        }
        int automaticIndex;
        for (automaticIndex = 0; automaticIndex < enumeratedChoices.length; automaticIndex++) {
            if (enumeratedChoices[automaticIndex].equals("Automatic")) {
                break;
            }
        }
        
        // Initialize the chart canvas
        chart = new Chart2D();
        chart.setBackground(chartBackground);
        chart.setFont(chartFont);
        chart.setGridColor(Color.LIGHT_GRAY);
        chart.setUseAntialiasing(antiAlias);
        chart.setMinPaintLatency(chartLatency);
        IAxis axisX = chart.getAxisX();
        if (xAxisTitle != null) {
            axisX.getAxisTitle().setTitle(xAxisTitle);
        }
        axisX.setPaintGrid(true);
        // Scale labels on the X axis are hidden; the X value is only a running sample count, so
        // the grid lines alone mark progress.
        axisX.setPaintScale(false);
        axisX.setMinorTickSpacing(10);
        
        // Format text labels
        DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols(Locale.US);
        // Fixing the US locale and '.' keeps labels like "0.5" independent of the platform locale,
        // which might otherwise print "0,5".
        DECIMAL_SYMBOLS.setDecimalSeparator('.');
        
        // Initialize the chart y axis
        chart.removeAxisYLeft(chart.getAxisY());
        leftAxis = new AxisLinear();
        leftAxis.setAxisScalePolicy(new AxisScalePolicyAutomaticBestFit());
        leftAxis.setMinorTickSpacing(10);
        leftAxis.setMajorTickSpacing(1);
        leftAxis.setStartMajorTick(true);
        leftAxis.setPaintGrid(true);
        leftAxis.setAxisTitle(new AxisTitle("AC"));
        leftAxis.setFormatter(new LabelFormatterNumber(new DecimalFormat("##0.####", DECIMAL_SYMBOLS)));
        // The range policy is set after the axis is attached to the chart, and setAcChannel keeps
        // the same order.
        chart.setAxisYLeft(leftAxis, 0);
        leftAxis.setRangePolicy(new RangePolicyUnbounded());
        rightAxis = new AxisLinear();
        rightAxis.setStartMajorTick(true);
        rightAxis.setAxisTitle(new AxisTitle("DC"));
        rightAxis.setFormatter(new LabelFormatterNumber(new DecimalFormat("##0.####", DECIMAL_SYMBOLS)));
        chart.setAxisYRight(rightAxis, 0);
        // A fixed viewport of 0..1024 covers DC readings up to 1023, with 50-unit minor ticks
        // giving about 20 divisions.
        rightAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(0, 1024)));
        rightAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
        rightAxis.setMinorTickSpacing(50);
        
        // Add pre-defined traces for the two channels
        traces = new Trace2DLtd[2];
        // Trace2DLtd keeps at most maxNumPoints points, dropping the oldest first, so the display
        // scrolls once the limit is reached.
        traces[0] = new Trace2DLtd(maxNumPoints, "AC");
        traces[0].setColor(colors[0]);
        // Traces share the X axis but each is bound to its own Y axis, so the two scales never
        // interact.
        chart.addTrace(traces[0], axisX, leftAxis);

        traces[1] = new Trace2DLtd(maxNumPoints, "DC");
        traces[1].setColor(colors[1]);
        chart.addTrace(traces[1], axisX, rightAxis);
        
        // Turn off point highlighting
        chart.enablePointHighlighting(false);
        
        // Display only in ChartPanel to have the control bar 
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(chartSize);
        
        // Initialize layout and add chart controls and canvas
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBackground(chartBackground);
        this.add(chartPanel);
    }
    
    /**
     * Adds next point to the AC trace.
     * @param traceNum unused
     * @param dataPoint data point value
     */
    public final void addAcPoint(int traceNum, int dataPoint) {
        // This does not advance sampleIndex, so repeated calls stack points at the same X until
        // addPointPair or advanceTime moves it on.
        if (enabled && traces[0] != null) {
            TracePoint2D tp = new TracePoint2D(sampleIndex, dataPoint);
            traces[0].addPoint(tp);
        }
    }
    
    /**
     * Adds next point to both traces and advances the sample index.
     * @param dataPoint0 AC data point value
     * @param dataPoint1 DC data point value
     */
    public final void addPointPair(int dataPoint0, int dataPoint1) {
        // Both points use the same sampleIndex so the AC and DC samples line up vertically; the
        // index advances only after both are added.
        if (enabled) {
            TracePoint2D tp0 = new TracePoint2D(sampleIndex, dataPoint0);
            if (traces[0] != null) {
                traces[0].addPoint(tp0);
            }
            TracePoint2D tp1 = new TracePoint2D(sampleIndex, dataPoint1);
            if (traces[1] != null) {
                traces[1].addPoint(tp1);
            }
            // The counter is a long, so overflow is not a practical concern at sampling rates.
            sampleIndex++;
        }
    }
    
    /**
     * Sets up a new AC channel trace with the given title and
     * applies the selected axis range option.
     */
    public final void setAcChannel(String title) {
        // Turning enabled off makes concurrent addPointPair and addAcPoint calls drop points while
        // traces[0] is being replaced.
        enabled = false;
        if (traces[0] != null) {
            // Passing false keeps clearAcTrace from setting enabled back to true before this
            // method finishes. The call also clears DC points and resets sampleIndex.
            clearAcTrace(false);
        }
        leftAxis.setAxisTitle(new AxisTitle(title));
        // The axis is re-attached because clearAcTrace removed it from the chart.
        chart.setAxisYLeft(leftAxis, 0);
        leftAxis.setRangePolicy(new RangePolicyUnbounded());
        leftAxis.setAxisScalePolicy(new AxisScalePolicyAutomaticBestFit());
        traces[0] = new Trace2DLtd(maxPoints, title);
        traces[0].setColor(colors[0]);
        IAxis axisX = chart.getAxisX();
        chart.addTrace(traces[0], axisX, leftAxis);
        
        // The option string drives the left axis: "Manual", "Automatic", or a "max:min:tick"
        // triple such as "100:-100:20", which gives range -100..100 with 20-unit ticks.
        String choice = options[selectedIndex];
        IAxis yAxis = leftAxis;
        if (choice.equals("Manual")) {
            yAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(0, 0)));
            yAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
            float cycles = 10;
            float range = 0;
            // Ticks are rounded to a 1/2/5/10 multiple of a power of ten. For example, range 50
            // gives 50/10 = 5, tens = 1, and ticks 5.
            float tens = (float)Math.pow(10, (float)Math.floor(Math.log10(range/(cycles))));
            float ticks = (int)((range/cycles)/tens + 0.5);
            if (ticks > 5) {
                ticks = 10;
            } else if (ticks > 2) {
                ticks = 5;
            } else if (ticks > 1) {
                ticks = 2;
            }
            yAxis.setMinorTickSpacing(ticks * tens);
        } else  if (choice.equals("Automatic")) {
            yAxis.setRangePolicy(new RangePolicyUnbounded());
            yAxis.setAxisScalePolicy(new AxisScalePolicyAutomaticBestFit());
            yAxis.setMinorTickSpacing(1);
        } else {
            // Format: <max>:<min>:<tick spacing>
            String[] toks = options[selectedIndex].split(":");
            double max = Double.parseDouble(toks[0]);
            double min = Double.parseDouble(toks[1]);
            double ticks = Double.parseDouble(toks[2]);
            yAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(min, max)));
            yAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
            yAxis.setMinorTickSpacing(ticks);
        }
        chart.revalidate();
        enabled = true;
    }
    
    /**
     * Remove the AC channel trace from the graph.
     */
    public final void clearAcTrace(boolean reset) {
        if (reset) {
            enabled = false;
        }
        // Removing the trace also detaches the left axis, so setAcChannel must run before AC
        // points are shown again.
        if (traces[0] != null) {
            traces[0].removeAllPoints();
            chart.removeTrace(traces[0]);
            traces[0] = null;
            chart.removeAxisYLeft(leftAxis);
        }
        // The DC trace keeps its place on the chart but loses its points, so both traces restart
        // together from sample 0.
        if (traces[1] != null) {
            traces[1].removeAllPoints();
        }
        sampleIndex = 0;
        chart.revalidate();
        if (reset) {
            enabled = true;
        }
    }
    
    /**
     * Sets up a new DC channel trace with the given title.
     */
    public final void setDcChannel(String title) {
        enabled = false;
        if (traces[1] != null) {
            clearDcTrace(false);
        }
        rightAxis.setAxisTitle(new AxisTitle(title));
        chart.setAxisYRight(rightAxis, 0);
        rightAxis.setRangePolicy(new RangePolicyFixedViewport(new Range(0, 1024)));
        rightAxis.setAxisScalePolicy(new AxisScalePolicyManualTicks());
        rightAxis.setMinorTickSpacing(50);
        traces[1] = new Trace2DLtd(maxPoints, title);
        traces[1].setColor(colors[1]);
        IAxis axisX = chart.getAxisX();
        chart.addTrace(traces[1], axisX, rightAxis);
        chart.revalidate();
        enabled = true;
    }
    
    /**
     * Clears and removes the trace on the right channel.
     */
    public final void clearDcTrace(boolean reset) {
        // The reset parameter controls whether enabled is switched around this call; callers
        // inside the class pass false to keep their own enabled handling.
        if (reset) {
            enabled = false;
        }
        // AC points are cleared too so both traces stay aligned when sampleIndex restarts at 0.
        if (traces[0] != null) {
            traces[0].removeAllPoints();
        }
        if (traces[1] != null) {
            traces[1].removeAllPoints();
            chart.removeTrace(traces[1]);
            traces[1] = null;
            chart.removeAxisYRight(rightAxis);
        }
        sampleIndex = 0;
        chart.revalidate();
        if (reset) {
            enabled = true;
        }
    }
    
    /**
     * Clears all points of the traces and resets the sample index.
     */
    public final void clearTraces() {
        enabled = false;
        // Unlike the clear*Trace methods, this keeps both traces and axes attached and only drops
        // their points.
        for (int traceIndex = 0; traceIndex < traces.length; traceIndex++) {
            if (traces[traceIndex] != null) {
                traces[traceIndex].removeAllPoints();
            }
        }
        sampleIndex = 0;
        enabled = true;
    }
    
    /**
     * Advances the sample index counter.
     */
    public final void advanceTime() {
        // Moves the X position without adding a point, which leaves a gap in both traces.
        if (enabled) {
            sampleIndex++;
        }
    }
}
