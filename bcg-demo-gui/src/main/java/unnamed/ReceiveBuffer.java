package unnamed;

/**
 * Fixed size receive buffer.
 *
 */
public final class ReceiveBuffer {
    
    //
    // Global Data
    //
	
    /** The actual data buffer. */
    private byte[] data;
    
    /** The current length of data. */
    private int length;

    //
    // Methods
    //
    
    /**
     * Initialize the buffer.
     */
    public ReceiveBuffer() {
        // Fixed capacity of 16384 bytes; it never grows.
        data = new byte[16384];
        length = 0;
    }
}
