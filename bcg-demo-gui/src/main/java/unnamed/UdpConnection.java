/*
 * Opens a UDP socket for a target given as host,port and starts a UdpReader thread that passes
 * received datagrams to the shared CommDevice listeners or received queue. With multicast set it
 * joins host as a group on that port; otherwise it binds a datagram socket with broadcast enabled.
 * Sending is not supported: both write methods throw. Failures in openPort and closePort come back
 * as false and are printed only when debug output is asked for.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public final class UdpConnection extends CommDevice {	
    /**
     * These sockets and the multicast flag are package-visible because UdpReader reads them
     * directly and picks the socket by multicast.
     */
    MulticastSocket multicastSocket = null;
    DatagramSocket datagramSocket = null;
    
    private InetAddress address = null;
    private UdpReader reader = null;
    
    boolean multicast = false;
    
	public UdpConnection(boolean flag) {
		multicast = false;
	}
	
    @Override
    public final boolean openPort(String address, boolean bShowDebugMessages)
    {
    	try
    	{
			String hostName = null;
			int portNumber = 0;

    		if(bShowDebugMessages==true)
    			System.err.println("Connecting to UDP target: " + address);
    		
    		String tokens[];
    		// For example "localhost,5000" gives host localhost and port 5000; a bad port number
    		// is turned into the same Invalid target definition exception as a wrong token count.
    		tokens = address.split("\\,");    		    		
    		
    		if(tokens.length == 2)
    		{
    			hostName = tokens[0];
    			
    			try
    			{
    				portNumber = Integer.parseInt(tokens[1]);
    			}
    			catch(NumberFormatException e)
    			{
    				throw new Exception("Invalid target definition");
    			}
    		}
    		else
    			throw new Exception("Invalid target definition");
    		
    		this.address = InetAddress.getByName(hostName);
    		
    		if(multicast)
    		{
	    		multicastSocket = new MulticastSocket(portNumber);
	    		multicastSocket.joinGroup(this.address);
    		}
    		else
    		{
	    		// This constructor binds the socket locally to that port and address, so host must
	    		// name a local address; the socket receives rather than connects.
	    		datagramSocket = new DatagramSocket(portNumber, this.address);
	    		datagramSocket.setBroadcast(true);
    		}
    		
            // start reader
            reader = new UdpReader(this);
            reader.start();
            
			if(bShowDebugMessages==true)
				System.err.println("UDP multicast socket connected");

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
    	}
    	catch(SocketException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    	} 	
    	catch(IOException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    	} 	
    	catch(Exception e)
    	{
    		if(bShowDebugMessages==true)
			{
    			System.err.println("Error: " + e.getLocalizedMessage());
    			e.printStackTrace();
			}
    	}

    	return false;
    }
    
    @Override
    public final boolean openPortWithBaud(String address, int baudRate, boolean bShowDebugMessages)
    {
    	return false;
    }
    
    @Override
    public final boolean closePort(boolean bShowDebugMessages)
    {
    	try
    	{
    		if(reader!=null)
    		{
    			reader.requestStop();
    			reader.interrupt();
    		}
    		
    		if(multicastSocket!=null && address!=null)
    		{
        		// The group is left before the socket closes; closing the socket is what makes the
        		// reader's blocked receive call return with an exception.
        		multicastSocket.leaveGroup(address);
        		multicastSocket.close();
        		multicastSocket = null;
    		}

    		if(datagramSocket!=null)
    		{
        		datagramSocket.close();
        		datagramSocket = null;
    		}
    		
            open = false;
            return true;
    	}
    	catch (IOException e)
    	{
    		if(bShowDebugMessages==true)
    			e.printStackTrace();
    	}
    	
    	catch(SecurityException e)
    	{
    		if(bShowDebugMessages==true)
			{
    			e.printStackTrace();
			}
    	} 	

    	return false;
    }

    @Override
    protected final void writeString(String data)
    {    	
    	// The Exception is checked, but sneakyThrow lets it leave a method that declares none; the
    	// leading throw tells the compiler that control does not go on.
    	throw UdpConnection.<RuntimeException>sneakyThrow(new Exception("Not supported!"));
    }
    
    @Override
    protected final void writeBytes(byte[] data)
    {
    	throw UdpConnection.<RuntimeException>sneakyThrow(new Exception("Not supported!"));
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	// The cast to the type variable is unchecked and erased, so no cast happens at run time
    	// and the original Throwable is thrown as it is.
    	throw (T) thrown;
    }
}
