/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The job manager: runs each job (a Job that is a Callable) on a thread of a pool, in the job's session and as the
 * session's user account. Cancelling the returned future terminates the job, by the user who cancels it, and
 * returns when the job has ended.
 */
public final class SessionJobManager extends JobManager {

    private final AtomicInteger count = new AtomicInteger();

    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread t = new Thread(runnable, "Job-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T> CompletableFuture<T> submitJob(Job<T> job) {
        CompletableFuture<T> future = new CompletableFuture<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                if (cancelled) {
                    job.terminate(terminatedByCurrentUser());
                }
                return cancelled;
            }
        };
        pool.execute(() -> run(job, future));
        return future;
    }

    /**
     * Runs the job, also when its future was cancelled before: the job then sees that it is to stop and ends at once.
     */
    @SuppressWarnings("unchecked")
    private static <T> void run(Job<T> job, CompletableFuture<T> future) {
        BaseRunnableSession session = job.getSession() instanceof BaseRunnableSession ? (BaseRunnableSession)job.getSession() : null;
        SessionLocal.CURRENT.set(session);
        UserAccountScope account = session != null && session.userAccountId != null ? UserAccountScope.create(session.userAccountId) : null;
        try {
            if (!(job instanceof Callable)) {
                throw new IllegalArgumentException("The job " + job.name() + " has no work to call");
            }
            future.complete(((Callable<T>)job).call());
        } catch (Throwable t) {
            future.completeExceptionally(t);
        } finally {
            if (account != null) {
                account.close();
            }
            SessionLocal.CURRENT.remove();
        }
    }

    /**
     * @return who terminates: the current user, else the system
     */
    private static TerminatedBy terminatedByCurrentUser() {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        String name = account == null ? null : account.getDisplayName();
        return new TerminatedBy() {
            @Override
            public String getUsername() {
                return name;
            }

            @Override
            public Type getType() {
                return name == null ? Type.SYSTEM : Type.USER;
            }
        };
    }
}
