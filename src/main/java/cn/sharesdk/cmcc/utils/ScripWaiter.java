/*
 * Blocks the calling thread for 2000 ms; an interrupt ends the wait with InterruptedException.
 */
package cn.sharesdk.cmcc.utils;

/**
 * 短信上行取号前的等待：上行短信到达认证服务器需要一点时间
 */
public class ScripWaiter {
    private static final long PAUSE_MILLIS = 2000;

    public void await() throws InterruptedException {
        Thread.sleep(PAUSE_MILLIS);
    }
}
