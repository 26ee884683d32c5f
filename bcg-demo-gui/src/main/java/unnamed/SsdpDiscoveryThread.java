/*
 * Searches the local networks for nodes on a background thread: for IPv4 addresses of interfaces
 * that are up and neither loopback nor virtual, until a node is found, it binds a broadcast socket
 * on the configured port, broadcasts a discover request to port 2000 and reads notify replies
 * until the configured timeout. Each reply that parses, and whose stated IP matches its sender, is
 * queued onto the event dispatch thread as an "ip (hostname)" combo box entry. requestStop and
 * fatal errors end every loop through the shared volatile stop flag. At the end,
 * DiscoveryFinishedTask is posted to either restart the search or clear the wait cursor.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.TrayIcon;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public final class SsdpDiscoveryThread extends Thread
{
    /**
     * Set by requestStop from another thread and polled by the loops.
     */
    private volatile boolean stop = false;
    /**
     * gui and nodeList are read by DiscoveryFinishedTask and StartDiscoveryTask to decide on, and
     * to build, the next search thread.
     */
    final BCGDemoGUI gui;
    /**
     * The combo box is changed only through invokeLater tasks posted by run, never directly from
     * this thread.
     */
    JComboBox nodeList;
    public SsdpDiscoveryThread(BCGDemoGUI gui, JComboBox nodeList) {
       super();
       this.gui = gui;
       this.nodeList = nodeList;
    }
    
    public final void run() {
       BCGDemoGUI.getNotifier(gui).showMessage(gui.getTitle(), "Starting SSDP dicovery", TrayIcon.MessageType.INFO);
       BCGDemoGUI.getLogger().info("Starting SSDP dicovery");
       NetworkInterface networkInterfaceCard;
       DatagramSocket ssdpSocket = null;
       boolean foundAny = false;
       // once a node has been found, no further addresses are searched
       boolean cardDone = false;
       // One retry budget for the whole run: it is set once and only decremented, never reset per
       // address.
       int retries = 5;
       InetAddress localAddress;
       // -1 marks that the socket's original timeout has not been read yet, so nothing is restored
       // for it.
       int timeout = -1;
       Enumeration interfaceCards, inetAddresses;
       // Both properties are required: getProperty returns null when one is missing, and parseInt
       // then throws NumberFormatException before any search begins.
       int port = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.udp.port"));
       // Used as a receive timeout in milliseconds; by DatagramSocket rules, 0 would make each
       // receive wait with no limit.
       int ssdpTimeout = Integer.parseInt(BCGDemoGUI.getProperties(gui).getProperty("demo.ssdp.timeout"));

       try {
          // The stop check lets requestStop or an earlier fatal error end the search between
          // interfaces; a failure of getNetworkInterfaces itself lands in the outer catch.
          for (interfaceCards = NetworkInterface.getNetworkInterfaces(); !stop && interfaceCards.hasMoreElements();) {
             networkInterfaceCard = (NetworkInterface) interfaceCards.nextElement();
             // find ipv4 addresses of this interface card
             try {
                if (networkInterfaceCard.isLoopback() || !networkInterfaceCard.isUp() || networkInterfaceCard.isVirtual()) {
                   // skip loopback interfaces, "down" interfaces and "virtual" interfaces
                   BCGDemoGUI.getLogger().info("Skipping " + networkInterfaceCard.getDisplayName());
                   continue;
                }
             }
             catch (SocketException ex) 
             {
                // A card whose state cannot be queried is logged and skipped instead of ending the
                // whole search.
                BCGDemoGUI.getLogger().severe("SSDP error: " + ex.getLocalizedMessage());
                continue;
             }
             BCGDemoGUI.getLogger().info("Processing interface card " + networkInterfaceCard.getDisplayName());
             inetAddresses = networkInterfaceCard.getInetAddresses();
             // cardDone is never reset, so after the first node is found this loop is skipped for
             // every remaining interface, which is then only logged.
             while (!stop && inetAddresses.hasMoreElements() && !cardDone) {
                localAddress = (InetAddress)inetAddresses.nextElement();
                // skip ipv6 addresses
                String address = localAddress.getHostAddress();
                if (address.contains(".")) {
                   BCGDemoGUI.getLogger().info("Searching with interface " + networkInterfaceCard.getDisplayName() + " IP " + address);
                   try {
                      // Binds to the configured port on this one local address; if binding fails,
                      // for example because the port is taken, the address is skipped.
                      ssdpSocket = new DatagramSocket(port, localAddress);
                      ssdpSocket.setBroadcast(true);
                   } catch (SocketException e) {
                      BCGDemoGUI.getLogger().severe(address + " SSDP error: " + e.getLocalizedMessage());
                      continue;
                   }
                   // Each pass sends one broadcast and then collects replies until a receive times
                   // out, so one pass can yield several notifications.
                   while (retries > 0) { // 5 retries before giving up
                      try {
                         String txMessage = "{\"type\":\"SCS-DISCOVER\"}";
                         byte[] txBuf =  txMessage.getBytes();
                         // register with SCSnode
                         try {
                            // Limited broadcast to the fixed port 2000; a failed send is only
                            // logged, and the receive loop still runs for this pass.
                            DatagramPacket txPkt = new DatagramPacket(txBuf, txBuf.length, InetAddress.getByName("255.255.255.255"), 2000);
                            ssdpSocket.send(txPkt);
                         } catch(Exception e) {
                            BCGDemoGUI.getLogger().severe(address + " SSDP error: " + e.getLocalizedMessage());
                         }
                         // The previous timeout is kept so it can be put back before the socket is
                         // closed.
                         timeout = ssdpSocket.getSoTimeout();
                         // set a user configurable timeout
                         ssdpSocket.setSoTimeout(ssdpTimeout);
                         // some cards return several notifications, so loop over this while timeout
                         while (!stop) {
                            // receive response
                            byte[] rxBuf = new byte[15000];
                            // A fresh zeroed 15000-byte buffer each time, so no bytes of an
                            // earlier reply remain; longer datagrams are cut to this size.
                            DatagramPacket rxPkt = new DatagramPacket(rxBuf, rxBuf.length);
                               // With no packet within ssdpTimeout this throws
                               // SocketTimeoutException, which leaves the receive loop and ends
                               // the pass.
                               ssdpSocket.receive(rxPkt); // will block, but timeout is set
                               if (stop) { // interrupted by user
                                  break;
                               }
                               // validate notification message
                               String notifyMessage = new String(rxPkt.getData()).trim();
                               String notifyStart = "{\"type\":\"SCS-NOTIFY\",\"hostname\":\"";
                               // Anything else is ignored without a log, including this thread's
                               // own discover broadcast if it is received back.
                               if (notifyMessage.startsWith(notifyStart)) {
                                  BCGDemoGUI.getLogger().info(this.getClass().getName() + "Broadcast response from BCG node: " + rxPkt.getAddress().getHostAddress());
                                  String ipa = rxPkt.getAddress().getHostAddress();
                                  int start = -1;
                                  int end = -1;
                                  try {
                                     // A failed field check continues the receive loop, so the
                                     // thread waits for the next reply within the same pass.
                                     if ((start=notifyMessage.indexOf("hostname")) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: No hostname in notification message");
                                        continue;
                                     }
                                     // Skips the 8 letters of hostname plus the three characters
                                     // quote, colon, quote: in "hostname":"n1", start moves from
                                     // the h to the n of n1.
                                     start += 11;
                                     if ((end=notifyMessage.indexOf("\"", start)) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: Failed to find end of hostname in notification message");
                                        continue;
                                     }
                                     String node = notifyMessage.substring(start, end);
                                     // The ip key is searched only after the hostname value;
                                     // adding 5 covers the 2 letters of ip plus quote, colon,
                                     // quote.
                                     if ((start=notifyMessage.indexOf("ip",end)) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: No IP address in notification message");
                                        continue;
                                     }
                                     start += 5;
                                     if ((end=notifyMessage.indexOf("\"", start)) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: Failed to find end of IP address in notification message");
                                        continue;
                                     }
                                     String ip = notifyMessage.substring(start, end);
                                     // A reply is accepted only when the IP it names equals the
                                     // datagram's sender address.
                                     if (!ip.equals(ipa)) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: Notification message IP address did not match to UDP message IP address");
                                        continue;
                                     }
                                     // Unlike ip, mac is searched from the start of the message;
                                     // adding 6 covers its 3 letters plus quote, colon, quote.
                                     if ((start=notifyMessage.indexOf("mac")) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: No MAC address in notification message");
                                        continue;
                                     }
                                     start += 6;
                                     if ((end=notifyMessage.indexOf("\"", start)) == -1) {
                                        BCGDemoGUI.getLogger().severe(address + " SSDP error: Failed to find end of MAC address in notification message");
                                        continue;
                                     }
                                     String mac = notifyMessage.substring(start, end);
                                     final String nodeIdentifier =  ip + " (" + node + ")";
                                     BCGDemoGUI.getLogger().info("Found BCG node: " + nodeIdentifier + ", MAC: " + mac);
                                     // The combo box belongs to the event dispatch thread, so the
                                     // entry is looked up and added there.
                                     SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                           boolean addItem = true;
                                           // Duplicate entries are dropped, so a node that answers
                                           // several broadcasts, or several times per broadcast,
                                           // appears once.
                                           for (int i=0; i<nodeList.getItemCount(); i++) {
                                              if (nodeList.getItemAt(i).equals(nodeIdentifier)) {
                                                 addItem = false;
                                              }
                                           }
                                           if (addItem) {
                                              nodeList.addItem(nodeIdentifier);
                                           }
                                        }
                                     });
                                     foundAny = true;
                                     // Setting cardDone does not end the retry loop; the remaining
                                     // passes still broadcast and read on this socket before the
                                     // address loop ends.
                                     cardDone = true;
                                  } catch(IndexOutOfBoundsException ex) {
                                     BCGDemoGUI.getLogger().severe(address + " SSDP error: " + ex.getLocalizedMessage());
                                  }
                               } // notifyStart
                            } // while timeout
                         } catch (SocketTimeoutException ex) {
                            // Only a timeout on the last pass, after a node was found, sets stop
                            // and ends the search everywhere; any other timeout just leads to the
                            // next pass. With nothing found, the loop simply runs out of retries.
                            if (foundAny && retries == 1) {
                               stop = true;
                               BCGDemoGUI.getLogger().severe(address + " SSDP timeout error, ending search for nodes..");
                            } else {
                               BCGDemoGUI.getLogger().severe(address + " SSDP timeout error..");
                            }
                         } catch (SocketException ex) {
                            // Other socket or I/O errors set stop and end the search; these
                            // catches must stay after the SocketTimeoutException catch, because
                            // that exception is an IOException subclass.
                            BCGDemoGUI.getLogger().severe(address + " SSDP socket error: " + ex.getLocalizedMessage());
                            stop = true;
                         } catch (IOException ex) {
                            BCGDemoGUI.getLogger().severe(address + " SSDP I/O error: " + ex.getLocalizedMessage());
                            stop = true;
                         }
                         // Decremented however the pass ended, so at most five passes run in total
                         // across all addresses.
                         retries--;
                      }
                      // restore socket timeout
                      if (timeout != -1) {
                         try {
                            ssdpSocket.setSoTimeout(timeout);
                         } catch (SocketException ex) {
                            BCGDemoGUI.getLogger().severe(address + " SSDP error: " + ex.getLocalizedMessage());
                         }
                      }
                      // Closing releases the port so that the next address can bind the same port
                      // number.
                      ssdpSocket.close();
                   }
                }
             }
          } catch (SocketException e) {
             // This path returns before the completion notice and the DiscoveryFinishedTask post,
             // so neither runs when the interface list cannot be read.
             BCGDemoGUI.getLogger().severe("SSDP error: " + e.getLocalizedMessage());
             return;
          }
        BCGDemoGUI.getNotifier(gui).showMessage(gui.getTitle(), "SSDP discovery completed", TrayIcon.MessageType.INFO);
        BCGDemoGUI.getLogger().info("SSDP discovery completed");
        // On the event dispatch thread, that task starts a new search when no node is selected and
        // discovery is still pending, and otherwise clears the wait cursor.
        SwingUtilities.invokeLater(new DiscoveryFinishedTask(this));
    }

    /**
     * A thread blocked in receive sees the flag only after a packet arrives or the receive times
     * out.
     */
    public final void requestStop() {
       stop = true;
    }

}
