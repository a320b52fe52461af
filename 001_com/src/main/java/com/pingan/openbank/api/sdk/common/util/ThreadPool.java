/*
 * Shares one fixed pool of up to four daemon threads, which do not keep the JVM alive once other
 * threads end.
 */
package com.pingan.openbank.api.sdk.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 回单下载线程池（守护线程）
 */
public class ThreadPool {

    public static ExecutorService executorService = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });
}
