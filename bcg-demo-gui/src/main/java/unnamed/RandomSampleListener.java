/*
 * Swing timer callback that, on each tick, appends one random whole number from 0 to 99 to trace 0
 * of the panel's chart and then advances the chart.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

// mock data generator feeding random samples to the chart
final class RandomSampleListener implements ActionListener {
    private VitalsPanel view;
    private Random random;

    RandomSampleListener(VitalsPanel view, BCGDemoGUI gui, Random random) {
       this.view = view;
       this.random = random;
    }

    public final void actionPerformed(ActionEvent aEvent) {
        double sample = random.nextInt(100);
        view.chart.addPoint(0, sample);
        view.chart.advance();
    }
  };
