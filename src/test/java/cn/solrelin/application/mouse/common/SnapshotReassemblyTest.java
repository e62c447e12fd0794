/*
 * Checks UdpImageChannel's ReceiveThread and SendThread with loopback sockets set into the
 * channel's fields. frame builds segments the way the channel expects them: a header of six
 * big-endian shorts, a payload XORed with the flag bytes, and a checksum in front. The first test
 * splits a random JPEG into 1400-byte segments and withholds one. It then checks the single
 * unicast request for it, sends a copy with a flipped bit that must be dropped, and then sends the
 * good copy, after which a decoded 80×60 bitmap must reach the callback. The second test marks
 * every slot used so a segment has nowhere to go, then frees slot 5.
 */
package cn.solrelin.application.mouse.common;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/**
 * UdpImageChannel's threads, fed by the test as the PC on 127.0.0.1:5056. The channel is set up as
 * start() does, but with the test's own socket on 127.0.0.1 in place of the joined multicast group.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotReassemblyTest {

    @Test
    public void segmentsAreCheckedUnscrambledAskedForAgainAndJoined() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        LinkedBlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
        // The display callback adds each decoded bitmap to the queue the test polls.
        UdpImageChannel channel = new UdpImageChannel("127.0.0.1", shown::add);
        // Port 0 makes the phone's two sockets take free ports; the PC socket must be on 5056,
        // where the channel sends its requests.
        try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress(loopback, 5056));
                MulticastSocket phone = new MulticastSocket(new InetSocketAddress(loopback, 0));
                DatagramSocket asks = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            channel.multicastSocket = phone;
            channel.unicastSocket = asks;
            channel.peerAddress = loopback;
            channel.running = true;
            new ReceiveThread(channel, (byte) 0).start();
            new SendThread(channel, (byte) 0).start();
            BufferedImage picture = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
            // A fixed seed keeps the noisy picture, and so the JPEG size and segment count, the
            // same on every run while making the JPEG span several segments.
            Random noise = new Random(5);
            for (int i = 0; i < 80 * 60; i++)
                picture.setRGB(i % 80, i / 80, noise.nextInt());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", jpeg);
            byte[] image = jpeg.toByteArray();
            // Rounds up: a 5000-byte image gives (5000 + 1399) / 1400 = 4 segments, the last one
            // 800 bytes.
            int count = (image.length + 1399) / 1400;
            SocketAddress to = phone.getLocalSocketAddress();
            for (int i = 0; i < count; i++)
                if (i != 1) // segment 1 is lost on the way
                    send(pc, frame(count, i, image), to);

            // the phone asks once for what is missing, by unicast to the PC's port
            DatagramPacket ask = new DatagramPacket(new byte[64], 64);
            pc.setSoTimeout(5000);
            // Blocks up to 5000 ms; a timeout fails the test with SocketTimeoutException.
            pc.receive(ask);
            byte[] a = Arrays.copyOf(ask.getData(), ask.getLength());
            // The first two bytes are a big-endian checksum over the bytes after them, computed
            // the same way as a segment's.
            assertEquals(sum(a), (a[0] & 0xFF) << 8 | a[1] & 0xFF);
            // The request carries frame 9 and the segment count among fixed fields; the literal
            // holds count in one byte, so the JPEG must stay under 256 segments.
            assertArrayEquals(new byte[] { 0, 1, 0, 9, 0, (byte) count, 0, 0, 0, 2, 0, 1 }, Arrays.copyOfRange(a, 2, a.length));

            byte[] damaged = frame(count, 1, image);
            // Byte 20 is payload, past the 12-byte header, and flipping 0x10 moves the byte sum by
            // 16, so the checksum no longer matches.
            damaged[20] ^= 0x10;
            send(pc, damaged, to);
            assertNull("a segment failing its checksum is dropped", shown.poll(500, TimeUnit.MILLISECONDS));
            send(pc, frame(count, 1, image), to);
            // The good copy completes the frame, so a decoded bitmap must arrive within 5 seconds.
            Bitmap bitmap = shown.poll(5, TimeUnit.SECONDS);
            assertEquals(80, bitmap.getWidth());
            assertEquals(60, bitmap.getHeight());
        } finally {
            channel.running = false;
        }
    }

    @Test
    public void segmentIsDroppedWhileEverySlotIsHeld() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        UdpImageChannel channel = new UdpImageChannel("127.0.0.1", bitmap -> { });
        try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress(loopback, 0));
                MulticastSocket phone = new MulticastSocket(new InetSocketAddress(loopback, 0))) {
            channel.multicastSocket = phone;
            channel.running = true;
            // No slot is free, so the next segment cannot be placed.
            Arrays.fill(channel.slotUsed, (byte) 1); // every slot holds a frame still waiting for segments
            new ReceiveThread(channel, (byte) 0).start();
            // One full 1400-byte segment of 7s, sent as segment 0 of a 2-segment frame, so the
            // frame stays incomplete.
            byte[] image = new byte[1400];
            Arrays.fill(image, (byte) 7);
            send(pc, frame(2, 0, image), phone.getLocalSocketAddress());
            // Gives the receive thread time to read and drop the segment before the queue and
            // buffer are checked.
            Thread.sleep(500);
            assertTrue(channel.packetQueue.isEmpty());
            assertEquals(0, channel.imageBuffer[0]);
            // With only slot 5 free, the segment must go there.
            channel.slotUsed[5] = 0; // one of them is done
            send(pc, frame(2, 0, image), phone.getLocalSocketAddress());
            assertNotNull(channel.packetQueue.poll(5, TimeUnit.SECONDS));
            // Slot n starts at n * 1400, so byte 7000 holds the first image byte. It reads 7
            // rather than the 7 ^ 0x5A sent, which shows the XOR was undone.
            assertEquals(7, channel.imageBuffer[5 * 1400]);
        } finally {
            channel.running = false;
        }
    }

    private static void send(DatagramSocket from, byte[] frame, SocketAddress to) throws Exception {
        from.send(new DatagramPacket(frame, frame.length, to));
    }

    /**
     * Segment index of frame 9: checksum, flags, frame id, count, index, length, then the data
     * XORed alternately with the flags' two bytes; the checksum, over all after it, comes last.
     */
    private static byte[] frame(int count, int index, byte[] image) {
        // Every segment but the last carries 1400 bytes: a 3000-byte image gives index 2 a length
        // of 3000 - 2800 = 200.
        int length = Math.min(1400, image.length - index * 1400);
        byte[] f = new byte[12 + length];
        // The checksum field starts as 0; sum skips it anyway.
        int[] fields = { 0, 0x5A3C, 9, count, index, length };
        for (int i = 0; i < 6; i++) {
            f[2 * i] = (byte) (fields[i] >> 8);
            f[2 * i + 1] = (byte) fields[i];
        }
        for (int i = 0; i < length; i++)
            f[12 + i] = (byte) (image[index * 1400 + i] ^ f[2 + (i & 1)]);
        // Computed last, so it covers the header fields and the XORed payload.
        int sum = sum(f);
        f[0] = (byte) (sum >> 8);
        f[1] = (byte) sum;
        return f;
    }

    private static int sum(byte[] f) {
        // Adds the bytes after the checksum as unsigned values, modulo 65536: bytes 0xFF, 0x01
        // give 256.
        int s = 0;
        for (int i = 2; i < f.length; i++)
            s += f[i] & 0xFF;
        return s & 0xFFFF;
    }
}
