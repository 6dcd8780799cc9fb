/*
 * Checks the error codes when no StubReader is attached. Opening through the FPR300 and SM92M
 * factories answers each API's ERR_USB_NOT_ATTACHED. A request on the MSC finger API gives the
 * driver's code -100.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mx.garvarel.api.fpr300.FPR300Api;
import com.mx.garvarel.api.fpr300.FPR300ApiFactory;
import com.mx.garvarel.api.msc.MxMscFingerApiFactory;
import com.mx.garvarel.api.sm92.SM92MApi;
import com.mx.garvarel.api.sm92.SM92MApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no USB reader attached. */
@RunWith(RobolectricTestRunner.class)
public class NoReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openWithoutReaderAnswersNotAttached() {
        assertEquals(FPR300Api.ERR_USB_NOT_ATTACHED, FPR300ApiFactory.getInstance(context).openDevice());
        assertEquals(SM92MApi.ERR_USB_NOT_ATTACHED, SM92MApiFactory.getInstance(context).openDevice());
    }

    @Test
    public void requestWithoutReaderAnswersTheDriversCode() {
        // No openDevice is called here; getDeviceInfo runs straight on the API from a new factory.
        assertEquals(-100, new MxMscFingerApiFactory(context).getApi().getDeviceInfo().code);
    }
}
