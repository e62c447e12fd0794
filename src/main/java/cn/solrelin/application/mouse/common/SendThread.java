/*
 * Consumer loop that turns queued segments into images. It merges each polled PacketFrame into the
 * first frame stored for its id, then checks that every index up to the last segment has a slot. A
 * complete frame has its slots copied in order into a picture buffer under the channel lock. Those
 * slots are then freed, the frame and all older ones are dropped, and the bytes are decoded into a
 * Bitmap for the listener. An incomplete frame instead makes it send the peer a request listing
 * missing indexes not asked for before.
 */
package cn.solrelin.application.mouse.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class SendThread extends Thread
{
	private SendThread(UdpImageChannel udp)
	{
		super();
		this.owner = udp;
	}

	SendThread(UdpImageChannel channel, byte unused)
	{
		this(channel);
	}

	final UdpImageChannel owner;
	
    public final void run()
    {
        // Reused assembly buffer: 748 slots of 1400 bytes need 1,047,200 bytes, which fits in
        // 1,048,576.
        byte pictureData[] = new byte[1048576];
        // Keyed by frame id and used only by this thread, so it is read and changed without
        // locking.
        HashMap packetMap = new HashMap();
        while(owner.running) 
        {
            try
            {
	            // The 20 ms timeout lets the loop recheck running even with no traffic; the queue
	            // hands out the lowest frame id and segment index first.
	            PacketFrame packet = (PacketFrame)owner.packetQueue.poll(20L, TimeUnit.MILLISECONDS);
	            if(packet != null)
	            {
	                PacketFrame storedPacket = (PacketFrame)packetMap.get(packet.getFrameId());
	                if(storedPacket == null)
	                {
	                    packet.getFrameId();
	                    for(Iterator it = packetMap.entrySet().iterator(); it.hasNext();)
	                    {
	                        Map.Entry entry = (Map.Entry)it.next();
	                        ((PacketFrame)entry.getValue()).getFrameId();
	                    }

	                    // The first segment seen for an id becomes the frame that later segments
	                    // for that id merge into.
	                    packetMap.put(packet.getFrameId(), packet);
	                    storedPacket = packet;
	                }
	                // For the first segment this records its own slot again; for later ones it
	                // copies their slot in and raises the stored highest index.
	                storedPacket.recordSlot(packet.getSegmentIndex(), packet.getLastSlot());
	                ArrayList slotsNeeded = new ArrayList();
	                int status = storedPacket.getSegmentIndex();
	                // Example: segment count 5 with segments 0, 1, 2 and 4 stored gives status 4,
	                // so the frame looks complete, but slot map entry 3 still holds 748, so it is
	                // not, and index 3 is listed as needed.
	                boolean complete = status == storedPacket.getSegmentCount() - 1;
	                for(int i = 0; i < status; i++)
	                    if(storedPacket.getSlotMap()[i] == 748)
	                    {
	                        complete = false;
	                        slotsNeeded.add(Integer.valueOf(i));
	                    }

	                // Holding the channel lock keeps ReceiveThread from choosing slots while they
	                // are copied out and freed.
	                if(complete)
	                    synchronized(owner)
	                    {
	                        int slotMap[] = storedPacket.getSlotMap();
	                        int offset = 0;
	                        for(int len = slotMap.length; offset < len; offset++)
	                        {
	                            int slot = slotMap[offset];
	                            // A full 1400 bytes is copied per segment, so the decoded length
	                            // is the segment count times 1400, for example 4200 bytes for 3
	                            // segments.
	                            System.arraycopy(owner.imageBuffer, slot * 1400, pictureData, offset * 1400, 1400);
	                            owner.slotUsed[slot] = 0;
	                        }

	                        for(Iterator it = packetMap.entrySet().iterator(); it.hasNext();)
	                        {
	                            java.util.Map.Entry mapEntry = (java.util.Map.Entry)it.next();
	                            PacketFrame otherFrame = (PacketFrame)mapEntry.getValue();
	                            // A result of 0 or more matches this frame and every frame with a
	                            // lower id; their slots are freed and they leave the map, while
	                            // newer frames stay.
	                            if(storedPacket.compareByPosition(otherFrame) >= 0)
	                            {
	                                int otherSlots[] = otherFrame.getSlotMap();
	                                int k = 0;
	                                for(int len = otherSlots.length; k < len; k++)
	                                {
	                                    int slot = otherSlots[k];
	                                    if(slot != 748)
	                                        owner.slotUsed[slot] = 0;
	                                }

	                                it.remove();
	                            }
	                        }

	                        int length = offset * 1400;
	                        try
	                        {
	                            // BitmapFactory returns null for bytes it cannot decode, and that
	                            // null is passed to the listener as it is.
	                            Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, length);
	                            owner.listener.onBitmapReceived(bitmap);
	                        }
	                        catch(OutOfMemoryError err)
	                        {
	                            err.printStackTrace();
	                        }
	                    }
	                else
	                {
	                    int cnt = storedPacket.getReadyCount();
	                    // Twelve header bytes plus two bytes per index, which is enough because
	                    // fewer than status+1 indexes can be missing.
	                    byte resend[] = new byte[12 + (status + 1) * 2];
	                    int pos = 12;
	                    boolean resendNeeded = false;
	                    for(Iterator it = slotsNeeded.iterator(); it.hasNext();)
	                    {
	                        int k = ((Integer)it.next()).intValue();
	                        // Example: a frame started by segment 0 with index 1 missing when
	                        // segment 2 arrives requests 1, then readyCount becomes 2; when
	                        // segment 4 arrives only 3 is requested, even if 1 is still missing.
	                        if(k >= cnt)
	                        {
	                            // Each index is written as two bytes, high byte first.
	                            resend[pos++] = (byte)(k >> 8 & 0xff);
	                            resend[pos++] = (byte)(k >> 0 & 0xff);
	                            resendNeeded = true;
	                        }
	                    }

	                    storedPacket.setReadyCount(status);
	                    if(resendNeeded)
	                    {
	                        PacketHeader header = new PacketHeader(storedPacket.getFrameId(), storedPacket.getSegmentCount(), pos - 12);
	                        header.writeTo(resend);
	                        // The checksum covers the whole request and is written high byte first
	                        // into bytes 0 and 1.
	                        int checksum = CommandSender.checksum(resend, pos);
	                        resend[0] = (byte)(checksum >> 8 & 0xff);
	                        resend[1] = (byte)(checksum >> 0 & 0xff);
	                        // Requests go to the peer on port 5056, and only when the unicast
	                        // socket exists.
	                        owner.sendPacket = new DatagramPacket(resend, 0, pos, owner.peerAddress, 5056);
	                        if(owner.unicastSocket != null)
	                            owner.unicastSocket.send(owner.sendPacket);
	                    }
	                }
	            }
            }    
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
