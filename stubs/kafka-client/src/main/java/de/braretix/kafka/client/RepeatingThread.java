// Stand-in for the maker's unpublished library de.braretix.kafka.client (not the original code):
// a thread, started on construction, that runs its task again and again until it is cancelled.
package de.braretix.kafka.client;

import java.util.function.Consumer;

public class RepeatingThread extends Thread {

    private final Runnable _task;
    private volatile Consumer<Throwable> _exceptionHandler = e -> { };
    private volatile Runnable _finishAction = () -> { };
    private volatile boolean _cancelled;

    public RepeatingThread(final String name, final Runnable task) {
        super(name);
        _task = task;
        setDaemon(true);
        start();
    }

    public RepeatingThread onException(final Consumer<Throwable> exceptionHandler) {
        _exceptionHandler = exceptionHandler;
        return this;
    }

    public RepeatingThread onFinish(final Runnable finishAction) {
        _finishAction = finishAction;
        return this;
    }

    /** Stops the repetition after the current run and waits for the thread to end. */
    public void cancel() {
        _cancelled = true;
        try {
            join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (!_cancelled) {
                try {
                    _task.run();
                } catch (final RuntimeException e) {
                    _exceptionHandler.accept(e);
                }
            }
        } finally {
            _finishAction.run();
        }
    }
}
