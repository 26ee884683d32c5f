package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A blocking thread to read from a serial input stream.
 */
public final class ReaderThread extends Thread {
    
    //
    // Global Data
    //
    
    /** The data input stream. */
    private InputStream input;
    
    /** The data buffer. */
    private byte[] buffer;
    
    /** Stop the reader thread. */
    private volatile boolean stopped;
    
    /** Parent data port. */
    private EthernetDevice device;
    
    //
    // Methods
    //
    
    /**
     * Coordinates with data port received list to add data to the received
     * Vector.
     * @param parent the parent data port
     * @param input the input stream 
     */
    public ReaderThread(EthernetDevice parent, InputStream input) {
        super();
        device = parent;
        this.input = input;
        // The default size is written into the device so later readers share it; the buffer still
        // grows per message below.
        if (device.bufferSize == 0) {
            device.bufferSize = 8092;
        }
        buffer = new byte[device.bufferSize];
        stopped = false;
    }
    
    /**
     * @see java.lang.Thread#run()
     */
    public final void run() {
        while (!stopped) {
            try {
                int data = 0, b = 0;
                // 65535 is a marker meaning "length not yet known" until header bytes 2 and 3
                // arrive. For example, a header of 00 02 01 05 gives len 0x105 = 261.
                int len = 65535;
                int msgId = 0;
                // Each frame is read byte by byte until len bytes, counting the header, are in the
                // buffer; -1 at end of stream ends the frame early, and the reader after it.
                while (b < len && ((data = input.read()) != -1)) {
                    if (b != 0) {
                        if (b == 1) {
                            msgId = data;
                        } else if (b == 2) {
                            if (data != 0) {
                                len = data << 8;
                            }
                        } else if (b == 3) {
                            if (len == 65535) {
                                len = data;
                            } else {
                                len += data;
                            }
                        }
                    }
                    // The buffer grows to the announced length so a long frame is not truncated;
                    // the grown buffer is kept for later frames.
                    if (b >= buffer.length) {
                        /* Message is larger than the buffer; grow it to the announced length. */
                        buffer = Arrays.copyOf(buffer, Math.max(len, b + 1));
                    }
                    buffer[b++] = (byte) data;
                }
                // This is updated from the reader thread without synchronization.
                device.bytesReceived += b;
                /* If it was a port data message, remove header and enqueue it. */
                if (msgId == 1) {
                    /* Nothing is done for message id 1. */
                } else if (msgId == 2 && len >= 5) {
                    /* Remove the header and enqueue rest of the data. */
                    int j = 0;
                    for (int i = 4; i < b; i++) {
                        buffer[j++] = buffer[i];
                    }
                    b -= 4;
                    if (b > 0) {
                        /* Enqueue the payload as a string. */
                        try {
                            String resp = new String(buffer, 0, b, device.charset);
                            device.received.add(resp);
                            device.dataAvailable.release();
                        } catch (IndexOutOfBoundsException ioobe) {
                            ioobe.printStackTrace();
                        }
                    }
                }
                if (data == -1) {
                    /* The peer closed the connection: nothing more can be read. */
                    stopped = true;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                stopped = true;
            }
        }
    }
    
    /**
     * Requests the thread to stop, use Thread.interrupt to
     * trigger immediate exception
     */
    public final void requestStop() {
        stopped = true;
    }
}
