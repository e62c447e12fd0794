package cn.solrelin.application.mouse.common;

import java.util.Arrays;

final class PacketFrame extends PacketHeader implements Comparable
{
	private int lastValue;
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
		int some = frame.getCommandId();
		int more = frame.getStatus();
		if (this.commandId == some)
		{
			if (this.status == more)
				return 0;
			return this.status <= more ? -1 : 1;
		}
	    return this.commandId <= some ? -1 : 1;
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
	        this.lastValue = slot;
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
	
	public final int getLastValue() {
        return lastValue;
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
