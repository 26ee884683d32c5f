/*
 * Switches the GUI from the BCG view to the raw two-channel view when its action fires. It reads
 * and changes the owner's state only through static BCGDemoGUI accessors. The device is put into
 * test mode before the card layout shows the RAW card, with the busy flag raised around both
 * steps.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class RawModeListener2 implements ActionListener {

    private final BCGDemoGUI owner;

    public RawModeListener2(final BCGDemoGUI owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent)
    {
        // A flagged mode change swallows this one event and clears the flag, so the view does not
        // switch.
        if (BCGDemoGUI.isModeChangePending(owner))
        {
            BCGDemoGUI.setModeChangePending(owner, false);
            return;
        }

        // The view switches only from the BCG panel, with nothing pending and no logging
        // active.
        if (!BCGDemoGUI.isBcgPanelShowing(owner))
            return;

        if (BCGDemoGUI.getPendingCommands(owner) > 0)
            return;

        if (BCGDemoGUI.isLogging(owner))
            return;

        BCGDemoGUI.setBusy(true);

        BCGDemoGUI.setBcgMode(false);

        BCGDemoGUI.getDevice(owner).applyTestMode("2 channel mode");

        CardLayout cl = (CardLayout)(BCGDemoGUI.getCardPanel(owner).getLayout());
        cl.show(BCGDemoGUI.getCardPanel(owner), "RAW");

        BCGDemoGUI.setBusy(false);
    }
}
