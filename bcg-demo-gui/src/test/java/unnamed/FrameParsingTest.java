/*
 * Feeds byte chunks straight into a binary-protocol BcgDevice through onData and records, as one
 * string per call, what the device hands to a listening CommandSink. The cases cover a frame
 * preceded by stray bytes and split between two reads, a frame with its last byte corrupted, and
 * replies keyed by request id, where only ids with bit 15 set produce a message.
 */
package unnamed;

import static node.SensorNodeStandIn.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

/** The binary frames of the serial protocol as BcgDevice parses them. */
public class FrameParsingTest {

    /** Records what the device hands on. */
    static final class Sink implements CommandSink {
        final List<String> calls = new ArrayList<String>();

        public void sendText(String text) { calls.add("text " + text); }
        /**
         * Only fields 1, 2 and 10 are recorded, which is enough to check the order and that the
         * last of the ten ints was read.
         */
        public void sendCommand(DeviceInfo i) { calls.add("record " + i.field1 + "," + i.field2 + "," + i.field10); }
        public void sendInt(int value) { calls.add("int " + value); }
        public void sendPair(int first, int second) { calls.add("pair " + first + "," + second); }
        public void sendFrame(FrameData frame) { calls.add("pars " + frame.varLevel1 + "," + frame.toMicroG); }
        public void sendTag(String tag) { calls.add("tag " + tag); }
        public void sendTagged(int category, String tag, Integer value) { calls.add(category + " " + tag + " " + value); }
        public void sendRange(Pair range) { calls.add("range " + range.step + "," + range.status); }
        public void sendLabel(String label) { calls.add("label " + label); }
        public void sendKeyValue(String key, String value) { calls.add(key + " " + value); }
    }

    /**
     * Each call builds a fresh device, so no buffered bytes carry over between tests; the chunks
     * are passed in order, each with its full length.
     */
    static Sink parse(byte[]... chunks) {
        BcgDevice device = new BcgDevice(1, true, Logger.getLogger("FrameParsingTest"));
        Sink sink = new Sink();
        device.listeners.add(sink);
        for (byte[] chunk : chunks) {
            device.onData(chunk, chunk.length);
        }
        return sink;
    }

    @Test
    public void recordSplitAcrossReadsAfterBytesBeforeTheStart() {
        // Ten little-endian ints 0 to 9, with the second one set to 61, so the record is expected
        // as 0,61,9.
        ByteBuffer payload = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 10; i++) {
            payload.putInt(i == 1 ? 61 : i);
        }
        byte[] frame = frame(0, 0, payload.array());
        // The two bytes before the frame start must be skipped. The frame is cut after its third
        // byte, so parsing has to resume in the second chunk.
        byte[] first = new byte[] { 0x11, 0x22, frame[0], frame[1], frame[2] };
        byte[] rest = java.util.Arrays.copyOfRange(frame, 3, frame.length);
        assertEquals(List.of("record 0,61,9"), parse(first, rest).calls);
    }

    @Test
    public void checksumErrorIsReportedAndTheFrameDropped() {
        byte[] frame = frame(0, 1, new byte[] { 1, 0, 0, 0 });
        // XOR with 0x40 flips one bit of the frame's last byte. The test expects a single
        // sendKeyValue call with key Error, whose value starts with Checksum error, and no record.
        frame[frame.length - 1] ^= 0x40;
        List<String> calls = parse(frame).calls;
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("Error Checksum error"));
    }

    @Test
    public void repliesCarryTheRequestIdWithBit15() {
        // Ids 0x8200, 0x8202 and 0x8209 carry bit 15 over 512, 514 and 521 and come out as the
        // three category lines, while 0x0200 lacks bit 15 and yields nothing. The final frame
        // gives range 255,6, so its payload byte (byte) 255 is read unsigned.
        List<String> calls = parse(frame(1, 0x8200, new byte[] { 0 }), frame(1, 0x8202, new byte[] { 1 }),
                frame(1, 0x0200, new byte[] { 0 }), frame(1, 0x8209, new byte[] { 1 }),
                frame(0, 2, new byte[] { 0, (byte) 255, 6 })).calls;
        assertEquals(List.of("512 Reset OK 0", "514 Clear timestamp failed 1",
                "521 Measurement direction is inverted 1", "range 255,6"), calls);
    }
}
