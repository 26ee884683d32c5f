/*
 * Re-shows the RAW card to match whichever raw menu item is ticked: single-channel clears the DC
 * trace, two-channel assigns both channels. If neither item is ticked nothing changes.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

public final class ViewSyncTask implements Runnable {

    private BCGDemoGUI gui;

    public ViewSyncTask(BCGDemoGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        // Force AC mode for sensor always when switching from BCG
        if (BCGDemoGUI.getRawItem(gui).isSelected()) {
            BCGDemoGUI.getRawChart(gui).setAcChannel("AC");
            BCGDemoGUI.getRawChart(gui).clearDcTrace(true);
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "RAW");
        } else if (BCGDemoGUI.getTwoChannelItem(gui).isSelected()) {
            BCGDemoGUI.getRawChart(gui).setAcChannel("AC");
            BCGDemoGUI.getRawChart(gui).setDcChannel("DC");
            CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(gui).getLayout());
            cl.show(BCGDemoGUI.getCardPanel(gui), "RAW");
        }
    }
}
