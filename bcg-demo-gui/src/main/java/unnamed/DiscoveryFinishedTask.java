package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.SwingUtilities;

/**
 * Runs on the event dispatch thread after a discovery ends. It starts another discovery, or clears
 * the wait cursor.
 */
final class DiscoveryFinishedTask implements Runnable {
        final SsdpDiscoveryThread discovery;
        DiscoveryFinishedTask(SsdpDiscoveryThread discovery) {
            this.discovery = discovery;
        }

        public final void run() {
            // If nothing is selected and discovery is still pending, a new search starts. The wait
            // cursor stays on.
            if (discovery.nodeList.getSelectedIndex() == -1 && BCGDemoGUI.isDiscoveryPending(discovery.gui)) {
               // no node selected yet while discovery is still pending: start another search
               SwingUtilities.invokeLater(new StartDiscoveryTask(this));
               return;
            }
            BCGDemoGUI.getFrame(discovery.gui).setCursor(null); //turn off the wait cursor
        }       
    }
