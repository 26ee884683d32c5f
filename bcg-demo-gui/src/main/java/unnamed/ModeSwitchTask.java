/*
 * Applies a mode string to the view. Each recognised string clears or assigns chart traces, shows
 * the matching card, ticks the matching menu item and sets the shared BCG-mode flag, so later
 * tasks that read that flag see the new mode. Any other string is ignored and changes nothing.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

public final class ModeSwitchTask implements Runnable {

    private String mode;
    private BCGDemoGUI gui;

    public ModeSwitchTask(BCGDemoGUI gui, String mode) {
        this.gui = gui;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Comparison is exact and case-sensitive, and a null mode throws NullPointerException
        // here.
        if (mode.equals("md0;")) { // BCG mode
            // BCG removes the AC and DC traces, then switches the card and menu state.
            BCGDemoGUI.getRawChart(gui).clearAcTrace(true);
            BCGDemoGUI.getRawChart(gui).clearDcTrace(true);
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "BCG");
            BCGDemoGUI.getBcgRadioButton(gui).setSelected(true);
            BCGDemoGUI.setBcgMode(true);
        } else if (mode.equals("md1;")) { // RAW mode
            // RAW assigns the AC channel and clears only the DC trace, so a single channel is
            // drawn.
            BCGDemoGUI.getRawChart(gui).setAcChannel("AC");
            BCGDemoGUI.getRawChart(gui).clearDcTrace(true);
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "RAW");
            BCGDemoGUI.getRawItem(gui).setSelected(true);
            BCGDemoGUI.setBcgMode(false);
        } else if (mode.equals("2 channel mode")) {
            // Force AC mode for sensor
            BCGDemoGUI.getRawChart(gui).setAcChannel("AC");
            // Unlike RAW, both channels are assigned here and no trace is cleared.
            BCGDemoGUI.getRawChart(gui).setDcChannel("DC");
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "RAW");
            // The two-channel radio item marks two-channel mode.
            BCGDemoGUI.getTwoChannelItem(gui).setSelected(true);
            BCGDemoGUI.setBcgMode(false);
        }
    }
}
