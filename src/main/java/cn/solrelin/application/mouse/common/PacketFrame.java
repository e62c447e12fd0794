/*
 * Adds reassembly state to a packet header. slotMap records, for each segment index, which
 * image-buffer slot holds that segment. Frames order by frame id, then segment index, which sets
 * the order of the channel's priority queue. ReceiveThread builds one frame per arriving segment
 * and records its slot. SendThread merges later segments into the first frame it stored for each
 * id.
 */
package cn.solrelin.application.mouse.common;

import java.util.Arrays;

final class PacketFrame extends PacketHeader implements Comparable
{
	/**
	 * The slot most recently recorded; SendThread reads it from each incoming segment to copy into
	 * the stored frame's map.
	 */
	private int lastSlot;
	final UdpImageChannel owner;
    private int[] slotMap;
	/**
	 * SendThread requests a resend only for missing indexes at or above this; it starts at the
	 * index of the segment that created the frame.
	 */
	private int readyCount;
	
	public PacketFrame(UdpImageChannel udp, byte[] packet) 
	{
		super(packet);
        this.slotMap = new int[segmentCount];
        // 748 marks a segment whose slot has not been received yet
        Arrays.fill(slotMap, 748);
		this.readyCount = segmentIndex;
		owner = udp;
	}

	public final int compareByPosition(PacketFrame frame)
	{
		int otherFrameId = frame.getFrameId();
		int otherSegmentIndex = frame.getSegmentIndex();
		if (this.frameId == otherFrameId)
		{
			if (this.segmentIndex == otherSegmentIndex)
				return 0;
			// Example: within frame 7, segment 3 before segment 5 returns -1.
			return this.segmentIndex <= otherSegmentIndex ? -1 : 1;
		}
	    return this.frameId <= otherFrameId ? -1 : 1;
	}

	public final void setReadyCount(int readyCount)
	{
		// Updates only while the current value does not exceed the highest segment index seen.
		if (this.readyCount <= segmentIndex)
			this.readyCount = readyCount;
	}

    public final int[] recordSlot(int segmentIndex, int slot)
    {
    	int[] result;
        // An index outside the map is ignored and the map is returned unchanged.
        if (segmentIndex >= segmentCount)
            result = slotMap;
        else
        {
            // The inherited segmentIndex becomes the highest index recorded so far, which
            // SendThread uses to judge completeness.
            if (segmentIndex > this.segmentIndex)
                this.segmentIndex = segmentIndex;
	        this.lastSlot = slot;
            this.slotMap[segmentIndex] = slot;
            result = slotMap;
        }
        return result;
    }

	@Override
    public final int compareTo(Object obj)
    {
        return compareByPosition((PacketFrame)obj);
    }
	
	public final int getLastSlot() {
        return lastSlot;
    }

	public final int[] getSlotMap()
	{
	    return slotMap;
	}

	public final int getReadyCount()
	{
	    return readyCount;
	}
}
