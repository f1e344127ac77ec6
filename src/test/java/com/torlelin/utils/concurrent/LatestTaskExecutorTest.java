/*
 * Checks that LatestTaskExecutor, while a task runs, keeps only the newest task submitted and
 * drops the earlier ones. Latches hold the first task inside its body until three more tasks are
 * queued, then release it and wait for the newest.
 */
package com.torlelin.utils.concurrent;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LatestTaskExecutorTest {

    @Test
    public void whileATaskRunsOnlyTheNewestPendingTaskRunsNext() throws Exception {
        LatestTaskExecutor executor = new LatestTaskExecutor();
        List<String> ran = new CopyOnWriteArrayList<>();
        // started shows that the first task is running, release lets it finish, and done marks
        // that the newest task ran.
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1), done = new CountDownLatch(1);

        executor.execute(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ran.add("first");
        });
        // Waiting for started makes the later tasks arrive while the first one is still busy, not
        // before it begins.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(executor.isRunning());

        executor.execute(() -> ran.add("second"));
        executor.execute(() -> ran.add("third"));
        executor.execute(() -> {
            ran.add("newest");
            done.countDown();
        });
        assertTrue(executor.hasTaskInQueue());
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // second and third never ran: only first and newest are in the list, in that order.
        assertEquals("[first, newest]", ran.toString());
        assertFalse(executor.hasTaskInQueue());
    }
}
