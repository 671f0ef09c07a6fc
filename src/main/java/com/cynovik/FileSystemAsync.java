package com.cynovik;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

/**
 * Background threads for disk reads and GeoIP requests. A task may block on another one, so the
 * pool grows as needed.
 */
public class FileSystemAsync {
    public static final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("kore-io-%d").setDaemon(true).build()));
}
