package cn.solrelin.application.mouse.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import cn.solrelin.application.mouse.R;
import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.ValuePair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.UUID;

/**
 * 接ＰＣ端用管理类。管理缺省的接ＰＣ端顺序。由TCP，蓝牙（安全・不安全）来实现
 *
 */
public final class ConnectionManager {

	// 指定不安全连接的UUID
	private static final UUID INSECURE_UUID = UUID
			.fromString("22222222-2222-2222-2222-222222222222");

	// 上下文
	final Context context;

	// 蓝牙用适配器
	private BluetoothAdapter bluetoothAdapter;

	// 客户端线程
	ConnectionThread mainLink;

	/**
	 * Thread for the secondary link, which uses port code 3001.
	 */
	private ConnectionThread secondaryLink;

	// 操作传递用句柄
	private final Handler handler;

	// 蓝牙安全连接线程
	BluetoothConnectThread secureThread;

	// 蓝牙不安全连接线程
	BluetoothConnectThread insecureThread;

	// 接ＰＣ端使用的名称
	String remoteName;

	// 状态值
	int state;

	// 现用PC名
	private String password;

	// 是否使用蓝牙连接
	private boolean bluetoothMode = false;

	// 自动连接
	private boolean autoConnect = false;

	// 显示标志
	private boolean visibleFlag = false;

	// 连接错误计数器
	private int failCount = 0;

	// ＰＣ名称
	private String deviceName;

	// 连接地址（IP地址或蓝牙地址）
	String address;

	// 连接方式（-1 = 蓝牙，其他 = TCP）
	private int mode;

	// 本机名称
	private String localName;

	// 心跳剩余次数
	int heartbeatsLeft;

	// 限制标志
	private boolean restricted;

	// 倒计数器
	private int countdown = 0;

	int appType;

	int appState;

	// the PC's raw foreground app type, 65535 for none
	int rawAppType = 65535;

	// the protocol level from the login answer
	int protocolLevel;

	// 心跳守护TASK
	private Timer timer;

	// 心跳响应计数器
	int heartbeatCounter = 0;

	// 最终的传送命令
	private String slideNotes;

	// 安全连接用的UUID
	static final UUID SECURE_UUID = UUID
			.fromString("11111111-1111-1111-1111-111111111111");

	/**
	 * 构造函数
	 *
	 * @param ctx
	 *            上下文
	 * @param handler
	 *            消息句柄
	 * @param address
	 *            连接地址
	 * @param mode
	 *            连接方式（-1 = 蓝牙）
	 */
	public ConnectionManager(Context ctx, Handler handler, String address,
			int mode) {
		this.context = ctx;
		this.handler = handler;
		// State codes: 0 initial, 1 PC name pending, 3 connecting, 4 main link up, 5 starts the
		// secondary link and heartbeat, -1 stopped, -3 timeout. Values above 2 count as active.
		this.state = 0;
		this.address = address;
		this.deviceName = ctx.getString(R.string.default_pcname);
		this.mode = mode;
		this.heartbeatsLeft = this.countdown = 3;
		// Only -1 selects Bluetooth. Every other mode value uses TCP, always on ports 3000 and
		// 3001.
		this.bluetoothMode = (mode == -1);
		if (this.bluetoothMode) {
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		this.timer = null;
		this.slideNotes = "";
	}

	/**
	 * 连接计数
	 *
	 * @return 连接计数
	 */
	public final int getProtocolLevel() {
		return this.protocolLevel;
	}

	/**
	 * 指定连接状态
	 *
	 * @param state
	 *            连接状态
	 */
	public final synchronized void setState(int state) {
		this.state = state;
		// failCount is reset and then raised to 1 by retryConnect, so two more failures are
		// allowed. Any old timer is cancelled, so only one heartbeat runs, first after 3 s and
		// then every 3 s.
		if (5 == state) {
			this.failCount = 0;
			retryConnect();
			this.heartbeatsLeft = 3;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new HeartbeatTask(this), 3 * 1000, 3 * 1000);
		}
		// 将连接状态发送到UI线程
		sendMessage(1, state, -1, null);
	}

