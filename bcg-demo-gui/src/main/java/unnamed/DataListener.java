package unnamed;

/**
 * Interface for listening device data.
 */
public interface DataListener {
    
    //
    // Methods
    //
    
    /**
     * Called when data has been received from the device.
     * @param bytes the data received over the stream
     * @param length the length of the data read
     */
    void onData(byte[] bytes, int length);
}
