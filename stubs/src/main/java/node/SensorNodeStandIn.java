/*
 * STAND-IN for the bed sensor node, a device that can't be had here. It keeps the node's state
 * (alias, serial number, mode, parameters, direction, calibration) and answers from that state,
 * with values from a simple model of a person in bed:
 *  - network side: the HTTP JSON API (basic auth), the text data stream and the discovery reply;
 *  - serial side (--serial PATH): the binary frame protocol or the text protocol on a tty, for
 *    example one end of a socat pty pair.
 * Start: java -cp "stubs/target/classes:stubs/target/lib/*" node.SensorNodeStandIn [options]
 */
package node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import jssc.SerialPort;
import jssc.SerialPortException;

public final class SensorNodeStandIn {

    static final String USAGE = "Options: --bind ADDR (127.0.0.1) --properties FILE (etc/demo.properties)"
            + " --defaults a,b,c,d,e,f (100,200,300,400,500,3) --serial PATH --protocol binary|text (binary)";
    // the program always uses these ports; a reboot drops the data connections this long
    static final int HTTP_PORT = 80;
    static final int UDP_PORT = 2000;
    static final int REBOOT_MS = 3000;

    // ---- node state ----
    final String name = "bcg-node-1";
    final String mac = "02:00:5e:10:00:01";
    String alias = "";
    String serialNumber = "1234567890-20";
    volatile int mode;
    volatile int direction = 1;
    int[] defaults;
    int[] parameters;
    // calibration
    int calPhase;
    int calStep = -1;
    int calPolls;
    /** The clock of the records' time field; a timestamp reset restarts it. */
    volatile long start = System.nanoTime();
    final Random random = new Random();
    long recordCount;

    // ---- settings ----
    String bind = "127.0.0.1";
    int dataPort = 8080;
    String user = "";
    String password = "";
    String serialPath;
    boolean binaryProtocol = true;

