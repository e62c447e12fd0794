/*
 * Background loop that receives segments on the channel's multicast socket while the channel runs.
 * It keeps only datagrams from the configured host that pass length, layout and checksum checks.
 * Under the channel lock it copies each payload into a free 1400-byte slot of the shared
 * imageBuffer and queues a PacketFrame recording that slot for SendThread. An IOException ends the
 * loop.
 */
package cn.solrelin.application.mouse.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

final class ReceiveThread extends Thread
{
	private ReceiveThread(UdpImageChannel udp)
	{
		super();
		owner = udp;
	}

    /**
     * The byte argument is ignored; this only delegates to the private constructor.
     */
    ReceiveThread(UdpImageChannel channel, byte unused)
    {
        this(channel);
    }

	final UdpImageChannel owner;

	// a frame holds at most 748 segments of 1400 bytes, matching the image buffers
	private static boolean hasValidLayout(byte[] packetData)
	{
		// Checked before a PacketFrame is built, because PacketFrame sizes its slot map from the
		// segment count and the index must fall inside it.
		PacketHeader header = new PacketHeader(packetData);
		int segmentCount = header.getSegmentCount();
		int segmentIndex = header.getSegmentIndex();
		return segmentCount > 0 && segmentCount <= 748
				&& segmentIndex >= 0 && segmentIndex < segmentCount;
	}

	public final void run()
    {
        try
        {
            // Room for 12 header bytes plus at most 1400 payload bytes, the size of one buffer
            // slot.
            byte packetData[] = new byte[1412];
            while(owner.running) 
            {
                // Cleared each pass so no bytes from an earlier, longer datagram remain in the
                // buffer.
                Arrays.fill(packetData, (byte)0);
                DatagramPacket packet = new DatagramPacket(packetData, 1412);
                if(owner.multicastSocket != null)
                {
	                owner.multicastSocket.receive(packet);
	                // The sender's textual address must equal the host string exactly.
	                if(packet.getAddress().getHostAddress().equals(owner.host))
	                {
	                    int packetLength = packet.getLength();
	                    if(packetLength >= 12 && packetLength <= 1412 && hasValidLayout(packetData))
	                    {
	                        PacketFrame packetFrame = new PacketFrame(owner, packetData);
	                        int checksum = packetFrame.getChecksum();
	                        int dataLength = packetFrame.getDataLength();
	                        // The declared payload length must account for the whole datagram (for
	                        // example, a 1212-byte datagram must declare 1200), and the checksum
	                        // is computed over the bytes as received.
	                        if(dataLength + 12 == packetLength && CommandSender.checksum(packetData, packetLength) == checksum)
	                        {
	                            // The lock is shared with SendThread, which clears slotUsed flags
	                            // when a frame is assembled.
	                            synchronized(owner)
	                            {
	                                byte usedSlots[] = owner.slotUsed;
	                                int step = owner.writeIndex;
	                                int attempts = 0;
	                                // look for a free slot, giving up after one full round
	                                while(usedSlots[step] != 0)
	                                {
	                                    int nextAttempts = attempts + 1;
	                                    if(attempts >= 748)
	                                        break;
	                                    step = (step + 1) % 748;
	                                    attempts = nextAttempts;
	                                }
	                                // every slot is held by a frame still waiting: the segment is dropped
	                                if(usedSlots[step] != 0)
	                                    continue;
	                                owner.writeIndex = step;
	                                // Unscrambling happens only after the checksum has matched on
	                                // the raw bytes.
	                                CommandSender.unscramble(packetData, packetLength);
	                                // Slot s occupies bytes s×1400 onward; slot 3 starts at byte
	                                // 4200.
	                                System.arraycopy(packetData, 12, owner.imageBuffer, step * 1400, dataLength);
	                                packetFrame.recordSlot(packetFrame.getSegmentIndex(), step);
	                                // The slot is marked in use only once the frame is queued;
	                                // PriorityBlockingQueue is unbounded, so the offer does not
	                                // wait.
	                                if(owner.packetQueue.offer(packetFrame, 20L, TimeUnit.MILLISECONDS))
	                                    usedSlots[step] = 1;
	                            }
	                        }
	                    }
	                }
                }
            }
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
}
