/*
 * Makes a TCP main-link connection off the calling thread while holding the ConnectionManager
 * lock, so the manager's synchronized methods wait until it ends. It connects only when state is
 * 0: it connects to address on port 3000 and starts a ConnectionThread as mainLink. Failures are
 * printed and leave mainLink as it was. After that it sends whoAreYou on whatever mainLink the
 * manager holds.
 */
package cn.solrelin.application.mouse.connection;

import cn.solrelin.application.mouse.common.AppConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * @class:TcpConnectThread
 * @description:正在连接的线程
 */
final class TcpConnectThread extends Thread {

    /**
     * 线程所有者
     */
    final ConnectionManager owner;

    /**
     * 构造函数
     *
     * @param owner
     *            ConnectionManager对象
     */
    TcpConnectThread(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 判断有效性
        synchronized (this.owner) {
            // 判断是否有效
            if (this.owner.state == 0) {
                try {
                    InetAddress serverAddr = InetAddress
                            .getByName(this.owner.address);
                    // 与远程Socket连接
                    InetSocketAddress socketaddr = new InetSocketAddress(
                            serverAddr, 3000);
                    Socket socket = new Socket();
                    // The second 3000 is the connect timeout in milliseconds. The whole connect,
                    // up to 3 seconds plus the name lookup, runs inside the lock.
                    socket.connect(socketaddr, 3000);
                    socket.setTcpNoDelay(true);

                    // 线程开始
                    this.owner.mainLink = new ConnectionThread(this.owner,
                            socket, 3000);
                    this.owner.mainLink.start();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 发送命令包到PC
            if (this.owner.mainLink != null) {
                // Also runs when state was not 0, so an existing main connection receives
                // whoAreYou too.
                this.owner.mainLink.send(AppConstants.whoAreYou);
            }
        }
    }

}
