/*
 * Runs a thread that blocks on the owner's socket for each datagram. It passes the datagram to
 * every registered DataListener or, with none registered, adds it to the owner's received queue as
 * UTF-8 text and releases one dataAvailable permit. A zero bufferSize becomes 8092.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Iterator;

public final class UdpReader extends Thread {
    private volatile boolean stopped;
    private UdpConnection owner;
    
    
	public UdpReader(UdpConnection provider) {
		super();
		
		owner = provider;
		
		if(owner.bufferSize==0)
			owner.bufferSize = 8092;

		stopped = false;
	}
	
	@Override
	public final void run() {
		while(!stopped)
		{
			try
			{
				// A fresh zeroed buffer per packet lets listeners keep the array, and the NUL cut
				// below trims the unused tail, so a 5-byte packet yields just those 5 bytes as
				// text.
				byte[] buffer = new byte[owner.bufferSize];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				
				if(owner.multicast)
					owner.multicastSocket.receive(packet);
				else
					owner.datagramSocket.receive(packet);
				
				// send to listeners
				if(owner.listeners.size() > 0)
				{
					Iterator iter = owner.listeners.iterator();
					DataListener listener;
					
					byte[] packetData = packet.getData();
					int packetLen = packet.getLength();
					
					while(iter.hasNext())
					{
						listener = (DataListener)iter.next();
						listener.onData(packetData, packetLen);
					}
				}
				else
				{
					String value = new String(packet.getData(), "UTF-8");
					
					// cut the text at the first NUL character
					int lineIndex = value.indexOf(0);
					if(lineIndex!=-1)
					{
						value = value.substring(0, lineIndex);
					}
					
					owner.received.add(value);
					owner.dataAvailable.release();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A closed socket makes receive throw, which ends the loop; requestStop alone
				// takes effect only after the next packet arrives.
				stopped = true;
			}
		}
	}
	
	public final void requestStop()
	{
		stopped = true;
	}
}
