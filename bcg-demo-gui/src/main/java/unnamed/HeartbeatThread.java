package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Thread that sends periodic heartbeat.
 */
public final class HeartbeatThread extends Thread {
    
    //
    // Global Data
    //
    
    /** Heartbeat to send for keep alive. */
    private byte[] heartbeatBytes;
    
    /** The output stream. */
    private OutputStream output;
    
    /** Stop the heartbeat thread. */
    private volatile boolean stopped = false;
    
    /** Interval between heartbeats in milliseconds. */
    private int intervalMs;
    
    /** The parent device. */
    private EthernetDevice device;
    
    //
    // Methods
    //

    /**
     * Constructs the heart beat thread.
     * @param parent the parent device
     * @param output the output stream
     * @param intervalMs requested interval; a fixed 3000 ms interval is used
     */
    public HeartbeatThread(EthernetDevice parent, OutputStream output, int intervalMs) {
        super();
        // A heartbeat is a header-only frame with message id 1 and length 4, which the receiver
        // ignores.
        heartbeatBytes = new byte[] {0, 1, 0, 4};
        device = parent;
        this.output = output;
        // The constructor argument is ignored; the interval is always 3000 ms.
        this.intervalMs = 3000; 
    }
    
    /**
     * @see java.lang.Thread#run()
     */
    public final void run() {
        while (!stopped) {
            try {
                // The write lock is held so a heartbeat frame never lands inside a packet being
                // written by writeString.
                device.writeLock.acquire();
                if (output != null) {
                    try {
                        for (int i = 0; i < heartbeatBytes.length; i++) {
                            output.write(heartbeatBytes[i]);
                        }
                        output.flush();
                        device.bytesSent += heartbeatBytes.length;
                    } catch (IOException ioe) {
                        System.err.println("<Error> Faile)d to send heart beat.");
                        ioe.printStackTrace();
                        stopped = true;
                    }
                }
                device.writeLock.release();
            } catch (InterruptedException ie) {
                if (stopped) {
                    ie.printStackTrace();
                }
            }
            /* Sleep for the interval; an interrupt restarts the wait. */
            boolean sleeping = false;
            // An interrupt from writeString sets sleeping back to false, so the full interval
            // starts again and heartbeats are sent only during idle time.
            while (!sleeping && !stopped) {
                try {
                    sleeping = true;
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ie) {
                    if (stopped) {
                        ie.printStackTrace();
                    }
                    sleeping = false;
                }
            }
        }
    }
    
    /**
     * Will gracefully stop next time.
     */
    public final void requestStop() {
        stopped = true;
    }
}
