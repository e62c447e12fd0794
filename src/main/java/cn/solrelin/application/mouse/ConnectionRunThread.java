/*
 * Wraps one ConnectionManager in a thread so that its connect() call runs away from the thread
 * that starts it; the thread ends as soon as connect() returns.
 */
package cn.solrelin.application.mouse;

import cn.solrelin.application.mouse.connection.ConnectionManager;

// 连接服务器线程。
final class ConnectionRunThread extends Thread {

    final ConnectActivity activity;
    private final ConnectionManager connection;
    
    ConnectionRunThread(ConnectActivity activity, ConnectionManager connection) {
        super();
        this.activity = activity;
        this.connection = connection;
    }
    
    @Override
    public final void run() {
        connection.connect();
    }

}
