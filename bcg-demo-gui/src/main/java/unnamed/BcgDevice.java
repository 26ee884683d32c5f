/*
 * Connects to a sensor device over one of several transports and exchanges commands and
 * measurement data with it. Commands go out either as plain text or as binary frames, depending on
 * binaryMode. In binary mode, incoming bytes reach onData from the transport; onData rebuilds
 * frames in a shared buffer, and parseFrame checks and decodes them, then calls every CommandSink
 * in listeners. When the transport is a TcpConnection, a separate group of methods reads and
 * writes device settings as JSON over HTTP on port 80 using HttpJsonClient. openPort or
 * openPortWithBaud must succeed before commands are sent, because only they attach this object to
 * the transport for incoming data.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public final class BcgDevice implements DataListener {
	
	private Logger logger;
	
	private CommDevice transport;

	/**
	 * Holds the frame currently being assembled by onData. A frame is capped at 261 bytes, so only
	 * the start of this array is ever used.
	 */
	private byte[] buffer = new byte[2000];
	/**
	 * Number of bytes collected for the current frame. Zero means onData is waiting for a 0xFE
	 * start byte.
	 */
	private int bufferPos = 0;
	
	/**
	 * Read on every call rather than cached. openPort attaches the listener only if this is true
	 * at that moment, so changing it later does not attach or detach the listener.
	 */
	public boolean binaryMode;
	
	/**
	 * Incremented once for each complete frame handed to parseFrame, whether or not the frame then
	 * passes its checks.
	 */
	private int frameCount;

	/**
	 * Expected to contain only CommandSink objects, because every dispatch loop casts each element
	 * to CommandSink. Callers fill it directly.
	 */
	public Vector listeners;
	
	/**
	 * Keys are the mode numbers carried in binary frames. applyTestMode sends the same number for
	 * the matching value, and the first four values double as text-mode commands.
	 */
	private Map modeNames = new HashMap();
	/**
	 * Maps the error code in type-0, message-5 frames to a label. A code missing from the table
	 * produces null.
	 */
	private Map errorNames = new HashMap();
	
	/**
	 * Sent with every HTTP request made by the TCP-only methods.
	 */
	public String username = null;
	public String password = null;
	/**
	 * HTTP timeout for most requests. The calibration methods pass their own fixed timeouts
	 * instead.
	 */
	private int timeoutMillis = 1000;

	public BcgDevice(int connectionType, boolean binary, Logger logger) {
		this.logger = logger;
		listeners = new Vector();
		modeNames.put(0, "md0;");
		modeNames.put(1, "md1;");
		modeNames.put(2, "cal1;");
		modeNames.put(3, "cal2;");
		modeNames.put(4, "2 channel mode");
		modeNames.put(5, "BCG algorithm test mode");
		modeNames.put(6, "Calibration 1 test mode");
		modeNames.put(7, "Calibration 2 test mode");
		modeNames.put(8, "BCG sensor self test mode");
		errorNames.put(0, "Frame receive timeout");
		errorNames.put(1, "Frame checksum error");
		errorNames.put(2, "Illegal frame length");
		errorNames.put(3, "Frame start not found");
		errorNames.put(255, "Test mode ACK");
		// Connection types: 0 is USB, 1 serial, 2 Ethernet, 3 TCP, 4 UDP. Any other value leaves
		// transport null.
		if (connectionType == 1)
			transport = new SerialDevice();
		else
		if (connectionType == 0)
			transport = new UsbConnection(1000, 2);
		else
		if (connectionType == 2)
			transport = new EthernetDevice();
		else
		if (connectionType == 4)
			transport = new UdpConnection(false);
		else
		if (connectionType == 3)
			transport = new TcpConnection(logger);
		binaryMode = binary;
	}

	// XOR of the first length bytes
	private static byte checksum(byte data[], int length) {
		byte result;
		int j;
		result = 0;
		// Example: the bytes FE 00 01 00 02 give FE^00^01^00^02 = FD.
		for(j = 0; j < length; j++)
			result ^= data[j];

		return result;
	}

	public final boolean openPort(String port, boolean verbose) {
		boolean opened;
		opened = transport.openPort(port, verbose);
		// onData is registered only in binary mode. In text mode, replies are pulled by
		// sendAndRead instead.
		if(opened && binaryMode)
			transport.addListener(this);
		return opened;
	}
	
	public final boolean openPortWithBaud(String port, int baudRate, boolean verbose)
	  {
	    boolean opened = this.transport.openPortWithBaud(port, baudRate, verbose);
	    
	    // Same listener rule as openPort, for transports that take a baud rate.
	    if ((opened) && (this.binaryMode)) {
	      this.transport.addListener(this);
	    }
	    return opened;
	  }

	  public final boolean closePort(boolean verbose)
	  {
	    return this.transport.closePort(verbose);
	  }

	  public final String getSystemInfo(String host)
	  {
	    StringBuffer info = new StringBuffer();
	    // For any transport other than TcpConnection, the result is an empty string.
	    if ((this.transport instanceof TcpConnection))
	    {
	      // Each GET returns a JsonObject. toString on a JSON string value keeps its quotes, for
	      // example "\"abc\"", so replaceAll strips them to leave abc.
	      JsonObject sysInfo = HttpJsonClient.get("http://" + host + ":80" + "/sys", this.username, this.password, this.timeoutMillis);
	      JsonObject bcgInfo = HttpJsonClient.get("http://" + host + ":80" + "/bcg", this.username, this.password, this.timeoutMillis);
	      // Every key read here must be present in the response. JsonObject.get returns null for
	      // an absent key, and the following toString would then throw.
	      String name = sysInfo.get("name").toString().replaceAll("\"", "");
	      info.append("BSN name: " + name + "\n");
	      String alias = sysInfo.get("alias").toString().replaceAll("\"", "");
	      info.append("BSN alias: " + alias + "\n");
	      String firmware = sysInfo.get("fw_ver").toString().replaceAll("\"", "");
	      info.append("BSN firmware: " + firmware + "\n");
	      String bcgVersion = bcgInfo.get("version").toString().replaceAll("\"", "");
	      info.append("BCG Firmware: " + bcgVersion + "\n");
	    }
	    return info.toString();
	  }

	  public final CommDevice getTransport()
	  {
	    return this.transport;
	  }

	  public final String getDeviceDetails(String host)
	  {
	    StringBuffer info = new StringBuffer();

	    // Builds a multi-line report from several HTTP GETs, one line per field. It returns an
	    // empty string when the transport is not TCP.
	    if ((this.transport instanceof TcpConnection)){
	      JsonObject sysInfo = HttpJsonClient.get("http://" + host + ":80" + "/sys", this.username, this.password, this.timeoutMillis);
	      HttpJsonClient.get("http://" + host + ":80" + "/sys/fwinfo", this.username, this.password, this.timeoutMillis);
	      JsonObject macInfo = HttpJsonClient.get("http://" + host + ":80" + "/sys/mac", this.username, this.password, this.timeoutMillis);
	      JsonObject bcgInfo = HttpJsonClient.get("http://" + host + ":80" + "/bcg", this.username, this.password, this.timeoutMillis);
	      JsonObject serialInfo = HttpJsonClient.get("http://" + host + ":80" + "/bcg/sn", this.username, this.password, this.timeoutMillis);
	      JsonObject netInfo = HttpJsonClient.get("http://" + host + ":80" + "/sys/netinfo", this.username, this.password, this.timeoutMillis);
	      String uuid = sysInfo.get("uuid").toString().replaceAll("\"", "");
	      info.append("BSN UUID: " + uuid + "\n");
	      String mac = macInfo.get("mac").toString().replaceAll("\"", "");
	      info.append("BSN MAC: " + mac + "\n");
	      String name = sysInfo.get("name").toString().replaceAll("\"", "");
	      info.append("BSN name: " + name + "\n");
	      String alias = sysInfo.get("alias").toString().replaceAll("\"", "");
	      info.append("BSN alias: " + alias + "\n");
	      String firmware = sysInfo.get("fw_ver").toString().replaceAll("\"", "");
	      info.append("BSN Firmware: " + firmware + "\n");
	      String filesystem = sysInfo.get("fs_ver").toString().replaceAll("\"", "");
	      info.append("BSN Filesystem: " + filesystem + "\n");
	      String wlan = sysInfo.get("wlan_ver").toString().replaceAll("\"", "");
	      info.append("BSN WLAN: " + wlan + "\n");
	      String bcgVersion = bcgInfo.get("version").toString().replaceAll("\"", "");
	      info.append("BCG Firmware: " + bcgVersion + "\n");
	      String serialNumber = serialInfo.get("sn").toString().replaceAll("\"", "");
	      info.append("BCG serial number: " + serialNumber + "\n");
	      // The wireless block is added only when the netinfo response has an "sta" object.
	      // Otherwise only the device lines are returned.
	      JsonObject station = netInfo.getJsonObject("sta");
	      if (station != null)
	      {
	        String ssid = station.get("ssid").toString().replaceAll("\"", "");
	        info.append("Wireless network SSID: " + ssid + "\n");
	        String security = station.get("security").toString().replaceAll("\"", "");
	        info.append("Wireless network security: " + security + "\n");
	        String channel = station.get("channel").toString().replaceAll("\"", "");
	        info.append("Wireless network channel: " + channel + "\n");
	        String dhcp = station.get("dhcp").toString().replaceAll("\"", "");
	        info.append("DHCP: " + dhcp + "\n");
	        String ip = station.get("ip").toString().replaceAll("\"", "");
	        info.append("IP: " + ip + "\n");
	        String netmask = station.get("netmask").toString().replaceAll("\"", "");
	        info.append("Netmask: " + netmask + "\n");
	        String gateway = station.get("gateway").toString().replaceAll("\"", "");
	        info.append("Gateway: " + gateway + "\n");
	        String dns1 = station.get("ipdns1").toString().replaceAll("\"", "");
	        info.append("DNS1: " + dns1 + "\n");
	        String dns2 = station.get("ipdns2").toString().replaceAll("\"", "");
	        info.append("DNS2: " + dns2 + "\n");
	      }
	    }

	    return info.toString();
	  }

	  public final Integer getMeasurementDirection(String host)
	  {
	    // Stays null unless the transport is TCP.
	    Integer direction = null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObject dirInfo = HttpJsonClient.get("http://" + host + ":" + "80" + "/bcg/dir", this.username, this.password, this.timeoutMillis);
	      JsonNumber dirNumber = dirInfo.getJsonNumber("dir");
	      // The "dir" number is narrowed with intValue. It is the same value that
	      // setMeasurementDirection posts.
	      direction = Integer.valueOf(dirNumber.intValue());
	    }
	    return direction;
	  }

	  public final void requestParameters()
	  {
	    if (this.binaryMode) {
	      // Command 518 (0x0206) goes out as a type-1 frame with no payload. The reply arrives
	      // later through onData and is decoded in parseFrame case 518 as a FrameData. In text
	      // mode the reply is not waited for.
	      sendCommand(1, 518);
	    }
	    else {
	      sendAndRead("get_par;", false);
	    }
	  }

	  public final FrameData getParameters(String host)
	  {
	    FrameData frameData = new FrameData();
	    if ((this.transport instanceof TcpConnection))
	    {
	      // "pars" is one comma-separated string of six integers in a fixed order. For example,
	      // "10,20,30,40,50,1" fills varLevel1 through toMicroG with those values.
	      JsonObject parsInfo = HttpJsonClient.get("http://" + host + ":" + "80" + "/bcg/pars", this.username, this.password, this.timeoutMillis);
	      JsonValue pars = parsInfo.get("pars");
	      String str = pars.toString().replaceAll("\"", "");
	      String[] values = str.split(",");
	      // A non-numeric entry throws NumberFormatException, and fewer than six entries throws
	      // ArrayIndexOutOfBoundsException. Both propagate to the caller.
	      frameData.varLevel1 = Integer.valueOf(values[0]);
	      frameData.varLevel2 = Integer.valueOf(values[1]);
	      frameData.strokeVolume = Integer.valueOf(values[2]);
	      frameData.tentativeStrokeVolume = Integer.valueOf(values[3]);
	      frameData.signalRange = Integer.valueOf(values[4]);
	      frameData.toMicroG = Integer.valueOf(values[5]);
	    }

	    return frameData;
	  }

	  public final void requestFirmware()
	  {
	    if (this.binaryMode) {
	      // The firmware reply, response 513, is decoded in parseFrame as a character string.
	      sendCommand(1, 513);
	    }
	    else {
	      sendAndRead("fw;", false);
	    }
	  }

	  public final String getNetworkInfo(String host)
	  {
	    StringBuffer info = new StringBuffer();


	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObject netInfo = HttpJsonClient.get("http://" + host + ":" + "80" + "/sys/netinfo", this.username, this.password, this.timeoutMillis);
	      // "sta" holds the station settings. Without it, the result is the single line "STA: Not
	      // found".
	      JsonObject station = netInfo.getJsonObject("sta");
	      if (station != null)
	      {
	        info.append("SSID: " + station.get("ssid").toString().replaceAll("\"", "") + "\n");
	        info.append("Security: " + station.get("security").toString().replaceAll("\"", "") + "\n");
	        info.append("Channel: " + station.get("channel").toString().replaceAll("\"", "") + "\n");

	        info.append("DHCP: " + station.get("dhcp").toString().replaceAll("\"", "") + "\n");
	        info.append("IP: " + station.get("ip").toString().replaceAll("\"", "") + "\n");
	        info.append("Netmask: " + station.get("netmask").toString().replaceAll("\"", "") + "\n");
	        info.append("Gateway: " + station.get("gateway").toString().replaceAll("\"", "") + "\n");

	        info.append("DNS1: " + station.get("ipdns1").toString().replaceAll("\"", "") + "\n");
	        // The last line has no trailing newline, unlike the lines before it.
	        info.append("DNS2: " + station.get("ipdns2").toString().replaceAll("\"", ""));
	      }
	      else {
	        info.append("STA: Not found");
	      }
	    }
	    return info.toString();
	  }

	  public final boolean isConnected()
	  {
	    // Reports the transport's state only. It does not check the HTTP side.
	    return this.transport.isOpen();
	  }

	  @Override
	  public final void onData(byte[] data, int length)
	  {
	    // Text branch: each received chunk is decoded and forwarded whole. Chunks are not split
	    // into lines or commands.
	    if (!this.binaryMode)
	    {
		  	String charsetName = "UTF-8";

		  	String s;
			try {
				// Decodes as UTF-8. If that throws, it falls back to the platform default charset.
				s = new String(data, 0, length, charsetName);
			} catch (Exception exc) {
				s = new String(data, 0, length);
			}
	      
	      	Iterator iterator1 = listeners.iterator();
	      	
	      	while(iterator1.hasNext()) {
	      		CommandSink commandSink = (CommandSink)iterator1.next();
	      		commandSink.sendText(s);
	      	}
	    }else{
	      // Binary branch: bytes are fed one at a time into buffer, because a frame may be split
	      // across calls or several frames may share one call.
	      for (int i = 0; i < length; i++)
	      {
	        int current = data[i];

	        // collect bytes of a frame that starts with 0xFE
	        if (this.bufferPos > 0) {
	          this.buffer[(this.bufferPos++)] = ((byte)current);
	          // The smallest frame, with no payload, is 6 bytes: start, length, type, two id bytes
	          // and a checksum. The length byte is only acted on once that many bytes are present.
	          if (this.bufferPos >= 6) {
	            int j = this.buffer[1];
	            // The length byte is read as signed. Adding 256 makes it 0..255, so 0xC8 arrives
	            // as -56 and becomes 200.
	            if (j < 0) {
	              j += 256;
	            }
	            // The total frame size is payload plus 6. For example, a length of 4 completes the
	            // frame at 10 bytes.
	            if (this.bufferPos >= j + 6) {
	              parseFrame(this.buffer, this.bufferPos);
	              // The position is reset after parsing, so the next byte in the same chunk must
	              // again be 0xFE to begin a frame.
	              this.bufferPos = 0;
	              this.frameCount += 1;
	            }
	          }
	          // 261 is 255 + 6, the largest size the one-byte length field allows. It keeps
	          // bufferPos within buffer.
	          if (this.bufferPos >= 261)
	            this.bufferPos = 0;
	        } else {
	          // -2 is 0xFE as a signed byte, the only byte that may begin a frame.
	          if (current == -2) {
	            this.buffer[(this.bufferPos++)] = ((byte)current);
	          }
	          else
	          System.out.println("Invalid byte " + Integer.toHexString(current & 0xFF));
	        }
	      }
	    }
	  }

	  private void parseFrame(byte[] frame, int length)
	  {
	    try {
	      // The checksum covers every byte except the last, which carries the expected value.
	      int sum = checksum(frame, length - 1);
	      // Both sides are bytes widened to int with sign extension, so they compare equal exactly
	      // when the bytes match.
	      if (sum != frame[(length - 1)]) {
	        String str = "Checksum error (" + Integer.toHexString(sum & 0xFF) + "):\n";
	        // Builds a dump of each byte as index, character and hex, which is logged and sent to
	        // every listener under the key "Error".
	        for (int j = 0; j < length; j++) {
	          str = str + j + ": " + (char)frame[j] + " (" + 
	            Integer.toHexString(frame[j] & 0xFF) + ")\n";
	        }
	        this.logger.severe(str);
	        Iterator errorIterator = this.listeners.iterator();
	        while (errorIterator.hasNext()) {
	          ((CommandSink)errorIterator.next()).sendKeyValue("Error", str);
	        }
	        return;
	      }
	      // Wraps the whole buffer. Each get advances the position, and multi-byte fields are
	      // little-endian, matching sendFrame.
	      ByteBuffer byteBuffer = ByteBuffer.wrap(frame);
	      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	      // onData begins a frame only on 0xFE, and this check rejects a frame whose first byte is
	      // anything else.
	      int start = byteBuffer.get();
	      if (start != -2) {
	        this.logger.severe("SOF missing");
	        Iterator sofIterator = this.listeners.iterator();
	        while (sofIterator.hasNext()) {
	          ((CommandSink)sofIterator.next()).sendKeyValue("Error", "SOF missing");
	        }
	        return;
	      }

	      // After length, type and the 16-bit id, the position is at offset 5, where the payload
	      // starts.
	      int payloadLength = byteBuffer.get();
	      int frameType = byteBuffer.get();
	      int messageId = byteBuffer.getShort();
	      String str1;
	      // Type 0 frames are data messages selected by messageId 0 to 5. Type 1 frames are
	      // command requests or responses. Other types are ignored.
	      switch (frameType) {
	      case 0:
	        switch (messageId) {
	        case 0: {
	          // Message 0 carries ten 32-bit little-endian integers, 40 payload bytes, which are
	          // copied into DeviceInfo in order.
	          DeviceInfo deviceInfo = new DeviceInfo();
	          deviceInfo.field1 = byteBuffer.getInt();
	          deviceInfo.field2 = byteBuffer.getInt();
	          deviceInfo.field3 = byteBuffer.getInt();
	          deviceInfo.field4 = byteBuffer.getInt();
	          deviceInfo.field5 = byteBuffer.getInt();
	          deviceInfo.field6 = byteBuffer.getInt();
	          deviceInfo.field7 = byteBuffer.getInt();
	          deviceInfo.field8 = byteBuffer.getInt();
	          deviceInfo.field9 = byteBuffer.getInt();
	          deviceInfo.field10 = byteBuffer.getInt();
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendCommand(deviceInfo);
	          }

	          break;
	        }
	        case 1: {
	          int value;
	          // The value width follows the payload length: 4 bytes is read as an int, anything
	          // else as a 16-bit short.
	          if (payloadLength == 4)  {
	            value = byteBuffer.getInt();
	          }
	          else {
	            value = byteBuffer.getShort();
	          }
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendInt(value);
	          }

	          break;
	        }
	        case 2: {
	          // The three bytes are masked to 0..255 before being packed into a Pair.
	          int sensor = byteBuffer.get() & 0xFF;
	          int step = byteBuffer.get() & 0xFF;
	          int status = byteBuffer.get() & 0xFF;
	          Pair pair = new Pair(this, sensor, step, status);
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendRange(pair);
	          }

	          break;
	        }
	        case 3: {
	          int mode = byteBuffer.get();
	          // The mode byte is looked up in modeNames. An unknown mode such as 12 is sent as the
	          // text "12".
	          str1 = (String)this.modeNames.get(mode);
	          if (str1 == null)
	            str1 = String.valueOf(mode);
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendTag(str1);
	          }

	          break;
	        }
	        case 4: {
	          int i1;
	          int i2;
	          // An 8-byte payload holds two ints. Anything else is read as two shorts.
	          if (payloadLength == 8) {
	            i1 = byteBuffer.getInt();
	            i2 = byteBuffer.getInt();
	          }
	          else {
	            i1 = byteBuffer.getShort();
	            i2 = byteBuffer.getShort();
	          }
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendPair(i1, i2);
	          }

	          break;
	        }
	        case 5: {
	          // The error code is masked to 0..255 and then looked up in errorNames.
	          int error = byteBuffer.get() & 0xFF;
	          Iterator iterator = this.listeners.iterator();
	          while (iterator.hasNext()) {
	            ((CommandSink)iterator.next()).sendLabel((String)this.errorNames.get(error));
	          }

	          break;
	        }
	        }

	        break;
	      case 1:
	        // Bit 15 clear marks a request, which is only printed to standard output along with
	        // its bytes. Bit 15 set marks a response.
	        if ((messageId & 0x8000) == 0)
	        {
	          System.out.println("command request " + Integer.toHexString(messageId));
	          for (int i = 0; i < length; i++)
	            System.out.println(i + ": " + (char)frame[i] + " (" + Integer.toHexString(frame[i] & 0xFF) + ")");
	        }
	        else
	        {
	          // responses carry the request id with bit 15 set
	          int responseId;
	          // Clearing bit 15 recovers the request id. For example, 0x8206 becomes 0x0206 = 518,
	          // the reply to requestParameters.
	          switch (responseId = (short)(messageId & 0xFFFF7FFF)) {
	          case 512: {
	            int status = byteBuffer.get();
	            // In status replies, a status byte of 0 means OK and any other value means failed.
	            // The same pattern is used for ids 514, 515, 517, 519, 520, 522, 523 and 525 to
	            // 527.
	            str1 = "Reset " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 513: {
	            str1 = "";
	            // Builds a string of payloadLength characters, casting each byte directly to char
	            // with no charset decoding.
	            int ch = byteBuffer.get();
	            for (int i2 = 0; i2 < payloadLength; i2++) {
	              str1 = str1 + (char)ch;
	              ch = byteBuffer.get();
	            }
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, null);
	            }

	            break;
	          }
	          case 514: {
	            int status = byteBuffer.get();
	            str1 = "Clear timestamp " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 515: {
	            int status = byteBuffer.get();
	            str1 = "Set mode " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 516: {
	            // Listeners are notified only when the mode number is in modeNames, with the mode
	            // name and the number as the value. Unknown modes produce no callback.
	            int mode = byteBuffer.get();
	            str1 = "Get mode: " + mode;
	            if (this.modeNames.get(mode) != null) {
	              str1 = str1 + " (" + (String)this.modeNames.get(Integer.valueOf(mode)) + ")";
	              Iterator iterator = this.listeners.iterator();
	              while (iterator.hasNext()) {
	                ((CommandSink)iterator.next()).sendTagged(responseId, (String)this.modeNames.get(Integer.valueOf(mode)), Integer.valueOf(mode));
	              }
	            }

	            break;
	          }
	          case 517: {
	            int status = byteBuffer.get();
	            str1 = "Set parameters " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 518: {
	            // The payload is five little-endian ints followed by one byte, 21 bytes in total,
	            // in the same field order as the HTTP "pars" string.
	            FrameData frameData = new FrameData();
	            frameData.varLevel1 = byteBuffer.getInt();
	            frameData.varLevel2 = byteBuffer.getInt();
	            frameData.strokeVolume = byteBuffer.getInt();
	            frameData.tentativeStrokeVolume = byteBuffer.getInt();
	            frameData.signalRange = byteBuffer.getInt();
	            frameData.toMicroG = byteBuffer.get();
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendFrame(frameData);
	            }

	            break;
	          }
	          case 519: {
	            int status = byteBuffer.get();
	            str1 = "Set default parameters " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 520: {
	            int status = byteBuffer.get();
	            str1 = "Set measurement direction " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 521: {
	            int status = byteBuffer.get();
	            // Status 0 is reported as normal and any other value as inverted, matching the 0/1
	            // sense of the TCP "dir" value.
	            str1 = "Measurement direction is " + (status == 0 ? "normal" : "inverted");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 522: {
	            int status = byteBuffer.get();
	            str1 = "Set self test pin " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 523: {
	            int status = byteBuffer.get();
	            str1 = "Set serial number " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 524: {
	            str1 = "";
	            // Always reads exactly 13 bytes as characters, regardless of payloadLength, and
	            // passes 0 as the value.
	            for (int i1 = 0; i1 < 13; i1++) {
	              str1 = str1 + (char)byteBuffer.get();
	            }
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(0));
	            }

	            break;
	          }
	          case 525: {
	            int status = byteBuffer.get();
	            str1 = "Set factory defaults " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 526: {
	            int status = byteBuffer.get();
	            str1 = "Set sensor test " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 527: {
	            int status = byteBuffer.get();
	            str1 = "Set payload type " + (status == 0 ? "OK" : "failed");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          case 528: {
	            int status = byteBuffer.get();
	            str1 = "Payload type is " + (status == 0 ? "0" : "1");
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, Integer.valueOf(status));
	            }

	            break;
	          }
	          default: {
	            // Unknown ids are dumped as hex bytes. For example, id 600 with payload 01 FF
	            // gives "Response id=600 data= 1 ff ".
	            str1 = "Response id=" + responseId + " data= ";
	            for (int i1 = 0; i1 < payloadLength; i1++) {
	              str1 = str1 + Integer.toHexString(byteBuffer.get() & 0xFF) + " ";
	            }
	            Iterator iterator = this.listeners.iterator();
	            while (iterator.hasNext()) {
	              ((CommandSink)iterator.next()).sendTagged(responseId, str1, null);
	            }

	            break;
	          }
	          }
	        }

	        break;
	      }
	    }catch (Exception ex) {
	      // Any exception during decoding is logged and sent to listeners as "Error" instead of
	      // propagating back into the transport that called onData.
	      this.logger.severe(ex.getLocalizedMessage());
	      Iterator iterator = this.listeners.iterator();
	      while (iterator.hasNext()) {
	        ((CommandSink)iterator.next()).sendKeyValue("Error", ex.getLocalizedMessage());
	      }
	    }
	  }

	  public final void reset()
	  {
	    // In binary mode, sends command 512, whose reply is case 512 in parseFrame. Otherwise it
	    // sends "rst;" without waiting for a reply.
	    if (this.binaryMode)
	      sendCommand(1, 512);
	    else
	      sendAndRead("rst;", false);
	  }

	  public final JsonObject reboot(String host)
	  {
	    JsonObject response = null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      builder.add("cmd", "reboot");
	      // Posts {"cmd":"reboot"} and returns the parsed JSON reply. It returns null when the
	      // transport is not TCP.
	      response = HttpJsonClient.post("http://" + host + ":80" + "/sys/cmd", this.username, this.password, builder.build(), this.timeoutMillis);
	    }

	    return response;
	  }

	  public final String sendAndRead(String command, boolean waitForReply)
	  {
	    String str = null;
	    // Discards data already received, so that a stale reply is not returned as the answer to
	    // this command.
	    this.transport.clearReceived();
	    this.transport.writeText(command, '\000');
	    if (waitForReply) {
	      try
	      {
	        // Waits a fixed 250 ms once and reads whatever has arrived. There is no retry, so a
	        // slower reply is missed.
	        Thread.sleep(250L);
	      } catch (InterruptedException sleepException) {
	        sleepException.printStackTrace();
	        // Restores the interrupt flag so that code further up the stack can still see the
	        // interruption.
	        Thread.currentThread().interrupt();
	      }
	      // If nothing has arrived, the result stays null. With waitForReply false, the result is
	      // always null.
	      if (this.transport.hasData())
	        try {
	          str = this.transport.readString();
	        } catch (InterruptedException readException) {
	          readException.printStackTrace();
	          Thread.currentThread().interrupt();
	        }
	    }
	    return str;
	  }

	  public final JsonObject sendBcgCommand(String host, String command)
	  {
	    JsonObject response = null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      builder.add("cmd", command);
	      // The command string is posted as {"cmd": command}, and the reply JSON is returned
	      // as-is.
	      response = HttpJsonClient.post("http://" + host + ":80" + "/bcg/cmd", this.username, this.password, builder.build(), this.timeoutMillis);
	    }

	    return response;
	  }

	  public final void sendCommand(int type, int command)
	  {
	    // In text mode nothing is sent. In binary mode the frame always carries type 1 and an
	    // empty payload.
	    if (this.binaryMode)
	      sendFrame(1, command, null);
	  }

	  public final void sendCommandByte(int type, int command, byte value)
	  {
	    if (this.binaryMode)
	      sendFrame(1, command, new byte[] { value });
	  }

	  // frame: 0xFE, payload length, type, command (little endian), payload, checksum
	  public final void sendFrame(int type, int command, byte[] payload)
	  {
	    if (this.binaryMode) {
	      // Six framing bytes plus the payload, the same size onData waits for on the receiving
	      // side.
	      int size = 6 + (payload == null ? 0 : payload.length);
	      byte[] frame = new byte[size];
	      frame[0] = -2;
	      // This is the byte onData reads at index 1 to know when the frame is complete.
	      frame[1] = (byte)(payload == null ? 0 : payload.length);
	      frame[2] = (byte)type;
	      frame[3] = (byte)command;
	      // The command id is written low byte first, matching the little-endian getShort in
	      // parseFrame.
	      frame[4] = (byte)(command >> 8);
	      if (payload != null) {
	        for (int j = 0; j < payload.length; j++)
	          frame[(j + 5)] = payload[j];
	      }
	      // Example: reset, command 512 with no payload, gives FE 00 01 00 02 followed by checksum
	      // FD.
	      frame[(size - 1)] = checksum(frame, size - 1);
	      // Clearing before writing stops previously received data from being read as the reply to
	      // this frame.
	      this.transport.clearReceived();
	      this.transport.writeData(frame);
	    }
	  }

	  public final JsonObject setMeasurementDirection(String host, int direction)
	  {
	    JsonObject response = null;

	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      // Posts {"dir": direction}. getMeasurementDirection reads the same value back.
	      builder.add("dir", direction);
	      response = HttpJsonClient.post("http://" + host + ":" + "80" + "/bcg/dir", this.username, this.password, builder.build(), this.timeoutMillis);
	    }

	    return response;
	  }

	  public final void applyTestMode(String mode)
	  {
	    // Each recognised name maps to the mode byte equal to its key in modeNames, sent as
	    // command 515. Unrecognised names send nothing.
	    if (mode.equals("md0;")) {
	      // For the first four names, text mode sends the name itself as the command and waits for
	      // a reply.
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)0);
	      else
	        sendAndRead(mode, true);
	    }
	    else if (mode.equals("md1;")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)1);
	      else
	        sendAndRead(mode, true);
	    }
	    else if (mode.equals("cal1;")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)2);
	      else
	        sendAndRead(mode, true);
	    }
	    else if (mode.equals("cal2;")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)3);
	      else
	        sendAndRead(mode, true);
	    }
	    else if (mode.equals("2 channel mode")) {
	      // The remaining modes exist only as binary commands, so text mode sends nothing for
	      // them.
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)4);
	    }
	    else if (mode.equals("BCG algorithm test mode")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)5);
	    }
	    else if (mode.equals("Calibration 1 test mode")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)6);
	    }
	    else if (mode.equals("Calibration 2 test mode")) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)7);
	    }
	    else if ((mode.equals("BCG sensor self test mode"))) {
	      if (this.binaryMode)
	        sendCommandByte(1, 515, (byte)8);
	    }
	  }

	  public final JsonObject setMode(String host, int mode)
	  {
	    JsonObject response = null;
	    // Only modes 0 and 1 are accepted. Any other value returns null before any request is
	    // made.
	    if ((mode != 0) && (mode != 1))
	      return null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      builder.add("mode", mode);
	      response = HttpJsonClient.post("http://" + host + ":" + "80" + "/bcg/mode", this.username, this.password, builder.build(), this.timeoutMillis);
	    }

	    return response;
	  }

	  public final JsonObject setParameters(String host, FrameData frameData)
	  {
	    JsonObject response = null;
	    if (frameData == null)
	      return null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      String str = String.valueOf(frameData.varLevel1) + ",";
	      str = str + String.valueOf(frameData.varLevel2) + ",";
	      str = str + String.valueOf(frameData.strokeVolume) + ",";
	      str = str + String.valueOf(frameData.tentativeStrokeVolume) + ",";
	      str = str + String.valueOf(frameData.signalRange) + ",";
	      // toMicroG is narrowed to a byte before formatting, so 200 is written as -56, the same
	      // width as the byte received in parseFrame case 518.
	      str = str + String.valueOf((byte)frameData.toMicroG);
	      builder.add("pars", str);
	      response = HttpJsonClient.post("http://" + host + ":" + "80" + "/bcg/pars", this.username, this.password, builder.build(), this.timeoutMillis);
	    }

	    return response;
	  }

	  public final JsonObject setCalibrationPhase(String host, int phase, int option)
	  {
	    JsonObject response = null;
	    // Only phases 1 and 2 are accepted. Other values return null without a request.
	    if ((phase != 1) && (phase != 2))
	      return null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      builder.add("phase", phase);
	      // This request uses a fixed 5000 ms timeout instead of timeoutMillis.
	      response = HttpJsonClient.post("http://" + host + ":" + "80" + "/bcg/cali", this.username, this.password, builder.build(), 5000);
	    }

	    return response;
	  }

	  public final Stats getCalibrationStatus(String host, int option)
	  {
	    Stats stats = null;
	    if ((this.transport instanceof TcpConnection))
	    {
	      // Uses a fixed 1000 ms timeout. The reply must contain numeric "step", "phase" and
	      // "status" fields, which are copied into a new Stats.
	      JsonObject calibration = HttpJsonClient.get("http://" + host + ":" + "80" + "/bcg/cali", this.username, this.password, 1000);
	      stats = new Stats(this);
	      JsonNumber number = calibration.getJsonNumber("step");
	      stats.step = number.intValue();
	      number = calibration.getJsonNumber("phase");
	      stats.phase = number.intValue();
	      number = calibration.getJsonNumber("status");
	      stats.status = number.intValue();
	    }

	    return stats;
	  }
	}
