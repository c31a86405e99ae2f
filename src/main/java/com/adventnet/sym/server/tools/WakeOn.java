/*
 * Sends a Wake-on-LAN magic packet over UDP. The frame is 6 bytes of 0xff followed by the hardware
 * address repeated 16 times. wakeUp resolves the host, builds the frame, sends it 16 times and
 * then blocks for up to 30 seconds. wakeUpSystem wraps this: it skips sending in demo mode and
 * turns any exception into a false return value.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WakeOn {

  private Logger logger = Logger.getLogger(WakeOn.class.getName());
  /**
   * Private lock object used only for the timed wait in wakeUp; no method of this class notifies
   * it.
   */
  private Object obj = new Object();
  
  public void wakeUp(String hostName, String macAddress,int port) throws Exception
  {    
    // Name resolution happens first, so an unknown host throws before any packet is built or sent.
    InetAddress hostInetAddress = InetAddress.getByName(hostName);
    EthernetAddress eAddress = new EthernetAddress (macAddress);
    byte[] framePacket = createFramePacket(eAddress);
    macAddress = eAddress.toString().toLowerCase();
    // Sends the same frame 16 times, each time through a fresh socket opened by sendFramePacket.
    for (int i = 0; i < 16; i++) {
      sendFramePacket(framePacket, hostInetAddress,port);
    }
    // Holds the monitor of obj and waits up to 30 000 ms; with no notify in this class, the call
    // returns when the timeout ends.
    synchronized (obj) {
        obj.wait(30*1000);
    }
  }
  
    private byte[] createFramePacket(EthernetAddress ethernetAddress) 
    {
        byte[] ethernetAddressBytes = ethernetAddress.toBytes();
        // For a 6-byte address the frame is 6 + 16 × 6 = 102 bytes, and the loop copies the
        // address at offsets 6, 12, …, 96.
        byte[] wakeupFrame = new byte[6 + 16 * ethernetAddressBytes.length];
        // first, write 6 times 0xff to the result byte array
        Arrays.fill(wakeupFrame, 0, 6, (byte) 0xff);
        // now repeat the MAC address 16 times
        for (int j = 6; j < wakeupFrame.length; j += ethernetAddressBytes.length) {
            System.arraycopy(ethernetAddressBytes, 0, wakeupFrame, j, ethernetAddressBytes.length);
        }
        return wakeupFrame;
    }
    
    private void sendFramePacket(byte[] framePacket, InetAddress hostAddress,int port) throws SocketException, IOException 
    {
        // Opens one unbound datagram socket per send and closes it in finally, even when send
        // throws.
        DatagramSocket socket = new DatagramSocket();
        try {
            DatagramPacket packet = new DatagramPacket(framePacket, framePacket.length, hostAddress,port);
            socket.send(packet);
        } finally {
            socket.close();
        }
    }
    
    /**
     * Returns true when sending succeeds or when demo mode skips it; it returns false only when
     * wakeUp throws.
     */
    public boolean wakeUpSystem(String address,String mac,int port) {
  		boolean ret = true;
  		try {
  			logger.log(Level.INFO,"========================Sending Magic Packet===============================");
  			logger.log(Level.INFO,"address : {0}   {1}",new Object[]{address,mac});
  			// no magic packet is sent while in demo mode
                        if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
  				// Runs the send on a new instance, so the 30-second wait uses that instance's own
  				// lock and blocks the calling thread.
  				WakeOn wakeon = new WakeOn();
  				wakeon.wakeUp(address,mac,port);
  			} 
  		} catch (Exception ex) {
  			logger.log(Level.WARNING, "==Exception occured while sending magic packet==");
  			ex.printStackTrace();
  			ret = false;
  		}
  		return ret;
  	}  
}