	/**
	 * 发送操作传递信息
	 *
	 * @param what
	 *            信息种别
	 * @param arg1
	 *            参数１
	 * @param arg2
	 *            参数２
	 * @param obj
	 *            对象
	 */
	public final synchronized void sendMessage(int what, int arg1, int arg2,
			Object obj) {

		// Each message carries this manager plus the payload in a ValuePair, so the receiver knows
		// which connection sent it.
		this.handler
				.obtainMessage(what, arg1, arg2, new ValuePair(this, obj))
				.sendToTarget();
	}

	/**
	 * 连接成功后启动通信线程，初始化画面操作信息的发送
	 *
	 * @param socket
	 *            蓝牙Socket
	 * @param device
	 *            设备信息
	 * @param port
	 *            端口号（3000 = 主连接，3001 = 副连接）
	 */
	public final synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device, int port) {

		// The port code is 3000 for the main link and 3001 for the secondary one. Old threads
		// are closed before replacement, so each link has at most one.
		if (port == 3000) {
			// 线程结束
			if (this.secureThread != null) {
				this.secureThread.cancelSocket();
				this.secureThread = null;
			}

			// 取消运行客户端线程
			if (mainLink != null) {
				mainLink.close();
				mainLink = null;
			}

			// 开始管理连接的线程
			this.mainLink = new ConnectionThread(this, socket, port);
			this.mainLink.start();

			sendMessage(4, -1, -1, device.getName());

			// whoAreYou is sent only while the remote name is still unknown.
			if (this.remoteName == null) {
				mainLink.send(AppConstants.whoAreYou);
			}

			// 触发连接状态
			this.heartbeatCounter = 0;
			setState(4);

		} else if (port == 3001) {
			// 不安全连接，开始接ＰＣ端的副连接线程
			if (this.insecureThread != null) {
				this.insecureThread.cancelSocket();
				this.insecureThread = null;
			}
			if (secondaryLink != null) {
				secondaryLink.close();
				secondaryLink = null;
			}

			this.secondaryLink = new ConnectionThread(this, socket, port);
			this.secondaryLink.start();
		}
	}

	/**
	 * PCのＩＰ地址用セット
	 *
	 * @param ip
	 *            IP地址
	 */
	public final synchronized void setAddress(String ip) {
		this.address = ip;
	}

	/**
	 * 画面显示设定方法
	 *
	 * @param flg
	 *            是否显示
	 */
	public final synchronized void setVisibleFlag(boolean flg) {
		// Always false in Bluetooth mode.
		this.visibleFlag = (flg && !this.bluetoothMode);
	}

	/**
	 * 发送画面处理
	 *
	 * @param packet
	 *            発送パケット
	 */
	public final void write(byte[] packet) {
		ConnectionThread r;
		// 仅在设备连接的情况下发送到同步
		synchronized (this) {
			// Packets are dropped unless state is above 2. The thread is read under the lock but
			// sent to outside it, so a slow send does not block the manager.
			if (this.state <= 2) {
				return;
			}
			r = this.mainLink;
		}
		// 数据发送
		if (r != null) {
			r.send(packet);
		}
	}

	/**
	 * 状態ゲット
	 *
	 * @return 状态
	 */
	public final synchronized int getState() {
		return this.state;
	}

	/**
	 * エラー表示
	 *
	 * @param what
	 *            种别（0：连接错误，1：断线，其他）
	 */
	public final synchronized void connectionFailed(int what) {
		// Acts only on an active connection. stop sets state -1 even when what is neither 0 nor 1.
		// Under the lock, a Bluetooth attempt that fails at once is seen after connect set state 3.
		if (this.state > 2) {
			// 停止当前连接
			stop();

			// 提示信息
			Bundle bundle;
			int resId = 0;
			switch (what) {
			case 0:
				resId = R.string.fail_connection;
				break;
			case 1:
				resId = R.string.lost_connection;
				break;
			default:
				return;
			}
			bundle = new Bundle();
			bundle.putString("ConnectToast",
					this.context.getString(resId));
			sendMessage(5, -1, -1, bundle);
		}
	}

	/**
	 * 设定PC名称
	 *
	 * @param deviceName
	 *            PC名称
	 */
	public final synchronized void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * 自动连接设定
	 *
	 * @param flg
	 *            是否自动连接
	 */
	public final synchronized void setAutoConnect(boolean flg) {
		this.autoConnect = flg;
	}

	/**
	 * PCと接続
	 */
	public final synchronized void connect() {
		// A Bluetooth attempt still pending is cancelled below, so its state is kept before stop.
		int previousState = this.state;
		// An active connection is stopped before a new attempt.
		if (this.state > 2) {
			// 停止当前连接
			stop();
		}

		try {
			if (this.bluetoothMode) {
				// 判断当前连接状态
				if (previousState == 3) {
					// 取消运行连接线程
					if (this.secureThread != null) {
						this.secureThread.cancelSocket();
						this.secureThread = null;
					}
					if (this.insecureThread != null) {
						this.insecureThread.cancelSocket();
						this.insecureThread = null;
					}
				}

				// 取消运行客户端线程
				if (mainLink != null) {
					mainLink.close();
					mainLink = null;
				}
				if (secondaryLink != null) {
					secondaryLink.close();
					secondaryLink = null;
				}

				// 获取一个BluetoothDevice对象来连接BluetoothSocket
				BluetoothDevice device = this.bluetoothAdapter
						.getRemoteDevice(this.address);
				this.deviceName = device.getName();
				// 尝试连接到设备
				this.secureThread = new BluetoothConnectThread(this,
						device, SECURE_UUID);
				this.secureThread.start();
				String locName = bluetoothAdapter.getName();
				this.localName = (locName != null) ? locName : "";

				// 设置连接状态
				setState(3);

			} else {
				// The TCP path blocks the caller while holding this lock, through the name lookup
				// and a connect of up to 3000 ms.
				InetAddress serverAddr = InetAddress.getByName(this.address);
				// 与远程Socket连接
				InetSocketAddress socketaddr = new InetSocketAddress(serverAddr,
						3000);
				// The host name is used only when no PC name is set.
				if (this.deviceName == null) {
					this.deviceName = serverAddr.getHostName();
				}

				// 设置连接状态
				setState(3);

				Socket socket = new Socket();
				socket.connect(socketaddr, 3000);
				socket.setTcpNoDelay(true);

				// TCP线程开始连接
				this.mainLink = new ConnectionThread(this, socket,
						3000);
				this.mainLink.start();

				// 远端名称未知时发送命令包
				if (this.remoteName == null) {
					mainLink.send(AppConstants.whoAreYou);
				}

				this.localName = Build.MODEL;
				// 触发连接状态
				this.heartbeatCounter = 0;
				setState(4);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// 触发连接状态
			setState(-3);
		} catch (Exception e) {
			e.printStackTrace();
			// 连接错误
			connectionFailed(0);
		}
	}

	/**
	 * 连接PC的名称设定
	 *
	 * @param pcName
	 *            名称
	 */
	public final synchronized void setPassword(String password) {
		this.password = password;
		// Sets the state directly, so no state message is sent to the UI.
		this.state = 1;
	}

	/**
	 * 限制标志设定
	 *
	 * @param flg
	 *            是否限制
	 */
	public final synchronized void setRestricted(boolean flg) {
		this.restricted = flg;
	}

	/**
	 * 重新连接
	 */
	public final synchronized void retryConnect() {
		// Every call counts as a failure, and the third gives up. The TCP retry recurses on error,
		// so it stops at failCount 3.
		if (++this.failCount >= 3) {
			connectionFailed(0);
		} else if (5 == this.state) {
			if (this.secondaryLink != null) {
				this.secondaryLink.close();
				this.secondaryLink = null;
			}
			if (this.bluetoothMode) {
				// 取消运行连接线程
				if (this.insecureThread != null) {
					this.insecureThread.cancelSocket();
					this.insecureThread = null;
				}
				// 获取一个BluetoothDevice对象来连接BluetoothSocket
				BluetoothDevice device = this.bluetoothAdapter
						.getRemoteDevice(this.address);

				// 尝试连接到设备
				this.insecureThread = new BluetoothConnectThread(this, device,
						INSECURE_UUID);
				this.insecureThread.start();

			} else {
				try {
					InetAddress serverAddr = InetAddress.getByName(this.address);
					// 与远程Socket连接
					InetSocketAddress socketaddr = new InetSocketAddress(
							serverAddr, 3001);
					Socket socket = new Socket();
					socket.connect(socketaddr, 3000);
					socket.setTcpNoDelay(true);
					// 设置发送缓冲区大小
					socket.setSendBufferSize(1024);

					// 开始管理连接的线程
					this.secondaryLink = new ConnectionThread(this, socket,
							3001);
					this.secondaryLink.start();
				} catch (IOException e) {
					e.printStackTrace();
					retryConnect();
				}
			}
		}
	}

	public final void setSlideNotes(String notes) {
		this.slideNotes = notes;
	}

	public final void connectInBackground() {
		// TcpConnectThread opens a new socket only while state is 0.
		new TcpConnectThread(this).start();
	}

	public final synchronized String getAddress() {
		return this.address;
	}

	public final synchronized String getDeviceName() {
		return this.deviceName;
	}

	public final synchronized boolean isBluetooth() {
		return this.bluetoothMode;
	}

	public final synchronized boolean isVisible() {
		return this.visibleFlag;
	}

	public final synchronized String getPassword() {
		return this.password;
	}

	public final int getMode() {
		return this.mode;
	}

	public final synchronized boolean isAutoConnect() {
		return this.autoConnect;
	}

	public final synchronized String getLocalName() {
		return this.localName;
	}

	public final synchronized boolean isRestricted() {
		return this.restricted;
	}

	public final synchronized String getRemoteName() {
		return this.remoteName;
	}

	public final synchronized int getRawAppType() {
		return this.rawAppType;
	}

	public final synchronized int getAppType() {
		return this.appType;
	}

	public final synchronized int getAppState() {
		return this.appState;
	}

	public final synchronized void stop() {
		// A negative state such as -3 is kept; otherwise it becomes -1.
		this.slideNotes = "";
		// 运行客户端线程的取消操作
		if (mainLink != null) {
			mainLink.close();
			mainLink = null;
		}
		if (secondaryLink != null) {
			secondaryLink.close();
			secondaryLink = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 状态更新
		if (this.state >= 0) {
			setState(-1);
		}
	}

	public final void resetCountdown() {
		// Starts at 3 in the constructor; after a reset, nextCountdown returns 7, 6, 5, and so on.
		this.countdown = 7;
	}

	public final int nextCountdown() {
		return this.countdown--;
	}

	public final void resetHeartbeat() {
		this.heartbeatCounter = 3;
	}

	public final int nextHeartbeat() {
		// With protocolLevel below 2 the result is always 3. Otherwise it counts up and stays at 3,
		// e.g. 0 gives 1, 2, 3, 3.
		int count = this.heartbeatCounter;
		// 连接计数不足2或计数达到3时，固定为3
		if (this.protocolLevel < 2 || ++count >= 3) {
			count = 3;
		}
		this.heartbeatCounter = count;
		return count;
	}

	public final String getSlideNotes() {
		return this.slideNotes;
	}

	public final void requestStop() {
		sendMessage(11, 0, 0, null);
	}

	/**
	 * 调用副连接线程的处理
	 */
	public final void pauseTransfer() {
		ConnectionThread r;
		// 判断连接
		synchronized (this) {
			if (this.state <= 2) {
				return;
			}
			// This calls pause on the secondary thread and sends nothing; it is skipped when state
			// is 2 or below.
			r = this.secondaryLink;
		}
		if (r != null) {
			r.pause();
		}
	}

}
