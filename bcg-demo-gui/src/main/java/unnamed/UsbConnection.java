/*
 * Drives an FTDI USB serial device through the JavaD2xx library. openPort or openPortWithBaud
 * opens the device by its number, configures the line and starts a UsbReader thread that polls
 * usbAccess for data. The open flag refuses a second open and tells the reader when to read;
 * closePort clears it, stops the reader and closes the handle. A handle whose setup throws is
 * closed again by releaseHandle.
 */
package unnamed;

import javad2xx.JavaD2xx;
import javad2xx.JavaD2xx.JavaD2xxException;

public final class UsbConnection extends CommDevice
{	
    private UsbReader readerThread;
    /**
     * Package-visible so that UsbReader can read from the same handle.
     */
    JavaD2xx usbAccess;
    
    /**
     * Passed to setLatencyTimer and as the first setTimeouts argument in openPort;
     * openPortWithBaud passes 2 directly and sets no timeouts.
     */
    private int latencyTimer;
    private int timeoutMs;

    public UsbConnection(int vendor, int product)
    {
    	readerThread = null;
    	usbAccess = null;
    	
    	latencyTimer = 2;
    	timeoutMs = 1000;
    }
    
    @Override
    public final boolean openPort(String address, boolean bShowDebugMessages)
    {    
    	boolean returnCode = false;
    	int deviceNumber = 0;
    	
    	logger.info("Opening USB device " + address);
    	
    	try
    	{
    		if (this.open)
            {
                logger.severe("<Error> " + address + " is already open");
                return false;
            }
    		
        	try
    		{
        		// The address is the device number as text, such as "0"; anything else is logged
        		// and refused before a handle is made.
        		deviceNumber = Integer.parseInt(address);
    		}
        	catch(NumberFormatException e)
        	{
        		logger.severe(e.getMessage());
        		return false;
        	}

        	// setup handle
        	usbAccess = new JavaD2xx(deviceNumber);
        	if(bShowDebugMessages)
    			usbAccess.enableDebugMessages();
        	
        	// 4 * 57600 is 230400 baud, fixed for this path; openPortWithBaud takes the rate from
        	// its caller.
        	usbAccess.setBaudRate(4 * 57600);
        	usbAccess.setDataCharacteristics(8, 0, 0);
        	usbAccess.setFlowControl(0, '1', '0');
        	usbAccess.setTimeouts(timeoutMs, 1000);
        	usbAccess.setLatencyTimer(latencyTimer);
        	
            // start reader
        	readerThread = new UsbReader(this);
        	readerThread.start();
            
            open = true;
    	}
    	catch(JavaD2xxException e)
    	{
    		logger.severe("Failed to open USB connection to " + address + " " + e.getMessage());
    		releaseHandle();
    	}
    	
        if (this.open)
        {
            logger.info("USB device opened successfully");

            // Version queries run only after a successful open, and a failure there is logged
            // without undoing the open.
            try
            {
                logger.info(usbAccess.getLibraryVersion());
                logger.info("FTDI driver: " + usbAccess.getFtdiDriverVersion());
            }
            catch(JavaD2xxException e)
            {
            	logger.severe(e.getMessage());            	
            }
            
            returnCode = true;
        }

        return returnCode;
    }
    
    @Override
    public final boolean openPortWithBaud(String address, int baudRate, boolean bShowDebugMessages)
    {
    	boolean returnCode = false;

    	logger.info("Opening USB device " + address);

		try
    	{
    		if (this.open)
            {
                logger.severe("<Error> " + address + " is already open");
                return false;
            }

    		// Here a bad number throws NumberFormatException, which the shared catch below logs
    		// like a driver error.
    		int deviceNumber = Integer.parseInt(address);

    		// setup handle
    		usbAccess = new JavaD2xx(deviceNumber);
    		if(bShowDebugMessages)
				usbAccess.enableDebugMessages();

        	// This path resets the device first and sets the USB transfer sizes, which openPort
        	// does not do.
        	usbAccess.resetDevice();
        	usbAccess.setBaudRate(baudRate);
        	usbAccess.setDataCharacteristics(8, 0, 0);
        	usbAccess.setFlowControl(0, '1', '0');
        	usbAccess.setLatencyTimer(2);
        	usbAccess.setUsbParameters(256, 256);
        	
        	// start reader
        	readerThread = new UsbReader(this);
        	readerThread.start();
            
    		open = true;
    	}
    	catch(JavaD2xxException | NumberFormatException e)
    	{
    		logger.severe("Failed to open USB connection to " + address + " " + e.getMessage());
    		releaseHandle();
    	}

        if (this.open)
        {
            logger.info("USB device opened successfully");

            try
            {
                logger.info(usbAccess.getLibraryVersion());
                logger.info("FTDI driver: " + usbAccess.getFtdiDriverVersion());
            }
            catch(JavaD2xxException e)
            {
            	logger.severe(e.getMessage());            	
            }
            
            returnCode = true;
        }

        return returnCode;
    }
    
    @Override
    public final boolean closePort(boolean bShowDebugMessages)
    {
    	logger.info("Closing USB device");

        if (!this.open)
        {
            logger.severe("<Error> Device is closed.");
            return false;
        }

        // open is cleared before the reader is told to stop, so on its next pass the reader sleeps
        // instead of reading; the reader thread is not joined.
        open = false;
        
        if(readerThread!=null)
        {
        	readerThread.requestStop();
        	readerThread = null;
        }
        
        try
        {
        	// A close error is logged, but the method still drops the handle and reports success.
        	usbAccess.close();
        }
        catch(JavaD2xxException e)
        {
        	logger.severe(e.getMessage());
        }

        logger.info("USB device closed OK");
        usbAccess = null;
        return true;
    }
    
    /** Closes a handle whose setup failed, so the device is not held. */
    private void releaseHandle()
    {
        if (usbAccess != null)
        {
            try
            {
                usbAccess.close();
            }
            catch(JavaD2xxException e)
            {
                logger.severe(e.getMessage());
            }
            usbAccess = null;
        }
    }

    @Override
    protected final void writeString(String str)
    {
        usbAccess.write(str);
    }

    @Override
    protected final void writeBytes(byte[] data)
    {
    	// The bytes are decoded with charset into a String because the handle is written here only
    	// through its String write.
    	usbAccess.write(new String(data, charset));
    }
    
}
