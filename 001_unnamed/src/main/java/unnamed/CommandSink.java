package unnamed;

/**
 * Output operations for sending text, commands and structured values to a device.
 */
public interface CommandSink {
    void sendText(String text);

    void sendCommand(DeviceInfo command);

    void sendInt(int value);

    void sendPair(int first, int second);

    void sendFrame(FrameData frame);

    void sendTag(String tag);

    /**
     * The value is boxed Integer, so it may be null.
     */
    void sendTagged(int category, String tag, Integer value);

    void sendRange(Pair range);

    void sendLabel(String label);

    void sendKeyValue(String key, String value);
}
