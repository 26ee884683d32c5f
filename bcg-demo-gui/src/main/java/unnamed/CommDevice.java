package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

/**
 * Base class for device communication.
 */
public abstract class CommDevice {
    
    //
    // Static Data
    //
    
    /** The logger instance. */
    protected static final Logger logger = Logger.getLogger(CommDevice.class.getName());
    
	//
	// Global Data
	//
	
	/** Indicates if the device is open. */
	protected boolean open;
	
	/** Default data size to receive. */
	protected int bufferSize;
	
    /** Pending data over the serial port. */
    protected StringBuilder pending;
    
    /** Read signal semaphore. */
    protected Semaphore readSignal;
    
    /** Received data strings waiting to be read. */
    protected Vector received;
    
    /** Indicates something is present in input stream. */
    protected Semaphore dataAvailable;
    
    /** Number of bytes received. */
    protected int bytesReceived;
    
    /** Lock serializing writes to the device. */
    protected Semaphore writeLock;
    
    /** Number of bytes sent. */
    protected int bytesSent;
    
    /** Block character input. */
    protected boolean ready;
    
    /** Receive buffer so multiple lines can be received. */
    protected ReceiveBuffer buffer;
    
    /** Listeners attached. */
    protected Vector listeners;
    
    /** Data encoding charset. */
    protected Charset charset;
	
	//
	// Methods
	//
	
    /**
     * Initialize the device.
     */
	public CommDevice() {
	    
	    /* Use UTF-8, falling back to the platform default. */
	    try {
	        // UTF-8 is always supported by the JVM, so the fallback exists only as a guard.
	        this.charset = Charset.forName("UTF-8");
	    } catch (Exception e) {
	        this.charset = Charset.defaultCharset(); // ok, too bad...
	    }
        listeners = new Vector();
		open = false;
        ready = false;
        // dataAvailable starts at 0 permits and gains one per queued string, so readString blocks
        // until something is received. Fair semaphores serve waiters in FIFO order.
        dataAvailable = new Semaphore(0, true);
        // One permit makes writeLock a mutex shared by user writes and the heartbeat thread, which
        // keeps packets from interleaving on the stream.
        writeLock = new Semaphore(1, true);
        readSignal = new Semaphore(0, true);
        received = new Vector();
        pending = new StringBuilder();
        // The created TracePanel is not stored; only the effects of its constructor remain.
        new TracePanel();
        bytesSent = 0;
        bytesReceived = 0;
        buffer = new ReceiveBuffer();
	}
	
    /**
     * Adds a listener to the device.
     * @param l the listener to add
     */
    public final void addListener(DataListener l) {
        listeners.add(l);
    }
    
    /**
     * Removes listeners from the device.
     */
    public final void removeListeners() {
        // Removes from the head until empty; a listener added concurrently may survive if it is
        // added after the last check.
        while (listeners.size() > 0) {
            listeners.remove(0);
        }
    }
	
    /**
     * Clears all pending traffic in port queue.
     */
    public final void clearReceived() {
        received.clear();
    }
    
    /**
     * Connects to the given port.
     * @param name the port to connect to 
     * @param verbose if output requested 
     * @return if port is open 
     */
    public abstract boolean openPort(String name, boolean verbose);
    
    /**
     * Connects to the given port with the given baud rate.
     * @param name the port to connect to 
     * @param baud the baud rate
     * @param verbose if output requested 
     * @return if port is open 
     */
    public abstract boolean openPortWithBaud(String name, int baud, boolean verbose);
    
    /**
     * Issues a disconnect action.
     * @param verbose if output requested 
     * @return if port is closed 
     */
    public abstract boolean closePort(boolean verbose);
    
    /**
     * Blocks until data is available and returns the next received string.
     * @return the next received string, or null if none is queued
     * @throws InterruptedException If read fails
     */
    public final String readString() throws InterruptedException {
        // Blocks without a timeout; each permit matches one queued string, but clearReceived drops
        // strings without taking permits, so this can then return null.
        dataAvailable.acquire();
        if (received.size() > 0) {
            return (String)received.remove(0);
        } else {
            return null;
        }
    }
    
    /**
     * Checks if the input buffer is non-empty.
     * @return TRUE if data buffer contains data
     */
    public final boolean hasData() {
        if (received.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Read status of the port.
     * @return TRUE if the data port is currently open
     */
    public boolean isOpen() {
        return this.open;
    }
    
    /**
     * Write a string to the device.
     * @param data the string to write
     * @throws IOException If write fails
     */
    protected abstract void writeString(String data) throws IOException;
    
    /**
     * Write a byte array to the device.
     * @param data the byte array to write
     * @throws IOException If write fails
     */
    protected abstract void writeBytes(byte[] data) throws IOException;
    
    /**
     * Does nothing.
     * @param int1 unused
     * @param int2 unused
     */
    public final void noOp(int int1, int int2) {
    }
    
    /**
     * Sets the receive buffer size to 128 bytes.
     * @param size unused
     */
    public final void setChunkSize(int size) {
        // The size argument is ignored; bufferSize is always set to 128, which affects only
        // ReaderThread objects created afterwards.
        bufferSize = 128;
    }
    
    /**
     * Send a text string to the device, according to
     * current write protocol.
     * 
     * This call is synchronous and will return once the data
     * has been written (or an error occurred).
     * 
     * @param text the text to write 
     * @param delim unused
     */
    public final void writeText(String text, char delim) {
        if (!open) {
            logger.severe("<Error> Device is closed.");
            return;
        }
        try {
            
            // The lock is released only on the normal path. If writeString threw an Error rather
            // than an Exception, the permit would stay taken and the heartbeat would block.
            writeLock.acquire();
            try {
                writeString(text);
                // This counts characters, not encoded bytes.
                bytesSent += text.length();
            } catch (Exception e) {
                logger.severe("Writing data to the device failed " + e.getMessage());
            }
            writeLock.release();
        } catch (InterruptedException ex) {
            logger.severe(ex.getMessage());
        }
    }
    
    /**
     * Writes a byte array to the device, according to
     * current write protocol.
     * 
     * This call is synchronous and will return once the data
     * has been written (or an error occurred).
     * 
     * @param data the bytes to write 
     */
    public final void writeData(byte[] data) {
        if (!open) {
            logger.severe("<Error> Device is closed.");
            return;
        }
        try {
            
            writeLock.acquire();
            try {
                writeBytes(data);
                bytesSent += data.length;
            } catch (Exception e) {
                logger.severe("Writing data to the device failed " + e.getMessage());
            }
            writeLock.release();
        } catch (InterruptedException ex) {
            logger.severe(ex.getMessage());
        }
    }
}
