/*
 * Runs a thread that reads the owner's JavaD2xx handle into one reused buffer, sleeping 1 ms
 * between reads. Each non-empty read is counted in bytesReceived and queued as text in the owner's
 * received queue with one dataAvailable permit. Unlike the TCP and UDP readers, it passes nothing
 * to DataListeners.
 */
package unnamed;

import javad2xx.JavaD2xx.JavaD2xxException;

public final class UsbReader extends Thread
{
    private byte[] buffer;
    private volatile boolean stopped;
    private UsbConnection owner;
    
	public UsbReader(UsbConnection provider)
	{
		super();
		
		owner = provider;
		
		if(owner.bufferSize==0)
			owner.bufferSize = 1024;

		buffer = new byte[owner.bufferSize];
		stopped = false;
	}
	
	@Override
	public final void run()
	{
		int length = 0;		
		
		while(!stopped)
		{
			try
			{
				if(!owner.open)
				{
					try { Thread.sleep(1); } catch (InterruptedException e) { }
					continue;
				}
				
				length = owner.usbAccess.read(buffer, owner.bufferSize);
				// A stop requested during the read discards whatever that read returned.
				if(stopped)
					return;
				
				if(length > 0)
				{
					owner.bytesReceived += length;

					try
					{
						String value = new String(buffer, 0, length, owner.charset);
						owner.received.add(value);
						owner.dataAvailable.release();
					}
					catch(IndexOutOfBoundsException e)
					{
						CommDevice.logger.severe(e.getMessage());
					}
				}

				try { Thread.sleep(1); } catch (InterruptedException e) { }
			}
			catch(JavaD2xxException e)
			{
				CommDevice.logger.severe(e.getMessage());
				// closePort clears open and calls requestStop on this reader, so a driver error
				// ends the loop.
				owner.closePort(true);
			}			
		}
	}
	
	public final void requestStop()
	{
		stopped = true;
	}
}
