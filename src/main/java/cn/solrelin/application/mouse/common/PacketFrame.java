package cn.solrelin.application.mouse.common;

import java.util.Arrays;

final class PacketFrame extends PacketHeader implements Comparable
{
	private int lastSlot;
	final UdpImageChannel owner;
    private int[] slotMap;
	private int readyCount;
	
	public PacketFrame(UdpImageChannel udp, byte[] packet) 
	{
		super(packet);
        this.slotMap = new int[length];
        // 748 marks a segment whose slot has not been received yet
        Arrays.fill(slotMap, 748);
		this.readyCount = status;
		owner = udp;
	}

	public final int compareByPosition(PacketFrame frame)
	{
		int otherCommandId = frame.getCommandId();
		int otherStatus = frame.getStatus();
		if (this.commandId == otherCommandId)
		{
			if (this.status == otherStatus)
				return 0;
			return this.status <= otherStatus ? -1 : 1;
		}
	    return this.commandId <= otherCommandId ? -1 : 1;
	}

	public final void setReadyCount(int readyCount)
	{
		if (this.readyCount <= status)
			this.readyCount = readyCount;
	}

    public final int[] recordSlot(int status, int slot)
    {
    	int[] result;
        if (status >= length)
            result = slotMap;
        else
        {
            if (status > this.status)
                this.status = status;
	        this.lastSlot = slot;
            this.slotMap[status] = slot;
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
