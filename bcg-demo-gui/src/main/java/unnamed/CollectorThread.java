/*
 * Runs a daemon loop that reads strings from the device transport and hands each non-null one to
 * the GUI, until stopReading is called or the read is interrupted. When text comes back through
 * processBcgText or processRawText, it is appended to the GUI's shared receive buffer, cut into
 * records at the separator and parsed. A BCG record of ten comma-separated ints goes out as a
 * DeviceInfo via sendCommand, and a raw record of one int via sendInt. A partial record waits in
 * the buffer for a later read. reset clears the buffer and stops polling, and send writes only
 * after startPolling.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Reads the text protocol from the device transport and hands it to the GUI, which passes it back
 * to processBcgText or processRawText by the current mode. Records are cut at the separator.
 */
public final class CollectorThread extends Thread {

    private final BCGDemoGUI gui;
    private volatile boolean stopped;
    private volatile boolean polling;
    /** Null until set: then "\r\n" in BCG mode and "," in raw mode. */
    private volatile String separator;

    public CollectorThread(BCGDemoGUI gui) {
        super("CollectorThread");
        this.gui = gui;
        setDaemon(true);
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                // stopped is checked again after the blocking read, so text that arrived after
                // stopReading is dropped. A RuntimeException is logged and the loop reads again at
                // once.
                String text = BCGDemoGUI.getDevice(gui).getTransport().readString();
                if (stopped) {
                    break;
                }
                if (text != null) {
                    gui.sendText(text);
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                BCGDemoGUI.getLogger().severe("Data collector: " + e);
            }
        }
    }

    public final void stopReading() {
        stopped = true;
    }

    public final void setSeparator(String separator) {
        this.separator = separator;
    }

    private String separator() {
        String current = separator;
        if (current == null) {
            // With no separator set, the mode is asked on each call, so splitting follows a mode
            // switch until setSeparator fixes one.
            current = BCGDemoGUI.isBcgMode() ? "\r\n" : ",";
        }
        return current;
    }

    /** Cuts the complete records off the buffer; what follows the last separator stays. */
    private String[] takeRecords(String text) {
        StringBuilder buffer = BCGDemoGUI.getReceiveBuffer(gui);
        String sep = separator();
        buffer.append(text);
        // Example with separator "\r\n": buffer "a\r\nb\r\nc" gives end 4 and complete "a\r\nb",
        // so the records are a and b, and "c" stays in the buffer for the next read.
        int end = buffer.lastIndexOf(sep);
        if (end < 0) {
            return new String[0];
        }
        String complete = buffer.substring(0, end);
        buffer.delete(0, end + sep.length());
        // Pattern.quote makes the separator literal for split. Empty records between two
        // separators come through as empty strings, and the callers skip them.
        return complete.split(java.util.regex.Pattern.quote(sep));
    }

    public final void processBcgText(String text) {
        for (String record : takeRecords(text)) {
            String line = record.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split(",");
            try {
                // A wrong field count takes the same NumberFormatException path as a bad number,
                // so only this record is logged and skipped and the rest of the batch is still
                // parsed. For example, "0,1,2" has 3 fields and is skipped.
                if (fields.length != 10) {
                    throw new NumberFormatException(fields.length + " fields");
                }
                DeviceInfo info = new DeviceInfo();
                info.field1 = Integer.parseInt(fields[0].trim());
                info.field2 = Integer.parseInt(fields[1].trim());
                info.field3 = Integer.parseInt(fields[2].trim());
                info.field4 = Integer.parseInt(fields[3].trim());
                info.field5 = Integer.parseInt(fields[4].trim());
                info.field6 = Integer.parseInt(fields[5].trim());
                info.field7 = Integer.parseInt(fields[6].trim());
                info.field8 = Integer.parseInt(fields[7].trim());
                info.field9 = Integer.parseInt(fields[8].trim());
                info.field10 = Integer.parseInt(fields[9].trim());
                gui.sendCommand(info);
            } catch (NumberFormatException e) {
                BCGDemoGUI.getLogger().warning("Skipping BCG record \"" + line + "\": " + e.getLocalizedMessage());
            }
        }
    }

    public final void processRawText(String text) {
        for (String record : takeRecords(text)) {
            String value = record.trim();
            if (value.isEmpty()) {
                continue;
            }
            try {
                gui.sendInt(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                BCGDemoGUI.getLogger().warning("Skipping raw record \"" + value + "\"");
            }
        }
    }

    /** Allows send, which asks the device to start sending data. */
    public final void startPolling() {
        polling = true;
    }

    public final void send(String text) {
        // Before startPolling the text is dropped without notice.
        if (polling) {
            BCGDemoGUI.getDevice(gui).getTransport().writeText(text, '\000');
        }
    }

    public final void reset() {
        // Clearing the buffer drops any partial record, so text read before the reset cannot join
        // a record that arrives after it.
        BCGDemoGUI.getReceiveBuffer(gui).setLength(0);
        polling = false;
    }
}
