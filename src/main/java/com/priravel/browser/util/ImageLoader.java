/*
 * Runs submitted jobs on a pool of four background-priority threads. Each job is wrapped in a Task
 * that is at once the Runnable, the LoadResult handed back to the caller and the ExecutionContext
 * passed to the job. A job can poll isCancelled or register a CancelListener. Cancelling before
 * the job starts skips it, and cancelling at any time before it ends makes its result null. When
 * the job ends, waiters in getResult are woken and the ResultListener is called on the pool
 * thread.
 */
package com.priravel.browser.util;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool for image loads and item operations. submit runs the job on a pool thread and then
 * tells the listener with the same LoadResult that submit returned.
 */
public class ImageLoader {

    public interface ExecutionCallback<T> {
        T execute(ExecutionContext context);
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface ExecutionContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);

        void setPhase(int phase);
    }

    private final ThreadPoolExecutor executor;

    public ImageLoader() {
        final AtomicInteger count = new AtomicInteger();
        // Core and maximum size are both 4 and the queue has no bound, so at most four jobs run at
        // once and the rest wait in submission order.
        executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable r) {
                        return new Thread("image-loader-" + count.incrementAndGet()) {
                            @Override
                            public void run() {
                                // The priority is set inside run because setThreadPriority changes
                                // the calling thread, which is the new pool thread only once it
                                // runs.
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                r.run();
                            }
                        };
                    }
                });
    }

    public <T> LoadResult<T> submit(ExecutionCallback<T> callback, ResultListener<T> listener) {
        Task<T> task = new Task<T>(callback, listener);
        executor.execute(task);
        // The returned handle is the same object the executor runs, so a cancel on it is seen by
        // the running job.
        return task;
    }

    private static class Task<T> implements Runnable, LoadResult<T>, ExecutionContext {
        private final ExecutionCallback<T> callback;
        private final ResultListener<T> listener;
        private CancelListener cancelListener;
        private volatile boolean cancelled;
        private boolean done;
        private int phase;
        private T result;

        Task(ExecutionCallback<T> callback, ResultListener<T> listener) {
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public void run() {
            T value = null;
            // A job cancelled while still queued is never executed.
            if (!cancelled) {
                try {
                    value = callback.execute(this);
                } catch (Throwable t) {
                    Log.w("ImageLoader", "job failed", t);
                }
            }
            synchronized (this) {
                // Clearing the listener means a cancel that arrives after the job has ended does
                // not call back into it.
                setCancelListener(null);
                // A cancel during execute also discards the value that execute produced.
                result = cancelled ? null : value;
                done = true;
                notifyAll();
            }
            if (listener != null) {
                // Called outside the lock and after done is set, so the listener can call
                // getResult without blocking.
                listener.onResult(this);
            }
        }

        @Override
        public synchronized T getResult() {
            // Loops because wait can return early; an interrupt is only logged, and the wait goes
            // on until done.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.w("ImageLoader", "interrupted while waiting", e);
                }
            }
            return result;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public synchronized void cancel() {
            // Repeated calls do nothing, so cancel calls the cancel listener at most once.
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            cancelListener = listener;
            // A listener set after a cancel is called at once, so a job that registers late still
            // learns of the cancel.
            if (cancelled && listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public synchronized void setPhase(int phase) {
            this.phase = phase;
        }
    }
}
