package cn.solrelin.application.mouse.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Shared state for receiving images over UDP. It holds a priority queue of PacketFrames and a
 * 1,048,576-byte image buffer split into 1400-byte slots, with 748 slot-used flags. It also holds
 * the sockets, the peer address and the running flag that ReceiveThread and SendThread read. start
 * launches both threads, joins a multicast group derived from the host and opens the unicast
 * socket. stop clears running, empties the queue and closes both sockets.
 */
public final class UdpImageChannel
{
	/**
	 * Ordered by PacketFrame.compareTo; 64 is only the starting capacity.
	 */
	PriorityBlockingQueue packetQueue;
	MulticastSocket multicastSocket;
	DatagramSocket unicastSocket;

    DatagramPacket sendPacket;
	String host;
	InetAddress peerAddress;
	private InetAddress groupAddress;
	boolean running;
	FrameListener listener;
	byte[] imageBuffer;
	byte[] slotUsed;
	int writeIndex;

    public UdpImageChannel(String host, FrameListener listener)
	{
        packetQueue = new PriorityBlockingQueue(64);
        imageBuffer = new byte[1048576];
        slotUsed = new byte[748];
        writeIndex = 0;
		this.host = host;
		running = false;
		this.listener = listener;
	}

	public final void start()
	{
		// The threads start before the sockets exist; ReceiveThread skips receiving while the
		// multicast socket is null.
		running = true;
		(new ReceiveThread(this, (byte)0)).start();
        (new SendThread(this, (byte)0)).start();
		try 
		{
			groupAddress = InetAddress.getByName(host.replaceAll("^\\d+", "235"));
			// Port 5056 is also where SendThread sends resend requests on the peer.
			multicastSocket = new MulticastSocket(5056);
			multicastSocket.joinGroup(groupAddress);
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		} 
        unicastSocket = null;
        try
        {
            unicastSocket = new DatagramSocket();
            // SendThread uses this as the destination for resend requests.
            peerAddress = InetAddress.getByName(host);
        }
        catch (SocketException se)
        {
	        se.printStackTrace();
        }
        catch (UnknownHostException uhe)
        {
	        uhe.printStackTrace();
        }
	}

	public final void stop()
	{
		running = false;
        packetQueue.clear();
		if (multicastSocket != null)
			try
			{
				// The group is left before the socket closes, and the finally block closes it even
				// if leaving fails.
				multicastSocket.leaveGroup(groupAddress);
			} 
			catch (IOException ie) 
			{
				ie.printStackTrace();
			}
			finally
			{
				multicastSocket.close();
				multicastSocket = null;
			}
        if (unicastSocket != null)
        {
            unicastSocket.close();
            unicastSocket = null;
        }
	}
}
