/*
 * Package-private helper that builds ThreadFactory instances for executors.
 */
package com.quavedor.haoxueyike_teacher.uploader;

import java.util.concurrent.ThreadFactory;

class Util {

    /**
     * 以name命名线程的ThreadFactory
     */
    static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Every thread from one factory gets the same name, so its threads cannot be told
                // apart by name.
                Thread result = new Thread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }
}
