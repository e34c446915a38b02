/*
 * Tests of the platform stand-in's timer and job manager, which the Task Planner's triggers and runs rest on.
 */
package com.inet.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.inet.thread.job.Job;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

public class TimerAndJobTest {

    @Test
    public void timerRunsAtTimeRepeatsThroughErrorsAndSkipsCancelled() throws Exception {
        CountDownLatch once = new CountDownLatch(1);
        CountDownLatch repeated = new CountDownLatch(3);
        AtomicBoolean cancelledRan = new AtomicBoolean();
        DefaultTimer.getInstance().schedule(task(once::countDown), new Date(System.currentTimeMillis() + 50));
        DefaultTimerTask cancelled = task(() -> cancelledRan.set(true));
        DefaultTimer.getInstance().schedule(cancelled, new Date(System.currentTimeMillis() + 100));
        assertTrue(cancelled.cancel());
        DefaultTimerTask failing = task(() -> {
            repeated.countDown();
            throw new IllegalStateException("fails every time");
        });
        DefaultTimer.getInstance().schedule(failing, 10, 10);
        assertTrue(once.await(5, TimeUnit.SECONDS));
        assertTrue(repeated.await(5, TimeUnit.SECONDS));
        failing.cancel();
        Thread.sleep(200);
        assertFalse(cancelledRan.get());
    }

    @Test
    public void cancelTerminatesTheRunningJobAndWaitsForIt() throws Exception {
        System.setProperty("server.data", Files.createTempDirectory("data").toString());
        Work work = new Work();
        CompletableFuture<String> future = JobManager.instance().submitJob(work);
        assertTrue(work.started.await(5, TimeUnit.SECONDS));
        assertTrue(future.cancel(true));
        assertTrue(work.ended);
        assertTrue(future.isCancelled());
        assertEquals("SYSTEM", work.terminatedBy.getType().name());
        assertEquals("user", work.sessionValue);
    }

    private static DefaultTimerTask task(Runnable work) {
        return new DefaultTimerTask() {
            @Override
            public void runImpl() {
                work.run();
            }
        };
    }

    private static class Work extends StoppableCallable<String> implements Job<String> {

        static final SessionLocal<String> VALUE = new SessionLocal<>();

        final CountDownLatch started = new CountDownLatch(1);

        final BaseRunnableSession session = new BaseRunnableSession(null);

        volatile boolean ended;

        volatile TerminatedBy terminatedBy;

        volatile String sessionValue;

        Work() {
            session.setSessionValue(VALUE, "user");
        }

        @Override
        public Object call0() throws Exception {
            sessionValue = VALUE.get();
            started.countDown();
            while (!stopRequested()) {
                Thread.sleep(5);
            }
            Thread.sleep(50);
            ended = true;
            return "stopped";
        }

        @Override
        protected void sendStopSignal() {
        }

        @Override
        public void terminate(TerminatedBy terminatedBy) {
            this.terminatedBy = terminatedBy;
            try {
                stop();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public RunnableSession getSession() {
            return session;
        }

        @Override
        public long swapSize() {
            return 0;
        }

        @Override
        public long objectHandles() {
            return 0;
        }

        @Override
        public String name() {
            return "work";
        }

        @Override
        public long memorySize() {
            return 0;
        }

        @Override
        public int estimatedMemory() {
            return 0;
        }

        @Override
        public String jobType() {
            return "test";
        }
    }
}
