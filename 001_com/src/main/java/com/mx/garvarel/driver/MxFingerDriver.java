/*
 * Lifecycle every reader transport offers; each implementation decides what flag means.
 */
package com.mx.garvarel.driver;

public interface MxFingerDriver {

    /**
     * @return a non-negative handle on success, a negative code on failure
     */
    int open(int flag);

    int close(int flag);

    boolean isOpen();
}
