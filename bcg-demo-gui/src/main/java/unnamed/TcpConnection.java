/*
 * Connects to a TCP target given as host:port, wraps the socket streams in buffers and starts a
 * TcpReader thread that passes incoming data to the shared CommDevice listeners or received queue.
 * The open flag is set last in openPort and cleared in closePort, and it also gates the reader
 * loop. Writes go to the buffered output and are flushed each time. Exceptions in openPort are
 * logged and reported as false rather than thrown.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Logger;

public final class TcpConnection extends CommDevice {
	private Logger log;

    private Socket socket;
    private InputStream input;
    private OutputStream output;

    private TcpReader reader;

	public TcpConnection(Logger log) {
		this.log = log;
    
		socket = null;
		reader = null;
	}
    
    @Override
    public final boolean openPort(String address, boolean bShowDebugMessages)
    {
    	try
    	{
			String hostName = null;
			int portNumber = 0;

    		if(bShowDebugMessages==true)
    			System.err.println("Connecting to TCP target: " + address);
    		
    		String tokens[];
    		// For example "localhost:5000" gives two tokens; a target with no colon or with extra
    		// colons, such as an IPv6 literal, gives a different count and is rejected.
    		tokens = address.split(":");
    		
    		if(tokens.length == 2)
    		{
    			hostName = tokens[0];
    			
    			try
    			{
    				portNumber = Integer.parseInt(tokens[1]);
    			}
    			catch(NumberFormatException e)
    			{
    				log.severe(e.getLocalizedMessage());
    			}
    		}
    		else
    			throw new Exception("Invalid target definition");
    		
    		InetAddress iNetAddr = InetAddress.getByName(hostName);
    		
    		InetSocketAddress socketAddr = new InetSocketAddress(iNetAddr, portNumber);
            socket = new Socket();
            // The connect attempt gives up after 2000 ms with a timeout, which is handled in the
            // IOException branch.
            socket.connect(socketAddr, 2000);
            socket.setKeepAlive(true);
    		
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
            
            // start reader
            reader = new TcpReader(this, input);
            reader.start();
            
			if(bShowDebugMessages==true)
				System.err.println("TCP host connected");

			// The reader is already running but sleeps 1 ms per loop while open is false, so it
			// starts reading only from here.
			open = true;
    		return true;
    	}
    	catch(SecurityException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    		
    		log.severe(e.getLocalizedMessage());
    	}
    	catch(SocketException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    		
    		log.severe(e.getLocalizedMessage());
    	} 	
    	catch(IOException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    		
    		log.severe(e.getLocalizedMessage());
    	} 	
    	catch(Exception e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    		
    		log.severe(e.getLocalizedMessage());
    	}

    	return false;
    }
    
    @Override
    public final boolean openPortWithBaud(String address, int baudRate, boolean bShowDebugMessages)
    {    	    	
    	// Returns false without opening anything; a TCP target is opened only through openPort.
    	return false;
    }
    
    @Override
    public final boolean closePort(boolean bShowDebugMessages)
    {
    	try
    	{
    		// Stopping the reader before the streams close means its loop ends once its blocked
    		// read returns or fails.
    		if(reader!=null)
    		{
    			reader.requestStop();
    			reader.interrupt();
    		}
    		
    		if(output!=null)
    		{
    			output.close();
    			output = null;
    		}

    		if(input!=null)
    		{
    			input.close();
    			input = null;
    		}

    		if(socket!=null)
    		{
    			socket.close();
    			// Each field is nulled after closing, so a repeated call skips these steps and
    			// still returns true.
    			socket = null;
    		}
    		
            open = false;
    	}
    	catch (IOException e)
    	{
    		if(bShowDebugMessages==true)
    			e.printStackTrace();

    		log.severe(e.getLocalizedMessage());
    		return false;
    	}

    	return true;
    }

    @Override
    protected final void writeString(String data) throws IOException
    {
		// output is null until openPort succeeds and again after closePort, so a write at those
		// times throws NullPointerException.
		output.write(data.getBytes(charset));
		output.flush();
    }
    
    @Override
    protected final void writeBytes(byte[] data) throws IOException
    {
		output.write(data);
		output.flush();
    }
}
