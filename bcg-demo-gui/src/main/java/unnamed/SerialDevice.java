/*
 * Opens a named serial port through jssc with 8 data bits, 1 stop bit and no parity, at 230400
 * baud or at a given rate, and registers itself to receive the port's events. Incoming bytes
 * arrive in serialEvent, which passes each chunk to every attached DataListener or, when none is
 * attached, decodes it and queues it in received for readString. Outgoing data passes through the
 * base class's writeText and writeData, which hold writeLock around writeString and writeBytes
 * here. A non-null portName marks the device as connected: opening refuses while it is set, and
 * closing clears it.
 */
package unnamed;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public final class SerialDevice extends CommDevice implements SerialPortEventListener {
    
	//
	// Global Data
	//
	
	/** The underlying serial port. */
	private SerialPort port;
	
	/**
	 * Name of port this object is attached to, or null if
	 * not connected to any.
	 * */
	private String portName;
	
	//
	// Methods
	//

    /**
     * Constructs Serial port object but does not actually open a connection to it.
     */
	public SerialDevice() {
		this.portName = null;
		port = null;
		// The base constructor never sets bufferSize, so it is still the int default 0 here and
		// this step sets 8092.
		if (bufferSize == 0) {
		    bufferSize = 8092;
		}
    }
    
    /**
     * @see unnamed.CommDevice#openPort(java.lang.String, boolean)
     */
	public final boolean openPort(String name, boolean verbose) {
        try {
            logger.info("Opening serial port: " + name);
            // A second open without a close is rejected and returns false without touching the
            // open flag.
            if (this.portName != null) {
                logger.severe("Serial port is connected to " + this.portName);
                return false;
            }
            port = new SerialPort(name);
            port.openPort();
            port.setParams(230400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.addEventListener(this);
            portName = name;
            logger.info("Serial port opened successfully");
            open = true;
        } catch (Exception e) {
            logger.severe("Failed to open serial port " + name);
            logger.severe(e.getMessage());
        }
        // On failure the exception is only logged, and the current open flag is returned, which is
        // false for a device that was never opened.
        return open;
    }
    
    /**
     * @see unnamed.CommDevice#openPortWithBaud(java.lang.String, int, boolean)
     */
	public final boolean openPortWithBaud(String name, int baud, boolean verbose) {
        try {
            logger.info("Opening serial port: " + name);
            if (this.portName != null) {
                logger.severe("Serial port is connected to " + this.portName);
                return false;
            }
            port = new SerialPort(name);
            port.openPort();
            port.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.addEventListener(this);
            portName = name;
            logger.info("Serial port opened successfully");
            open = true;
        } catch (Exception e) {
            logger.severe("Failed to open serial port " + name);
            logger.severe(e.getMessage());
        }
        return open;
    }
    
    /**
     * Closes the port.
     * @return if port is closed 
     */
	public final boolean closePort(boolean verbose) 
	{
		logger.info("Closing serial port " + portName);
		// Closing a device that was never opened, or is already closed, does nothing and returns
		// false.
		if (this.portName == null) 
		{
			return false;
		}
		else
		{
			// The flag is cleared first, so writeText and writeData refuse new writes even if the
			// steps below fail.
			open = false;
			try
			{
				port.removeEventListener();
				logger.info("Serial port data listener removed");
			}
			catch (SerialPortException x)
			{
				logger.severe(x.getLocalizedMessage());
			}
			// The port is closed even when listener removal threw, and portName is cleared in both
			// cases, so a later openPort can proceed.
			try
			{
				port.closePort();
			}
			catch(SerialPortException x)
			{
				logger.severe(x.getLocalizedMessage());
			}
			portName = null;
			logger.info("Serial port is now closed");
			return true;
		}
	}
	
	/**
	 * Returns the list of ports available.
	 * @return an array of strings representing port names
	 */
	public static String[] listPorts() {
	    return SerialPortList.getPortNames();
	}
	
	/**
	 * @see unnamed.CommDevice#isOpen()
	 */
	public final boolean isOpen() {
	    // The port is queried directly instead of the inherited flag, so a port jssc has already
	    // closed reads as not open.
	    if (port == null) {
	        return false;
	    }
	    return port.isOpened();
	}
	
    /**
     * Writes a string over the serial port.
     * @param data the data to write.
     */
    protected final void writeString(String data) throws IOException {
        // Writing to a missing or closed port does nothing and throws nothing.
        if (port != null && port.isOpened()) {
            try {
                port.writeBytes(data.getBytes(charset));
            } catch (SerialPortException spe) {
                // Wrapping the exception as IOException lets the base class's write methods catch
                // and log it.
                throw new IOException(spe);
            }
        }
    }
    
    /**
     * Writes a byte array over the serial port.
     * @param data the data to write.
     */
    protected final void writeBytes(byte[] data) throws IOException {
        if (port != null && port.isOpened()) {
            try {
                port.writeBytes(data);
            } catch (SerialPortException spe) {
                throw new IOException(spe);
            }
        }
    }
    
    /**
     * @see jssc.SerialPortEventListener#serialEvent(jssc.SerialPortEvent)
     */
    public final void serialEvent(SerialPortEvent spe) {
        if (spe.isRXCHAR()) {
            try {
                // For RXCHAR the event value is the number of bytes waiting, and exactly that many
                // are read.
                int len = spe.getEventValue();
                byte[] buf = port.readBytes(len);
                bytesReceived += len;
                /* If there are listeners, call them. */
                if (listeners.size() > 0) {
                    for (Object l : listeners) {
                        DataListener dl = (DataListener) l;
                        dl.onData(buf, len);
                    }
                } else {
                    try {
                        // Each event becomes one string, so a reply arriving as two events, for
                        // example 2 bytes and then 3, is queued as two separate entries.
                        String dataStr = new String(buf, 0, len, charset);
                        received.add(dataStr);
                        // One permit is released per queued string, matching the single acquire in
                        // readString.
                        dataAvailable.release();
                    } catch (IndexOutOfBoundsException ioobe) {
                        logger.severe(ioobe.getMessage());
                    }
                }
            } catch (SerialPortException spe2) {
                logger.severe(spe2.getMessage());
            } catch (NullPointerException npe) {
                logger.severe(npe.getMessage());
            }
        } else if (spe.isCTS()) {
            if (spe.getEventValue() == 1) {
                System.out.println("CTS - ON");
            } else {
                System.out.println("CTS - OFF");
            }
        } else if (spe.isDSR()) {
            if (spe.getEventValue() == 1) {
                System.out.println("DSR - ON");
            } else {
                System.out.println("DSR - OFF");
            }
        } else if (spe.isERR()) {
            // After a port error the line is closed.
            try {
                port.closePort();
                // Clearing port makes isOpen return false, and clearing portName lets openPort
                // open the line again.
                port = null;
                portName = null;
            } catch (SerialPortException spe2) {
                logger.severe(spe2.getLocalizedMessage());
            }
        }
    }
}
