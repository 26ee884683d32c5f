/*
 * Restarts discovery on the event dispatch thread: registers a new SsdpDiscoveryThread that shares
 * the finished one's GUI and combo box, then starts it; a fresh instance is needed because a
 * Thread can start only once.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

final class StartDiscoveryTask implements Runnable {
        private DiscoveryFinishedTask finishedTask;
        StartDiscoveryTask(DiscoveryFinishedTask finishedTask) {
            this.finishedTask = finishedTask;
        }

        public final void run() {
            BCGDemoGUI.setSsdpThread(finishedTask.discovery.gui, new SsdpDiscoveryThread(finishedTask.discovery.gui, finishedTask.discovery.nodeList));
            BCGDemoGUI.getSsdpThread(finishedTask.discovery.gui).start();
        }       
    }
