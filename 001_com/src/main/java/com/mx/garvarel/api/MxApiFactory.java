/*
 * Ties one reader model to the parts it needs; T is the API type that getApi returns, such as
 * MxMscBigFingerApi.
 */
package com.mx.garvarel.api;

import com.mx.garvarel.alg.MxFingerAlg;
import com.mx.garvarel.driver.MxFingerDriver;
import com.mx.garvarel.protocol.MxFingerProtocol;

/**
 * Builds one reader's driver, protocol, algorithm and api, and hands out the same objects each time.
 */
public interface MxApiFactory<T> {

    MxFingerProtocol getProtocol();

    MxFingerAlg getAlg();

    MxFingerDriver getDriver();

    T getApi();
}
