/*
 * Holds the lock while a LocalServerSocket under the given name stays bound. lock and timedLock
 * retry tryLock every 10 ms, and release closes the socket so it can be taken again. All methods
 * synchronize on the instance.
 */
package com.dalrenex.triofox;

import android.net.LocalServerSocket;
import android.util.Log;

import java.io.IOException;

/**
 * An Inter-Process Exclusive Lock implementation on Android, built on a
 * named LocalServerSocket that only one process can bind at a time.
 */
public class IPCLock {
    private final String mName;

    private LocalServerSocket mServer;

    public IPCLock (final String name) {
        mName = name;
    }


    /**
     * Binding throws IOException while another holder has the name bound; calling it again on an
     * instance that already holds the lock throws IllegalStateException, which lock and timedLock
     * do not catch.
     */
    public final synchronized void tryLock() throws IOException {
        if (mServer != null) {
            throw new IllegalStateException("tryLock but has locked");
        }

        mServer = new LocalServerSocket(mName);
    }

    /**
     * The deadline is checked before each try, so a timeout of 100 gives attempts about every 10
     * ms for roughly 100 ms before false is returned.
     */
    public final synchronized boolean timedLock(final int timeoutms) {
        final long start = System.currentTimeMillis();
        while (true) {
            if(start + timeoutms < System.currentTimeMillis()) {
                // time out.
                break;
            }

            try {
                try {
                    tryLock();
                    return true;
                } catch (IOException e) {
                    Log.e("GladProvider", "IPLock, timedLock IO: " + e.getMessage());
                    Thread.sleep(10, 0);
                }
            } catch (InterruptedException e) {
                Log.e("GladProvider", "IPLock, timedLock interrupted: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Never gives up, and it holds the instance monitor while waiting, so release on the same
     * instance blocks until it returns.
     */
    public final synchronized void lock() {
        while (true) {
            try {
                try {
                    tryLock();
                    break;
                } catch (IOException e) {
                    Log.e("GladProvider", "IPLock, lock IO: " + e.getMessage());
                    Thread.sleep(10, 0);
                }
            } catch (InterruptedException e) {
                Log.e("GladProvider", "IPLock, lock interrupted: " + e.getMessage());
            }
        }
    }

    /**
     * Clearing mServer lets tryLock bind again; calling this when not holding the lock does
     * nothing.
     */
    public final synchronized void release() {
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                Log.e("GladProvider", "IPLock, release: " + e.getMessage());
            }
            mServer = null;
        }

    }
}
