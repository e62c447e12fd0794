/*
 * Opens one RFCOMM connection to a device for ConnectionManager on its own thread. The UUID picks
 * the link: SECURE_UUID gives port code 3000, the main link, and any other UUID gives 3001, the
 * secondary link. On success, run clears both pending connect threads in the manager and hands the
 * socket to connected. On a timeout it sets state -3. On any other failure, the main link reports
 * a connection error and the secondary link asks the manager to retry. cancelSocket can be called
 * from another thread to abort a blocking connect.
 */
package cn.solrelin.application.mouse.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

/**
 * @class:BluetoothConnectThread
 * @description:发起蓝牙连接的线程
 */
final class BluetoothConnectThread extends Thread {

	/**
	 * 蓝牙Socket
	 */
	private final BluetoothSocket socket;

	/**
	 * 设备对象
	 */
	private final BluetoothDevice device;

	/**
	 * 端口号
	 */
	private final int port;

	/**
	 * 线程所有者
	 */
	final ConnectionManager owner;

	/**
	 * 构造函数：构造蓝牙Socket
	 *
	 * @param owner
	 *            线程所有者
	 * @param device
	 *            蓝牙设备
	 * @param uuid
	 *            连接用UUID
	 */
	public BluetoothConnectThread(ConnectionManager owner, BluetoothDevice device, UUID uuid) {
		this.owner = owner;
		this.device = device;
		// 连接
		BluetoothSocket tmp = null;
		try {
			tmp = device.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
			Log.e("TCPService", "create() failed", e);
		}
		this.socket = tmp;
		// 端口号
		this.port = (uuid == ConnectionManager.SECURE_UUID) ? 3000 : 3001;
	}

	/**
	 * 关闭Socket。停止线程，释放所有资源关闭线程连接套接字
	 */
	public final void cancelSocket() {
		// no socket when creating it failed
		if (this.socket == null)
			return;
		try {
			this.socket.close();
		} catch (IOException e) {
			Log.e("TCPService", "close() of connect socket failed", e);
		}
	}

	@Override
	public final void run() {
		// 尝试连接设备
		try {
			// a socket that could not be created fails like a connect
			if (this.socket == null)
				throw new IOException("socket not created");
			// 阻塞式连接，成功时返回，失败时抛出异常
			this.socket.connect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			this.owner.setState(-3);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// 连接失败处理
			if (3000 == this.port) {
				this.owner.connectionFailed(0);
			} else {
				this.owner.retryConnect();
			}

			// 关闭Socket
			try {
				if (this.socket != null)
					this.socket.close();
			} catch (IOException e2) {
				Log.e("TCPService",
						"unable to close() socket during connection failure",
						e2);
			}
			return;
		}
		// 清除SecureThread
		synchronized (this.owner) {
			// These fields are cleared under the manager's lock, because connect, connected and
			// retryConnect read and replace them while synchronized on the same object.
			this.owner.secureThread = null;
			this.owner.insecureThread = null;
		}

		// 开始管理连接
		this.owner.connected(this.socket, this.device, this.port);
	}
}
