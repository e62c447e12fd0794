/*
 * Listens on UDP port 5055 and reports each sender whose datagram passes the packet check to the
 * activity's handler as message 27, with the sender's address as the second value of a ValuePair.
 * The socket is kept in the activity's socket field, and the loop runs while activity.running is
 * true. Because receive blocks, running is only checked again after a datagram arrives; a
 * SocketException or IOException, such as one from a closed socket, also ends the loop.
 */
package cn.solrelin.application.mouse;

import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import cn.solrelin.application.mouse.common.Packet;
import cn.solrelin.application.mouse.common.ValuePair;

// 在活动启动时会在指定端口进行UDP信息监听，并等待可连接的PC连接
final class BroadcastListenThread extends Thread {
    
    final ConnectActivity activity;
    
    BroadcastListenThread(ConnectActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // 接收缓冲区
        byte[] inBuff = new byte[24];
        // 单线程，不需要做资源的同步
        activity.socket = null;
        try {
            activity.socket = new DatagramSocket(
                    5055);
            activity.socket.setBroadcast(true);
            // 接收封包对象
            DatagramPacket inPack = new DatagramPacket(inBuff, inBuff.length);
            while (activity.running) {
                // 如果UDP连接没有被关闭（重置），则一直继续等待新的可用设备
                activity.socket.receive(inPack);
                // 读取封包信息中的数据
                int rcv = inPack.getLength();
                // 等待连接的PC的IP地址
                String pcaddr = inPack.getAddress().getHostAddress();
                // Only a 24-byte datagram whose Packet command reads 1792 counts; anything else is
                // ignored and the loop waits again.
                if (rcv == 24
                        && 1792 == new Packet(inBuff).getCommand()
                        && pcaddr != null) {
                    // 可连接设备的地址通知
                    Message msg = activity.handler.obtainMessage(
                            27,
                            new ValuePair(null, pcaddr));
                    msg.sendToTarget();
                }
            }
        } catch (SocketException e) {
            // 出现错误，打印出来
            e.printStackTrace();
        } catch (IOException e) {
            // 出现错误，打印出来
            e.printStackTrace();
        } finally {
            // Both a normal exit and any exception pass through here, and the field is nulled so
            // the activity sees no open socket.
            if (activity.socket != null && !activity.socket.isClosed()) {
                activity.socket.close();
                activity.socket = null;
            }
        }
    }
    
}
