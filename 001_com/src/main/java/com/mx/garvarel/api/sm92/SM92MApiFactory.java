/*
 * Lazily creates one process-wide SM92MApiWrapper using double-checked locking on a volatile
 * field. The Context from the first call is kept, and contexts passed on later calls are ignored.
 */
package com.mx.garvarel.api.sm92;

import android.content.Context;

public class SM92MApiFactory {

    public static final int VID = 0x0401;
    public static final int PID = 0x542B;

    private SM92MApiFactory() {

    }

    private static volatile SM92MApi sensor;

    public static SM92MApi getInstance(Context context) {
        if (sensor == null) {
            synchronized (SM92MApiFactory.class) {
                if (sensor == null) {
                    sensor = new SM92MApiWrapper(context);
                }
            }
        }
        return sensor;
    }

}
