/*
 * Listens on a loopback UDP socket while WakeOn.wakeUpSystem sends to it, then checks that the
 * received bytes are six 0xFF bytes followed by the MAC repeated sixteen times. A second test
 * checks that a MAC string which cannot be parsed makes the call return false.
 */
package com.adventnet.sym.server.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Wake on LAN sends the magic packet of the computer's MAC address over UDP. */
class WakeOnTest {

    @Test
    void magicPacketIsSixFFBytesThenTheMacSixteenTimes() throws Exception {
        // Port 0 lets the system choose a free port, which is then handed to the sender.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a ten-second timeout, receive throws instead of hanging when no packet arrives.
            socket.setSoTimeout(10000);
            int port = socket.getLocalPort();
            // wakeUpSystem waits after sending, so it runs aside while the packet is read here
            Thread sender = new Thread(() -> new WakeOn().wakeUpSystem("127.0.0.1", "00-1A-2B-3C-4D-5E", port));
            // A daemon thread, so a sender that is still waiting doesn't keep the JVM alive after
            // the test.
            sender.setDaemon(true);
            sender.start();
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            // 6 + 16 × 6 = 102 bytes.
            assertEquals(102, data.length);
            byte[] ff = new byte[6];
            Arrays.fill(ff, (byte) 0xff);
            assertArrayEquals(ff, Arrays.copyOfRange(data, 0, 6));
            byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
            // Offsets 6, 12, …, 96 hold the sixteen copies of the MAC.
            for (int i = 6; i < data.length; i += 6) {
                assertArrayEquals(mac, Arrays.copyOfRange(data, i, i + 6));
            }
        }
    }

    @Test
    void unparsableMacIsAFailure() {
        // No socket is read here; the failure shows only in the false return.
        assertFalse(new WakeOn().wakeUpSystem("127.0.0.1", "not-a-mac", 9));
    }
}
