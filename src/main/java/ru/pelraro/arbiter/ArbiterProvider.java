/*
 * Hands out command executors by name and creates each pool on its first request. getExecutor
 * gives one cached thread pool per name, which runs its tasks in parallel.
 * getSingleCommandExecutor gives one single-thread executor per name, which runs its tasks one at
 * a time, in the order submitted. Synchronized methods guard the one instance and both maps.
 */
package ru.pelraro.arbiter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * The app's command executors, by name: work runs off the main thread.
 */
public class ArbiterProvider implements CommandParams {
    private static ArbiterProvider instance;

    /**
     * Workers don't keep the process alive.
     */
    private static final ThreadFactory WORKER = work -> {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        return thread;
    };

    /**
     * The two maps are separate, so the same name can key both a shared pool and a single-thread
     * executor.
     */
    private final Map<String, ExecutorService> shared = new HashMap<>();
    private final Map<String, ExecutorService> single = new HashMap<>();

    /**
     * The context is unused. Synchronization makes concurrent first calls create only one
     * instance.
     */
    public static synchronized ArbiterProvider getArbiter(Context context) {
        if (instance == null) {
            instance = new ArbiterProvider();
        }
        return instance;
    }

    @Override
    public synchronized CodeExecutor getExecutor(String name) {
        ExecutorService executor = shared.get(name);
        if (executor == null) {
            executor = Executors.newCachedThreadPool(WORKER);
            shared.put(name, executor);
        }
        // Each call returns a new method-reference wrapper, but all wrappers for a name submit to
        // the same pool.
        return executor::execute;
    }

    @Override
    public synchronized CodeExecutor getSingleCommandExecutor(String name) {
        ExecutorService executor = single.get(name);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(WORKER);
            single.put(name, executor);
        }
        return executor::execute;
    }
}
