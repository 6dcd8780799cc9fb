/*
 * An algorithm that needs a licence is set up by init from a key path, released by free, and
 * checked with isInitialized.
 */
package com.mx.garvarel.alg;

import android.content.Context;

/**
 * 需要授权的算法
 */
public interface MxLicense {

	int init(Context context, String keyPath);

	int free();

	boolean isInitialized();
}
