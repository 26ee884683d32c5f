/*
 * Shows a three-column vitals display with a live chart: heart rate and heart rate variability on
 * the left, the chart above a bed icon in the middle, and respiration and relative stroke volume
 * on the right. A Swing timer started by the constructor feeds random samples to the chart through
 * RandomSampleListener. updateVitals takes one row of text fields, drives the calibration progress
 * dialog, stores the parsed values in the GUI's shared vitals data and shows them, with --- for
 * values that are NaN or out of range.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

public final class VitalsPanel extends JPanel
{   
    public static void reset() {
    }
    
   private BCGDemoGUI gui;

   private JLabel heartRateTitle;
   private JLabel heartRateValue;
   private JLabel respirationTitle;
   private JLabel respirationValue;
   private JLabel strokeVolumeTitle;
   private JLabel strokeVolumeValue;
   private JLabel hrvTitle;
   private JLabel hrvValue;
   private JLabel bedIcon;
   /**
    * Package-visible so that RandomSampleListener can add points to the chart and advance it.
    */
   TraceChartPanel2 chart;

   public VitalsPanel(BCGDemoGUI gui, Dimension chartDim)
   {
      super();
      
      this.gui = gui;
      
      this.setBackground(BCGDemoGUI.getBackgroundColor(gui));
      
      // font size of the vital sign values
      int vitalsValuesFontSize = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.main.value.font.size"));
      
      // chart anti-aliasing
      boolean chartAA = Boolean.parseBoolean(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.use.aa"));
      // A missing or non-numeric value here, or in the font-size properties, throws
      // NumberFormatException and aborts construction, whereas the anti-aliasing flag above simply
      // becomes false when absent.
      int chartPaintLatency = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.paint.latency"));
      int chartFontSize = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.chart.font.size"));
      
      Font chartFont = new Font("SansSerif", Font.PLAIN,  chartFontSize);
            
      String[] bcgConfigRow = new String[1];
      bcgConfigRow[0] = "0:100:10";
      chart =  new TraceChartPanel2(chartDim, chartFont, BCGDemoGUI.getBackgroundColor(gui), 1, bcgConfigRow, 0, "", "", chartAA, 100, chartPaintLatency);            
      heartRateTitle = new JLabel("Heart Rate");
      heartRateTitle.setFont(new Font("SansSerif", Font.PLAIN, 25));
      hrvTitle = new JLabel("Heart Rate Variability");
      hrvTitle.setFont(new Font("SansSerif", Font.PLAIN, 25));
      respirationTitle = new JLabel("Respiration Rate");
      respirationTitle.setFont(new Font("SansSerif", Font.PLAIN, 25));
      strokeVolumeTitle = new JLabel("Relative Stroke Volume");
      strokeVolumeTitle.setFont(new Font("SansSerif", Font.PLAIN, 25));
      // These texts are shown only until the first updateVitals call replaces them.
      heartRateValue = new JLabel("62");
      heartRateValue.setFont(new Font("SansSerif", Font.BOLD, vitalsValuesFontSize));
      hrvValue = new JLabel("75");
      hrvValue.setFont(new Font("SansSerif", Font.BOLD, vitalsValuesFontSize));
      respirationValue = new JLabel("8");
      respirationValue.setFont(new Font("SansSerif", Font.BOLD, vitalsValuesFontSize));
      strokeVolumeValue = new JLabel("87");
      strokeVolumeValue.setFont(new Font("SansSerif", Font.BOLD, vitalsValuesFontSize));

      
      JLabel heartIcon = new JLabel();
      JLabel lungsIcon = new JLabel();
      bedIcon = new JLabel();
      // File names are appended directly to this path, so the path must end with a separator.
      String imagesPath = BCGDemoGUI.getImagesPath();
      
      // A failed read prints the stack trace and leaves the label without an icon; the panel is
      // still built. The same holds for the two images below.
      try {
         ImageIcon heartImageIcon = new ImageIcon(ImageIO.read(new File(imagesPath+"Heart.png")));
         int width = heartImageIcon. getIconWidth();
         int height  = heartImageIcon.getIconHeight();
         // Passes the icon's own width and height to the helper.
         Image scaledHeart = GuiUtils.scaleImage(heartImageIcon.getImage(), width, height);
         ImageIcon image = new ImageIcon(scaledHeart);
         heartIcon.setIcon(image);
      } catch(IOException ex) {
         ex.printStackTrace();
         heartIcon.setIcon(null);
      }
      
      try {
         ImageIcon lungsImageIcon = new ImageIcon(ImageIO.read(new File(imagesPath+"Lungs.png")));
         int width = lungsImageIcon.getIconWidth();
         int height  = lungsImageIcon.getIconHeight();
         Image scaledLungs = GuiUtils.scaleImage(lungsImageIcon.getImage(), width, height);
         ImageIcon image = new ImageIcon(scaledLungs);
         lungsIcon.setIcon(image);
      } catch(IOException ex) {
         ex.printStackTrace();
         lungsIcon.setIcon(null);
      }
      
      try {         
         // bedIcon is a field, unlike the other two icons, because updateVitals writes count as
         // its text.
         ImageIcon bedIconImageIcon = new ImageIcon(ImageIO.read(new File(imagesPath+"EmptyBed.png")));
         int width = bedIconImageIcon.getIconWidth();
         int height  = bedIconImageIcon.getIconHeight();
         Image scaledBedImage = GuiUtils.scaleImage(bedIconImageIcon.getImage(), width, height);
         ImageIcon image = new ImageIcon(scaledBedImage);
         bedIcon.setIcon(image);
      } catch(IOException ex) {
         ex.printStackTrace();
         bedIcon.setIcon(null);
      }
      
      GridBagConstraints chartConstraints;
      GridBagConstraints bedConstraints;
      GridBagConstraints hrConstraints;
      GridBagConstraints hrValuesConstraints;
      GridBagConstraints hrImageConstraints;
      GridBagConstraints hrvConstraints;
      GridBagConstraints hrvValuesConstraints;
      GridBagConstraints respirationLabelConstraint;
      GridBagConstraints respirationValuesConstraint;
      GridBagConstraints respirationImageConstraint;
      GridBagConstraints strokeVolumeConstraint;
      GridBagConstraints strokeVolumeValuesConstraint;
      
      // The grid sits inside this panel, whose default FlowLayout centers it.
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBackground(BCGDemoGUI.getBackgroundColor(gui));
      // One constraints object serves every add below, and all the named constraint variables are
      // this same object. GridBagLayout copies the constraints at each add, so each component
      // keeps the values current at that moment, and every field set earlier carries over to later
      // adds.
      GridBagConstraints mainConstraints = new GridBagConstraints();
      // Horizontal fill and equal weights share extra width and height evenly among the cells.
      mainConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainConstraints.insets = new Insets(10,10,10,10); 
      mainConstraints.weightx = 1.0d;
      mainConstraints.weighty = 1.0d;
      
      // measurement and heart icon, left side
      hrConstraints = mainConstraints;
      // Left column: gridx 0, rows 0 to 4, one cell each.
      hrConstraints.gridx = 0;
      hrConstraints.gridy = 0;
      hrConstraints.gridwidth = 1;
      hrConstraints.gridheight = 1;
      panel.add(heartRateTitle, mainConstraints);
      
      hrValuesConstraints = mainConstraints;
      hrValuesConstraints.gridy = 1;
      panel.add(heartRateValue, hrValuesConstraints);
      
      hrImageConstraints = mainConstraints;
      hrImageConstraints.gridy = 2;
      panel.add(heartIcon, hrImageConstraints);
      
      hrvConstraints = mainConstraints;
      hrvConstraints.gridy = 3;
      panel.add(hrvTitle, hrvConstraints);
      
      hrvValuesConstraints = mainConstraints;
      hrvValuesConstraints.gridy = 4;
      panel.add(hrvValue, hrvValuesConstraints);
      
      // BCG trace and BED icon, middle
      // BCG trace        
      chartConstraints = mainConstraints;
      // The chart spans rows 0 to 2 of column 1.
      chartConstraints.gridx = 1;
      chartConstraints.gridy = 0;
      chartConstraints.gridheight = 3;
      panel.add(chart, chartConstraints);

      // bed icon
      bedConstraints = mainConstraints;
      // The bed icon fills rows 3 and 4 under the chart.
      bedConstraints.gridy = 3;
      bedConstraints.gridheight = 2;
      panel.add(bedIcon, bedConstraints);
      // Resetting the height is needed because the object is reused: without it, every
      // right-column label would span two rows.
      bedConstraints.gridheight = 1;
      
      // respiration and lungs icon, right side
      respirationLabelConstraint = mainConstraints;
      // Right column: gridx 2, rows 0 to 4, one cell each.
      respirationLabelConstraint.gridx = 2;
      respirationLabelConstraint.gridy = 0;
      panel.add(respirationTitle, respirationLabelConstraint);
      
      respirationValuesConstraint = mainConstraints;
      respirationValuesConstraint.gridy = 1;
      panel.add(respirationValue, respirationValuesConstraint);
            
      respirationImageConstraint = mainConstraints;
      respirationImageConstraint.gridy = 2;
      panel.add(lungsIcon, respirationImageConstraint);

      strokeVolumeConstraint = mainConstraints;
      strokeVolumeConstraint.gridy = 3;
      panel.add(strokeVolumeTitle, strokeVolumeConstraint);
      
      strokeVolumeValuesConstraint = mainConstraints;
      strokeVolumeValuesConstraint.gridy = 4;
      panel.add(strokeVolumeValue, strokeVolumeValuesConstraint);
      
      
      this.add(panel);
      
      // A fixed seed gives the same sample sequence on every run.
      Random rndGenerator = new Random(123);
      // A Swing timer fires on the event dispatch thread, here about every 10 ms, so the chart
      // gets roughly 100 samples per second.
      Timer timer = new Timer(10, new RandomSampleListener(this, gui, rndGenerator));
      timer.start();      
   }
   
   /**
    * values must hold at least six fields: calibration progress, heart rate, respiration rate,
    * stroke volume, heart rate variability and count. Fewer fields throw
    * ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException, in both
    * cases before all the labels are updated.
    */
   public final void updateVitals(String[] values) {
      // Progress is shown only while a calibration phase above 0 is running, calibration is not
      // complete and no discovery is pending.
      if( !BCGDemoGUI.isCalibrationComplete(gui) && !BCGDemoGUI.isDiscoveryPending(gui) && BCGDemoGUI.getCalibrationPhase(gui)>0) {
         // A missing monitor (the text protocol creates none) or a cancelled one is replaced by a
         // new one with range 0 to 40, so progress keeps showing after the user closes the dialog.
         if (BCGDemoGUI.getProgressMonitor(gui) == null || BCGDemoGUI.getProgressMonitor(gui).isCanceled()) {
            BCGDemoGUI.setProgressMonitor(gui, new ProgressMonitor(BCGDemoGUI.getFrame(gui), "BCG calibration phase " + BCGDemoGUI.getCalibrationPhase(gui) +":", "", 0, 40));
         }
         int progress = Integer.valueOf(values[0]);
         // ProgressMonitor closes its dialog once progress reaches the maximum, here 40.
         BCGDemoGUI.getProgressMonitor(gui).setProgress(progress);
         // The text protocol sends no result: the end of the range ends its calibration, and the
         // next one gets a new monitor.
         if (progress >= 40 && !BCGDemoGUI.isUsingTcp(gui) && !BCGDemoGUI.isBinaryProtocol(gui)) {
            // Phase 0 makes the check above fail until a new phase is set.
            BCGDemoGUI.setCalibrationPhase(gui, 0);
            BCGDemoGUI.setProgressMonitor(gui, null);
         }
      }
      
      // Values go to the shared vitals data first, and the labels are drawn from it;
      // Double.parseDouble accepts NaN, which is how a field comes to show as ---.
      BCGDemoGUI.getVitalsData(gui).heartRate = Double.parseDouble(values[1]);
      BCGDemoGUI.getVitalsData(gui).respirationRate = Double.parseDouble(values[2]);
      BCGDemoGUI.getVitalsData(gui).strokeVolume = Double.parseDouble(values[3]);
      BCGDemoGUI.getVitalsData(gui).heartRateVariability = Double.parseDouble(values[4]);
      BCGDemoGUI.getVitalsData(gui).count = Integer.parseInt(values[5]);
      
      if (Double.isNaN(BCGDemoGUI.getVitalsData(gui).heartRate)) {
         heartRateValue.setText("---");
      } else {
         // String.valueOf keeps the decimal form: a field of 62 is shown as 62.0.
         heartRateValue.setText( String.valueOf(BCGDemoGUI.getVitalsData(gui).heartRate));
      }
      if (Double.isNaN(BCGDemoGUI.getVitalsData(gui).respirationRate)) {
         respirationValue.setText("---");
      } else {
         respirationValue.setText( String.valueOf(BCGDemoGUI.getVitalsData(gui).respirationRate));
      }
      if (Double.isNaN(BCGDemoGUI.getVitalsData(gui).strokeVolume)) {
         strokeVolumeValue.setText("---");
      } else {
         strokeVolumeValue.setText(String.valueOf( BCGDemoGUI.getVitalsData(gui).strokeVolume));
      }
      if (Double.isNaN(BCGDemoGUI.getVitalsData(gui).heartRateVariability)) {
         hrvValue.setText("---");
      } else {
         hrvValue.setText( String.valueOf(BCGDemoGUI.getVitalsData(gui).heartRateVariability));
      }
      // Only counts 0 to 3 are written on the bed icon; -1 or 4, for example, show ---.
      if (BCGDemoGUI.getVitalsData(gui).count >= 0 && BCGDemoGUI.getVitalsData(gui).count <= 3) {
         bedIcon.setText(String.valueOf( BCGDemoGUI.getVitalsData(gui).count));
      } else {
         bedIcon.setText("---");
      }

   }
   
}
