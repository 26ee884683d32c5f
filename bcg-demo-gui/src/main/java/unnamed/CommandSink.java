package unnamed;

/**
 * Receives what the device reports: text, BCG records, samples, replies and errors.
 */
public interface CommandSink {
    void sendText(String text);

    void sendCommand(DeviceInfo record);

    void sendInt(int sample);

    void sendPair(int first, int second);

    void sendFrame(FrameData parameters);

    void sendTag(String mode);

    /**
     * The status is boxed Integer, so it may be null.
     */
    void sendTagged(int responseId, String message, Integer status);

    void sendRange(Pair progress);

    void sendLabel(String error);

    void sendKeyValue(String title, String message);
}
