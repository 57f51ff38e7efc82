/*
 * One app-wide cached pool: threads are made on demand and reused, so tasks do not wait in a
 * queue.
 */
package com.quavator.foshan.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadManager {
    public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
}