    volatile ServerSocket dataServer;
    final List<Socket> dataClients = new CopyOnWriteArrayList<Socket>();
    HttpServer httpServer;
    DatagramSocket discoverySocket;
    volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        SensorNodeStandIn node = new SensorNodeStandIn(args);
        node.start();
        System.out.println("Sensor node stand-in running: " + node.describe());
    }

    public SensorNodeStandIn(String... args) throws IOException {
        String propertiesFile = "etc/demo.properties";
        String defaultsText = "100,200,300,400,500,3";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--properties")) {
                propertiesFile = args[i + 1];
            }
        }
        Properties properties = new Properties();
        if (new java.io.File(propertiesFile).isFile()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            }
        }
        user = properties.getProperty("demo.tcp.connection.user", "");
        password = properties.getProperty("demo.tcp.connection.password", "");
        String params = properties.getProperty("demo.tcp.connection.params", "127.0.0.1:8080");
        dataPort = Integer.parseInt(params.substring(params.lastIndexOf(':') + 1).trim());
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) {
                throw new IllegalArgumentException(args[i] + " needs a value. " + USAGE);
            }
            switch (args[i]) {
            case "--bind": bind = value; break;
            case "--defaults": defaultsText = value; break;
            case "--serial": serialPath = value; break;
            case "--protocol": binaryProtocol = !value.equals("text"); break;
            case "--properties": break;
            default: throw new IllegalArgumentException("Unknown option " + args[i] + ". " + USAGE);
            }
            i++;
        }
        defaults = parsePars(defaultsText);
        if (defaults == null) {
            throw new IllegalArgumentException("--defaults takes six comma-separated integers");
        }
        parameters = defaults.clone();
    }

    String describe() {
        if (serialPath != null) {
            return "serial " + serialPath + " (" + (binaryProtocol ? "binary" : "text") + " protocol)";
        }
        return "HTTP " + bind + ":" + HTTP_PORT + ", data " + bind + ":" + dataPort + ", discovery UDP " + UDP_PORT;
    }

    public void start() throws IOException {
        if (serialPath != null) {
            startSerial();
            return;
        }
        startHttp();
        openDataServer();
        startDiscovery();
    }

    public void stop() {
        running = false;
        if (httpServer != null) {
            httpServer.stop(0);
        }
        closeData();
        if (discoverySocket != null) {
            discoverySocket.close();
        }
        if (serialPort != null) {
            try {
                serialPort.closePort();
            } catch (SerialPortException e) {
                // already closed
            }
        }
    }

    static int[] parsePars(String text) {
        String[] parts = text.split(",");
        if (parts.length != 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    static String joinPars(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : ",").append(values[i]);
        }
        return text.toString();
    }

    // ---- the model of a person in bed ----

    double seconds() {
        return (System.nanoTime() - start) / 1e9;
    }

    double heartRate(double t) {
        return 62 + 4 * Math.sin(2 * Math.PI * t / 60);
    }

    double respirationRate(double t) {
        return 14 + 2 * Math.sin(2 * Math.PI * t / 90);
    }

    /** One BCG record: calibration step, HR, RR, stroke volume, HRV, signal strength, presence, movement, time, count. */
    synchronized int[] bcgRecord() {
        double t = seconds();
        int[] record = new int[10];
        record[0] = calStep >= 0 && calStep != 255 ? calStep : 0;
        record[1] = (int) Math.round(heartRate(t));
        record[2] = (int) Math.round(respirationRate(t));
        record[3] = (int) Math.round(70 + 5 * Math.sin(2 * Math.PI * t / 45));
        record[4] = (int) Math.round(50 + 10 * Math.sin(2 * Math.PI * t / 120));
        record[5] = 3;
        record[6] = 1;
        record[7] = random.nextInt(3);
        record[8] = (int) t;
        record[9] = (int) (recordCount++ & 0x7fffffff);
        return record;
    }

    /** A BCG record as the text protocol sends it. */
    String bcgLine() {
        int[] record = bcgRecord();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < record.length; i++) {
            line.append(i == 0 ? "" : ",").append(record[i]);
        }
        return line.append("\r\n").toString();
    }

    /** The AC channel: heart beat and breathing as the sensor sees them, signed by the direction. */
    int rawSample(double t) {
        double beat = 300 * Math.sin(2 * Math.PI * heartRate(t) / 60 * t);
        double breath = 150 * Math.sin(2 * Math.PI * respirationRate(t) / 60 * t);
        double value = beat + breath + random.nextGaussian() * 20;
        return (int) Math.round(direction == 1 ? value : -value);
    }

    /** The DC channel: the bed load, 0 to 1023. */
    int dcSample(double t) {
        return 700 + (int) Math.round(10 * Math.sin(2 * Math.PI * t / 5));
    }

    synchronized void startCalibration(int phase) {
        calPhase = phase;
        calStep = 0;
        calPolls = 0;
    }

    /** Advances the calibration by one step (0, 8, ... 40); after 40 it ends with 255. */
    synchronized int advanceCalibration() {
        if (calStep < 0 || calStep == 255) {
            return calStep;
        }
        calPolls++;
        calStep = calPolls >= 6 ? 255 : calPolls * 8;
        return calStep;
    }

    // ---- HTTP JSON API ----

    void startHttp() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bind), HTTP_PORT), 16);
        httpServer.createContext("/", this::handleHttp);
        httpServer.start();
    }

    void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String expected = "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!user.isEmpty() && !expected.equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"node\"");
                reply(exchange, 401, Json.createObjectBuilder().add("errno", 13).build());
                return;
            }
            JsonObject body = null;
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) {
                try (JsonReader reader = Json.createReader(exchange.getRequestBody())) {
                    body = reader.readObject();
                } catch (RuntimeException e) {
                    reply(exchange, 400, errno(22));
                    return;
                }
            }
            JsonObject answer = answer(exchange.getRequestURI().getPath(), body);
            reply(exchange, answer == null ? 404 : 200, answer == null ? errno(2) : answer);
        } finally {
            exchange.close();
        }
    }

    static JsonObject errno(int errno) {
        return Json.createObjectBuilder().add("errno", errno).build();
    }

    static void reply(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to a GET (body null) or POST of path, or null for an unknown path. */
    synchronized JsonObject answer(String path, JsonObject body) {
        JsonObjectBuilder json = Json.createObjectBuilder();
        switch (path) {
        case "/sys":
            if (body != null) {
                String value = body.getString("alias", null);
                if (value == null || value.length() > 32) {
                    return errno(22);
                }
                alias = value;
                return errno(0);
            }
            return json.add("uuid", "5f0c1e2a-0000-4000-8000-" + mac.replace(":", ""))
                    .add("name", name).add("alias", alias).add("fw_ver", "2.1.0").add("wlan_ver", "7.45.98")
                    .add("fs_ver", "1.4").build();
        case "/sys/mac":
            return json.add("mac", mac).build();
        case "/sys/netinfo":
            return json.add("sta", Json.createObjectBuilder().add("ssid", "bedroom").add("security", "wpa2")
                    .add("channel", 6).add("dhcp", false).add("ip", bind).add("netmask", "255.255.255.0")
                    .add("gateway", bind).add("ipdns1", bind).add("ipdns2", "0.0.0.0")).build();
        case "/sys/fwinfo":
            return json.add("fs_ver", "1.4").add("bfs_ver", "1.3").add("fw_ver", "2.1.0").add("bfw_ver", "2.0.0")
                    .add("dct_ver", "3").add("bdct_ver", "3").add("wlan_ver", "7.45.98").add("boot_ver", "1.0")
                    .add("ota_ver", "1.1").build();
        case "/sys/cmd":
            if (body != null && "reboot".equals(body.getString("cmd", null))) {
                new Thread(this::reboot, "reboot").start();
                return errno(0);
            }
            return errno(22);
        case "/bcg":
            return json.add("version", "BCG 3.2.1").add("mode", mode).add("pars", joinPars(parameters))
                    .add("dir", direction).build();
        case "/bcg/version":
            return json.add("version", "BCG 3.2.1").build();
        case "/bcg/sn":
            if (body != null) {
                String value = body.getString("sn", null);
                if (value == null || value.length() != 13) {
                    return errno(22);
                }
                serialNumber = value;
                return errno(0);
            }
            return json.add("sn", serialNumber).build();
        case "/bcg/mode":
            if (body != null) {
                int value = body.containsKey("mode") ? body.getInt("mode") : -1;
                if (value != 0 && value != 1) {
                    return errno(22);
                }
                mode = value;
                return errno(0);
            }
            return json.add("mode", mode).build();
        case "/bcg/pars":
            if (body != null) {
                int[] values = parsePars(body.getString("pars", ""));
                if (values == null) {
                    return errno(22);
                }
                parameters = values;
                return errno(0);
            }
            return json.add("pars", joinPars(parameters)).build();
        case "/bcg/dir":
            if (body != null) {
                int value = body.containsKey("dir") ? body.getInt("dir") : -1;
                if (value != 0 && value != 1) {
                    return errno(22);
                }
                direction = value;
                return errno(0);
            }
            return json.add("dir", direction).build();
        case "/bcg/cali":
            if (body != null) {
                int phase = body.containsKey("phase") ? body.getInt("phase") : 0;
                if (phase != 1 && phase != 2) {
                    return errno(22);
                }
                startCalibration(phase);
                return errno(0);
            }
            if (calStep < 0) {
                return json.add("status", -2).build();
            }
            int step = advanceCalibration();
            json.add("step", step).add("phase", calPhase);
            if (step == 255) {
                calStep = -1;
                return json.add("status", 0).build();
            }
            return json.add("status", -1).build();
        case "/bcg/cmd":
            String cmd = body == null ? null : body.getString("cmd", null);
            if ("restore".equals(cmd) || "set_default_pars".equals(cmd)) {
                parameters = defaults.clone();
                return errno(0);
            }
            return errno(22);
        default:
            return null;
        }
    }

    // ---- text data stream ----

    void openDataServer() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(bind), dataPort));
        dataServer = server;
        Thread acceptor = new Thread(() -> {
            while (running && !server.isClosed()) {
                try {
                    Socket client = server.accept();
                    dataClients.add(client);
                    new Thread(() -> serveData(client), "data-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "data-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void closeData() {
        try {
            if (dataServer != null) {
                dataServer.close();
            }
        } catch (IOException e) {
            // already closed
        }
        for (Socket client : dataClients) {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
        dataClients.clear();
    }

    /** Drops the data connections and refuses new ones for REBOOT_MS. */
    void reboot() {
        closeData();
        try {
            Thread.sleep(REBOOT_MS);
            if (running) {
                openDataServer();
            }
        } catch (InterruptedException | IOException e) {
            System.err.println("Reboot failed: " + e);
        }
    }

    void serveData(Socket client) {
        Thread drain = new Thread(() -> {
            try {
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[256];
                while (in.read(buffer) >= 0) {
                    // what the client sends is read and ignored
                }
            } catch (IOException e) {
                // closed
            }
        }, "data-drain");
        drain.setDaemon(true);
        drain.start();
        try {
            OutputStream out = client.getOutputStream();
            long nextRecord = 0;
            while (running && !client.isClosed()) {
                // a BCG record a second in mode 0, ten raw samples every 100 ms in mode 1
                StringBuilder text = new StringBuilder();
                if (mode == 0 && System.currentTimeMillis() >= nextRecord) {
                    nextRecord = System.currentTimeMillis() + 1000;
                    text.append(bcgLine());
                } else if (mode == 1) {
                    double t = seconds();
                    for (int i = 0; i < 10; i++) {
                        text.append(rawSample(t + i * 0.01)).append(',');
                    }
                }
                if (text.length() > 0) {
                    out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        } finally {
            dataClients.remove(client);
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ---- discovery ----

    void startDiscovery() throws IOException {
        discoverySocket = new DatagramSocket(null);
        discoverySocket.setReuseAddress(true);
        discoverySocket.bind(new InetSocketAddress(UDP_PORT));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discoverySocket.receive(packet);
                    String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (message.contains("\"SCS-DISCOVER\"")) {
                        answerDiscovery(packet.getAddress(), packet.getPort());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "discovery");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers from the node's own address towards the asker, which is the ip it announces. */
    void answerDiscovery(InetAddress asker, int port) throws IOException {
        InetAddress own;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(asker, port);
            own = probe.getLocalAddress();
        }
        String reply = "{\"type\":\"SCS-NOTIFY\",\"hostname\":\"" + name + "\",\"ip\":\"" + own.getHostAddress()
                + "\",\"mac\":\"" + mac + "\"}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(own, 0))) {
            socket.send(new DatagramPacket(bytes, bytes.length, asker, port));
        }
    }

    // ---- serial line ----

    SerialPort serialPort;
    private final ByteBuffer frameIn = ByteBuffer.allocate(300);
    private final StringBuilder textIn = new StringBuilder();

    void startSerial() throws IOException {
        serialPort = new SerialPort(serialPath);
        try {
            serialPort.openPort();
            serialPort.setParams(230400, 8, 1, 0);
        } catch (SerialPortException e) {
            throw new IOException("Cannot open " + serialPath + ": " + e.getMessage(), e);
        }
        Thread reader = new Thread(() -> {
            while (running) {
                try {
                    byte[] data = serialPort.readBytes();
                    if (data == null) {
                        Thread.sleep(5);
                        continue;
                    }
                    for (byte b : data) {
                        if (binaryProtocol) {
                            frameByte(b);
                        } else {
                            textByte((char) b);
                        }
                    }
                } catch (SerialPortException | InterruptedException e) {
                    return;
                }
            }
        }, "serial-read");
        reader.start();
        new Thread(this::serialStream, "serial-stream").start();
    }

    synchronized void writeSerial(byte[] bytes) {
        try {
            serialPort.writeBytes(bytes);
        } catch (SerialPortException e) {
            System.err.println("Serial write failed: " + e.getMessage());
        }
    }

    /** Sends the data of the current mode, every 10 ms. */
    void serialStream() {
        long nextRecord = 0;
        long nextProgress = 0;
        while (running) {
            long now = System.currentTimeMillis();
            double t = seconds();
            int current = mode;
            if (current == 0 && now >= nextRecord) {
                nextRecord = now + 1000;
                if (binaryProtocol) {
                    ByteBuffer payload = payload(40);
                    for (int value : bcgRecord()) {
                        payload.putInt(value);
                    }
                    writeSerial(frame(0, 0, payload.array()));
                } else {
                    writeSerial(bcgLine().getBytes(StandardCharsets.US_ASCII));
                }
            } else if (current == 1) {
                if (binaryProtocol) {
                    writeSerial(frame(0, 1, payload(4).putInt(rawSample(t)).array()));
                } else {
                    writeSerial((rawSample(t) + ",").getBytes(StandardCharsets.US_ASCII));
                }
            } else if (current == 4 && binaryProtocol) {
                writeSerial(frame(0, 4, payload(8).putInt(rawSample(t)).putInt(dcSample(t)).array()));
            } else if ((current == 2 || current == 3) && now >= nextProgress) {
                nextProgress = now + 1000;
                serialCalibrationStep(current - 1);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One second of a serial calibration: progress frames, or BCG records whose field 0 is the step. */
    void serialCalibrationStep(int phase) {
        int step;
        synchronized (this) {
            if (calStep < 0 || calPhase != phase) {
                startCalibration(phase);
                step = 0;
            } else {
                step = advanceCalibration();
            }
        }
        if (binaryProtocol) {
            writeSerial(frame(0, 2, new byte[] { 0, (byte) step, 0 }));
        } else if (step != 255) {
            writeSerial(bcgLine().getBytes(StandardCharsets.US_ASCII));
        }
        if (step == 255) {
            synchronized (this) {
                calStep = -1;
                mode = 0;
            }
        }
    }

    static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** 0xFE, payload length, type, id little-endian, payload, XOR of all bytes before. */
    public static byte[] frame(int type, int id, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) type;
        frame[3] = (byte) id;
        frame[4] = (byte) (id >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        frame[frame.length - 1] = sum;
        return frame;
    }

    void frameByte(byte b) {
        if (frameIn.position() == 0 && b != (byte) 0xFE) {
            return;
        }
        frameIn.put(b);
        int length = frameIn.position();
        if (length >= 2 && length == (frameIn.get(1) & 0xFF) + 6) {
            byte[] frame = new byte[length];
            frameIn.flip();
            frameIn.get(frame);
            frameIn.clear();
            byte sum = 0;
            for (int i = 0; i < frame.length - 1; i++) {
                sum ^= frame[i];
            }
            if (sum == frame[frame.length - 1] && frame[2] == 1) {
                int id = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
                byte[] payload = java.util.Arrays.copyOfRange(frame, 5, frame.length - 1);
                byte[] reply = request(id, payload);
                if (reply != null) {
                    writeSerial(frame(1, id | 0x8000, reply));
                }
            }
        }
    }

    /** The reply payload to a binary request, or null for an unknown id. */
    synchronized byte[] request(int id, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        byte ok = 0;
        byte failed = 1;
        switch (id) {
        case 512: // reset
            mode = 0;
            calStep = -1;
            return new byte[] { ok };
        case 513: // firmware
            return "BCG 3.2.1".getBytes(StandardCharsets.US_ASCII);
        case 514: // clear timestamp
            start = System.nanoTime();
            return new byte[] { ok };
        case 515: // set mode
            if (payload.length != 1 || payload[0] < 0 || payload[0] > 8) {
                return new byte[] { failed };
            }
            mode = payload[0];
            if (mode == 2 || mode == 3) {
                calStep = -1;
            }
            return new byte[] { ok };
        case 516: // get mode
            return new byte[] { (byte) mode };
        case 517: // set parameters: five ints and a byte
            if (payload.length != 21) {
                return new byte[] { failed };
            }
            int[] values = new int[6];
            for (int i = 0; i < 5; i++) {
                values[i] = in.getInt();
            }
            values[5] = in.get();
            parameters = values;
            return new byte[] { ok };
        case 518: // get parameters
            ByteBuffer out = payload(21);
            for (int i = 0; i < 5; i++) {
                out.putInt(parameters[i]);
            }
            return out.put((byte) parameters[5]).array();
        case 519: // set default parameters
            parameters = defaults.clone();
            return new byte[] { ok };
        case 520: // set direction: 0 normal, 1 inverted
            if (payload.length != 1 || (payload[0] != 0 && payload[0] != 1)) {
                return new byte[] { failed };
            }
            direction = payload[0] == 0 ? 1 : 0;
            return new byte[] { ok };
        case 521: // get direction
            return new byte[] { (byte) (direction == 1 ? 0 : 1) };
        default:
            return null;
        }
    }

    void textByte(char c) {
        if (c == ';') {
            String reply = textCommand(textIn.toString().trim());
            textIn.setLength(0);
            if (reply != null) {
                writeSerial((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
        } else if (textIn.length() < 200) {
            textIn.append(c);
        }
    }

    /** Runs a text command (without its ";") and returns the reply line. */
    synchronized String textCommand(String command) {
        switch (command) {
        case "md0": mode = 0; return "md0 OK";
        case "md1": mode = 1; return "md1 OK";
        case "cal1": mode = 2; calStep = -1; return "cal1 OK";
        case "cal2": mode = 3; calStep = -1; return "cal2 OK";
        case "get_par": return "par," + joinPars(parameters);
        case "fw": return "fw,BCG 3.2.1";
        case "rst": mode = 0; calStep = -1; return "rst OK";
        case "clk0": start = System.nanoTime(); return "clk0 OK";
        case "rst_par": parameters = defaults.clone(); return "rst_par OK";
        default:
        }
        if (command.startsWith("set_par,")) {
            // to micro g, var levels 1 and 2, stroke volume, signal range: the tentative stroke
            // volume is left as it is
            String[] parts = command.substring(8).split(",");
            try {
                if (parts.length == 5) {
                    int[] values = parameters.clone();
                    values[5] = Integer.parseInt(parts[0].trim());
                    values[0] = Integer.parseInt(parts[1].trim());
                    values[1] = Integer.parseInt(parts[2].trim());
                    values[2] = Integer.parseInt(parts[3].trim());
                    values[4] = Integer.parseInt(parts[4].trim());
                    parameters = values;
                    return "set_par OK";
                }
            } catch (NumberFormatException e) {
                // falls through to the error
            }
            return "set_par failed";
        }
        return "unknown command " + command;
    }
}
