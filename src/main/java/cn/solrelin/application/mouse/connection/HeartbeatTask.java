/*
 * Sends a heartbeat packet on each tick of the 3-second timer that setState(5) starts, and counts
 * down heartbeatsLeft. It stops the connection once the count has run out while state is 4 or
 * more.
 */
package cn.solrelin.application.mouse.connection;

import cn.solrelin.application.mouse.common.AppConstants;

import java.util.TimerTask;

/**
 * @class:HeartbeatTask
 * @description:定时发送心跳用线程
 */
final class HeartbeatTask extends TimerTask {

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
	HeartbeatTask(ConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.write(AppConstants.heartbeat);

		// 心跳次数用尽则停止连接（按减一前的值判断）
		int remaining = this.owner.heartbeatsLeft--;
		// Starting from 3 with no refill, the ticks see 3, 2, 1, 0 and then -1, so the fifth tick
		// stops the connection.
		if (remaining < 0 && this.owner.state >= 4) {
			this.owner.stop();
		}
	}
}
