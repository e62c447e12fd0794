package cn.solrelin.application.mouse;

//后台作业线程
final class BackgroundTaskThread extends Thread {
    
    final ConnectActivity activity;
    
    BackgroundTaskThread(ConnectActivity activity) {
        super();
        this.activity = activity;
    }
    
    /**
     * Runs initConnections off the UI thread; the thread ends when it returns.
     */
    @Override
    public final void run() {
        activity.initConnections();
    }
    
}
