package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.Test;

import jssc.SerialPort;
import jssc.SerialPortEvent;

/** Job 22: the other transports of BcgDevice, with the test playing the peer. */
public class TransportsTest {

    static final Logger LOGGER = Logger.getLogger("TransportsTest");

    /** Reads what the device queued until it holds the expected text. */
    static String readUntil(BcgDevice device, String expected) throws Exception {
        StringBuilder text = new StringBuilder();
        Harness.waitFor(expected, 5000, () -> {
            if (device.getTransport().hasData()) {
                text.append(device.getTransport().readString());
            }
            return text.toString().contains(expected);
        });
        return text.toString();
    }

    @Test
    public void ethernetSerialServerFramesWithLengthHeader() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BcgDevice device = new BcgDevice(2, false, LOGGER);
            assertTrue(device.openPort("127.0.0.1," + server.getLocalPort(), false));
            try (Socket peer = server.accept()) {
                device.sendAndRead("fw;", false);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                byte[] header = new byte[4];
                in.readFully(header);
                if (header[1] == 1) { // a heartbeat 00 01 00 04 may come first
                    in.readFully(header);
                }
                assertArrayEquals(new byte[] { 0, 2, 0, 7 }, header);
                byte[] payload = new byte[3];
                in.readFully(payload);
                assertEquals("fw;", new String(payload, StandardCharsets.US_ASCII));
                OutputStream out = peer.getOutputStream();
                out.write(new byte[] { 0, 2, 0, 13, 'B', 'C', 'G', ' ', '3', '.', '2', '.', '1' });
                out.flush();
                assertEquals("BCG 3.2.1", readUntil(device, "BCG 3.2.1"));
            }
            // the peer has closed: the reader ends instead of spinning on the end of stream
            Harness.waitFor("reader end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread instanceof ReaderThread));
            assertTrue(device.closePort(false));
        }
    }

    @Test
    public void ethernetAddressWithoutPortUsesPort10001() throws Exception {
        try (ServerSocket server = new ServerSocket(10001, 1, InetAddress.getLoopbackAddress())) {
            BcgDevice device = new BcgDevice(2, false, LOGGER);
            assertTrue(device.openPort("127.0.0.1", false));
            server.accept().close();
            assertTrue(device.closePort(false));
        }
    }

    @Test
    public void udpDatagramsAreRead() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        BcgDevice device = new BcgDevice(4, false, LOGGER);
        assertTrue(device.openPort("127.0.0.1," + port, false));
        try (DatagramSocket peer = new DatagramSocket()) {
            byte[] reply = "0,61,14,70,50,3,1,0,5,6".getBytes(StandardCharsets.US_ASCII);
            peer.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), port));
        }
        assertEquals("0,61,14,70,50,3,1,0,5,6", readUntil(device, "0,6"));
        assertTrue(device.closePort(false));
    }

    @Test
    public void serialLineOpensAgainAfterAnErrorEvent() throws Exception {
        Path dir = Files.createTempDirectory("serial");
        Process socat = Harness.cable(dir);
        try {
            String line = dir.resolve("ttyA").toString();
            SerialDevice device = new SerialDevice();
            assertTrue(device.openPort(line, false));
            device.serialEvent(new SerialPortEvent(line, SerialPortEvent.ERR, 0));
            assertFalse(device.isOpen());
            device.closePort(false);
            assertTrue(device.openPort(line, false));
            assertTrue(device.closePort(false));
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void usbDeviceIsTheSerialLineOfTheDriver() throws Exception {
        Path dir = Files.createTempDirectory("usb");
        Process socat = Harness.cable(dir);
        SerialPort peer = new SerialPort(dir.resolve("ttyB").toString());
        try {
            peer.openPort();
            System.setProperty("javad2xx.port", dir.resolve("ttyA").toString());
            BcgDevice device = new BcgDevice(0, false, LOGGER);
            assertTrue(device.openPort("0", false));
            device.sendAndRead("fw;", false);
            assertEquals("fw;", new String(peer.readBytes(3, 5000), StandardCharsets.US_ASCII));
            peer.writeString("BCG 3.2.1");
            assertEquals("BCG 3.2.1", readUntil(device, "BCG 3.2.1"));
            assertTrue(device.closePort(false));
        } finally {
            peer.closePort();
            socat.destroy();
        }
    }
}
