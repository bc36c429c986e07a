package com.connection.thread;

import static org.junit.Assert.assertTrue;

import com.connection.connect.Connection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ThreadWithCallbackTest {

    /**
     * A close registered while the thread has read its callback but is still finishing (as when a
     * reconnect closes the connection right after a disconnect) still gets the thread's flag.
     */
    @Test
    public void aCallbackSetWhileTheThreadIsFinishingGetsItsFlag() throws Exception {
        CountDownLatch finishing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ThreadWithCallback thread = new ThreadWithCallback("finishing") {
            @Override
            protected void execute() {
            }

            @Override
            protected void onFinished() {
                if (Thread.currentThread() == this) {
                    finishing.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        thread.start();
        finishing.await();
        AtomicBoolean closed = new AtomicBoolean();
        Connection.CloseCallback close = new Connection.CloseCallback(() -> closed.set(true));
        close.addFlags(7);
        thread.registerDisconnectTask(close, 8);
        release.countDown();
        thread.join();
        assertTrue("the close callback ran", closed.get());
    }
}
