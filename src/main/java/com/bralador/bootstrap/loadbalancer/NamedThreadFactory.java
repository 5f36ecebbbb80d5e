/*
 * A ThreadFactory that takes threads from the JDK default factory, renames them "name#n" with n
 * counting from 0 in each factory instance, and sets their daemon flag. The static helpers build
 * single-thread executors, each with its own fresh factory.
 */
package com.bralador.bootstrap.loadbalancer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
    private final AtomicInteger threadNumber = new AtomicInteger();
    private final String name;
    private final boolean daemon;

    /**
     * Defaults to daemon threads, which do not keep the JVM running at exit.
     */
    public NamedThreadFactory(String name) {
        this(name, true);
    }

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = defaultThreadFactory.newThread(r);
        // getAndIncrement gives each thread a distinct number even when threads are created at the
        // same time: "x#0", then "x#1", and so on.
        t.setName(name + "#" + threadNumber.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }

    public static ExecutorService createSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    public static ScheduledExecutorService createSingleThreadScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name));
    }
}
