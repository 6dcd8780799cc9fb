/*
 * Common supertype of reader protocols; description gives a readable label.
 */
package com.mx.garvarel.protocol;

public interface MxFingerProtocol {

    String description();
}
