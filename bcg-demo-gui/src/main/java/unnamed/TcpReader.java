/*
 * Runs a thread that reads the TCP stream into one reused buffer. Each chunk goes to every
 * registered DataListener or, when none is registered, to the owner's received queue as text, with
 * one dataAvailable permit released per chunk.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public final class TcpReader extends Thread {
    private InputStream input;
    private byte[] buffer;
    private volatile boolean stopped;
    private TcpConnection owner;
    
	public TcpReader(TcpConnection provider, InputStream im) {
		super();
		
		owner = provider;
		input = im;
		
		// A zero bufferSize on the owner is replaced by 1024 and written back.
		if(owner.bufferSize==0)
			owner.bufferSize = 1024;

		buffer = new byte[owner.bufferSize];
		stopped = false;
	}
	
	@Override
	public final void run() {
		int length = 0;		
		
		while(!stopped) {
			try {
				if(!owner.open)
				{
					sleep(1);
					continue;
				}
				
				length = input.read(buffer);
				// read returns -1 at end of stream: the peer has closed, so the reader ends.
				if(length < 0)
				{
					stopped = true;
					continue;
				}
				if(length == 0)
				{
					sleep(1);
					continue;
				}
				
				// send to listeners
				if(owner.listeners.size() > 0)
				{
					Iterator iter = owner.listeners.iterator();
					DataListener listener;
					
					while(iter.hasNext())
					{
						listener = (DataListener)iter.next();
						// The same buffer is refilled on the next read, so a listener must copy
						// any bytes it keeps; chunk boundaries follow read, so one message may
						// span chunks.
						listener.onData(buffer, length);
					}
				}
				else
				{
					try {
						String value = new String(buffer, 0, length, owner.charset);
						
						owner.received.add(value);
						owner.dataAvailable.release();
					}
					catch(IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				stopped = true;
				owner.closePort(false);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				stopped = true;
			}
		}		
	}
	
	public final void requestStop() {
		stopped = true;
	}
	
}
