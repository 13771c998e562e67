package com.garribex.ariane.tools;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Non-reentrant lock held in one AtomicBoolean. lock() keeps retrying the false-to-true swap,
 * tryLock() tries once, and unlock() clears the flag from any thread without checking who holds
 * it.
 */
public class SingleLock implements Lock {

    private final AtomicBoolean locked = new AtomicBoolean(false);

    @Override
    public void lock() {
        while (!locked.compareAndSet(false, true)) {
            try {
                // Waits 10 ms between attempts; an interrupt is logged and the loop keeps trying.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(SingleLock.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void lockInterruptibly() {
        // Only lock, tryLock() and unlock are supported.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean tryLock() {
        return locked.compareAndSet(false, true);
    }

    @Override
    public boolean tryLock(long l, TimeUnit tu) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void unlock() {
        locked.set(false);
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The flag is read once, so another thread may change it straight after.
     */
    public boolean isNotLocked() {
        return !locked.get();
    }
}
