package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A serial device over TCP/IP.
 */
public final class EthernetDevice extends CommDevice {
    
    //
    // Global Data
    //
    
    /** The socket associated with the communication stream. */
    private Socket socket;
    
    /** The input stream. */
    private InputStream input;
    
    /** The output stream. */
    private OutputStream output;
    
    /** Reads from the input stream and puts data in the receive buffer. */
    private ReaderThread reader;
    
    /* Sends a heartbeat to the target to ensure the connection is kept living. */
    private HeartbeatThread heartbeat;
    
    //
    // Methods
    //

    /**
     * Constructor for opening the port.
     */
    public EthernetDevice() {
        socket = null;
        reader = null;
        heartbeat = null;
    }
    
    /**
     * @see unnamed.CommDevice#openPort(java.lang.String, boolean)
     */
    @Override
    public final boolean openPort(String address, boolean verbose) {
        try {
            if (verbose) {
                System.err.println("Connecting to Ethernet target: " + address);
            }
            /* Format: <ip-address>,<port-number> */
            String[] toks = address.split("\\,");
            String host = toks[0];
            // Port 10001 is used when the ",port" part is missing or not a number.
            int port = 10001;
            try {
                port = Integer.parseInt(toks[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                // ignore if invalid argument is provided
            }
            // Resolving happens before connecting, so an unknown host fails quickly with
            // UnknownHostException.
            InetAddress server = InetAddress.getByName(host);
            InetSocketAddress destination = new InetSocketAddress(server, port);
            socket = new Socket();
            // The connect timeout is 2000 ms; on expiry SocketTimeoutException is caught below and
            // false is returned.
            socket.connect(destination, 2000);
            if (!socket.isBound()) {
                server = InetAddress.getByName("192.168.128.2");
                destination = new InetSocketAddress(server, port);
                socket.bind(destination);
            }
            socket.setKeepAlive(true);
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
            
            /* Launch reader thread if successful. */
            reader = new ReaderThread(this, input);
            reader.start();
            heartbeat = new HeartbeatThread(this, output, 3000);
            heartbeat.start();
            if (verbose) {
                System.err.println("Ethernet host connected");
            }
            open = true;
            return true;
        } catch (UnknownHostException uhe) {
            if (verbose) {
                System.err.println("Error: " + uhe.getLocalizedMessage());
                uhe.printStackTrace();
            }
        } catch (SocketTimeoutException ste) {
            if (verbose) {
                System.err.println("Error: " + ste.getLocalizedMessage());
                ste.printStackTrace();
            }
        } catch (IOException ioe) {
            if (verbose) {
                System.err.println("Error: " + ioe.getLocalizedMessage());
                ioe.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Not supported over Ethernet.
     */
    @Override
    public final boolean openPortWithBaud(String name, int baud, boolean verbose) {
        return false; /* Not supported. */
    }
    
    /**
     * Closes the socket.
     * @see unnamed.CommDevice#closePort(boolean)
     */
    @Override
    public final boolean closePort(boolean verbose) {
        // Stop flags are set before interrupting, so threads woken from blocking calls see stopped
        // and exit.
        try {
            if (heartbeat != null) {
                heartbeat.requestStop();
                heartbeat.interrupt();
            }
            if (reader != null) {
                reader.requestStop();
                reader.interrupt();
            }
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            open = false;
            return true;
        } catch (IOException ioe) {
            if (verbose) {
                ioe.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Writes a string to the target wrapped in a data packet.
     * @see unnamed.CommDevice#writeString(java.lang.String)
     */
    @Override
    protected final void writeString(String data) throws IOException {
        // The length field counts the 4 header bytes plus one byte per char. For example, "AB"
        // gives len 6, sent as 00 02 00 06 'A' 'B'.
        int len = 4 + data.length(); /* 2 bytes msg id, 2 bytes len */
        output.write(0x00); /* msg id msb */
        output.write(0x02); /* msg id lsb */
        output.write(len / 256);
        output.write(len % 256);
        for (int i = 0; i < data.length(); i++){
            // OutputStream.write keeps only the low 8 bits, so chars above 0xFF are truncated.
            output.write(data.charAt(i));
        }
        output.flush();
        // Interrupting restarts the heartbeat's 3000 ms wait, so a heartbeat follows only after 3
        // s of idleness.
        heartbeat.interrupt();
    }

    /**
     * Byte array writes are not supported over Ethernet.
     * @see unnamed.CommDevice#writeBytes(byte[])
     */
    @Override
    protected final void writeBytes(byte[] data) {
        
    }
}
