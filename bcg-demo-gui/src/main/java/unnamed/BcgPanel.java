/*
 * Builds the BCG card as a two-row grid, with titles above values and a one-trace heart rate chart
 * below it. update fills both from one split record, and clear resets them. The title array fixes
 * both the grid's column count and the number of value labels, so update reads fields 1 to 5 of a
 * record and skips field 0.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The BCG card: the values of the latest BCG record and a trace of the heart rate.
 */
public final class BcgPanel extends JPanel
{
   /**
    * Order matters: the i-th title sits above values[i], which update fills from record[i + 1].
    * Adding a title adds a column and makes update read one more field.
    */
   private static final String[] TITLES = { "Heart Rate", "Respiration Rate", "Relative Stroke Volume",
         "Heart Rate Variability", "Signal Strength" };

   private final JLabel[] values = new JLabel[TITLES.length];
   private final TraceChartPanel chart;

   /**
    * Reads the same font and chart properties as VitalsPanel.
    */
   public BcgPanel(BCGDemoGUI gui, Dimension chartDim)
   {
      super();
      setBackground(BCGDemoGUI.getBackgroundColor(gui));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      // The integer properties are parsed with no default, so a missing key makes parseInt throw
      // NumberFormatException and the constructor fails; a missing boolean key reads as false.
      int valuesFontSize = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.main.value.font.size"));
      boolean chartAA = Boolean.parseBoolean(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.use.aa"));
      int chartLatency = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.paint.latency"));
      int chartFontSize = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.font.size"));

      // Two rows of TITLES.length cells, with 10 px horizontal and 5 px vertical gaps. GridLayout
      // fills row by row, so the first loop makes the title row and the second the value row.
      JPanel labels = new JPanel(new GridLayout(2, TITLES.length, 10, 5));
      labels.setBackground(BCGDemoGUI.getBackgroundColor(gui));
      for (int i = 0; i < TITLES.length; i++) {
         JLabel title = new JLabel(TITLES[i], JLabel.CENTER);
         title.setFont(new Font("SansSerif", Font.PLAIN, 18));
         labels.add(title);
      }
      for (int i = 0; i < TITLES.length; i++) {
         values[i] = new JLabel("---", JLabel.CENTER);
         values[i].setFont(new Font("SansSerif", Font.BOLD, valuesFontSize));
         labels.add(values[i]);
      }
      add(labels);

      chart = new TraceChartPanel(chartDim, new Font("SansSerif", Font.PLAIN, chartFontSize),
            BCGDemoGUI.getBackgroundColor(gui), 1, new String[] { "Automatic" }, 0, "", "Heart Rate", chartAA, 100,
            chartLatency);
      add(chart);
   }

   /**
    * Shows fields 1 to 5 of a BCG record and adds the heart rate to the trace.
    */
   public final void update(String[] record)
   {
      // A record with fewer than six entries throws ArrayIndexOutOfBoundsException after some
      // labels were already set. A non-numeric record[1] throws from parseDouble after all labels
      // are set but before the chart moves.
      for (int i = 0; i < values.length; i++) {
         values[i].setText(record[i + 1]);
      }
      chart.addPoint(0, Double.parseDouble(record[1]));
      chart.advance();
   }

   public final void clear()
   {
      chart.clear();
      for (JLabel value : values) {
         value.setText("---");
      }
   }
}
