/*
 * Robolectric tests that run each fingerprint algorithm on the whorl and slanted 256x360 images
 * from Fingers. Each test also checks which algorithm a reader factory returns from getAlg. It
 * then drives extraction, matching, searching and merging, and the calls each algorithm refuses
 * with an exception.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlg;
import com.mx.garvarel.alg.MxFingerAlgFactory;
import com.mx.garvarel.alg.MxFingerAlgFactory.AlgType;
import com.mx.garvarel.alg.MxFingerAlgID;
import com.mx.garvarel.alg.MxFingerAlgIDX;
import com.mx.garvarel.alg.MxFingerAlgIDXHYF;
import com.mx.garvarel.alg.MxFingerAlgJHDY;
import com.mx.garvarel.alg.MxLicense;
import com.mx.garvarel.api.msc.Bp990FingerApiFactory;
import com.mx.garvarel.api.msc.mr990.MR990FingerApiFactory;
import com.mx.garvarel.api.n5.MxMscBigFingerApiFactoryN5;
import com.mx.garvarel.api.sm205.Sm205ApiFactory;
import com.mx.garvarel.common.AlgException;
import com.mx.garvarel.common.AlgNotSupportException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

/** The algorithms from MxFingerAlgFactory and the reader factories, over their native libraries. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] whorl = Fingers.whorl(256, 360);
    private final byte[] slanted = Fingers.slanted(256, 360);

    @Test
    public void idExtractsMatchesSearchesAndMerges() {
        // The no-argument get returns ID, the same type the Bp990 and MR990 factories return.
        assertTrue(MxFingerAlgFactory.get() instanceof MxFingerAlgID);
        assertTrue(new Bp990FingerApiFactory(context).getAlg() instanceof MxFingerAlgID);
        assertTrue(new MR990FingerApiFactory(context).getAlg() instanceof MxFingerAlgID);
        MxFingerAlg alg = MxFingerAlgFactory.get(AlgType.ID);
        assertTrue(alg.version().startsWith("ID"));
        byte[] a = alg.extractFeature(whorl, 256, 360);
        byte[] b = alg.extractFeature(slanted, 256, 360);
        assertEquals(512, a.length);
        // A blank image yields null rather than a feature.
        assertNull(alg.extractFeature(new byte[256 * 360], 256, 360));
        // Two extractions of the same image match with 0; features of different images do not.
        assertEquals(0, alg.match(a, alg.extractFeature(whorl, 256, 360), 3));
        assertNotEquals(0, alg.match(a, b, 3));
        // There are three 512-byte slots: slot 0 holds b, slot 1 stays blank and slot 2 holds a. A
        // full search finds a at index 2, while a count of 2 scans only slots 0 and 1 and returns
        // -1.
        byte[] templates = new byte[3 * 512];
        System.arraycopy(b, 0, templates, 0, 512);
        System.arraycopy(a, 0, templates, 1024, 512);
        assertEquals(2, alg.search(a, templates, 3, 0));
        assertEquals(-1, alg.search(a, templates, 2, 0));
        // Merging three copies of a still matches a; a set that mixes in b gives null.
        byte[] merged = alg.mergeTemplate(a, a, a);
        assertEquals(0, alg.match(merged, a, 3));
        assertNull(alg.mergeTemplate(a, a, b));
    }

    @Test
    public void jhdyExtractsMatchesMergesAndConverts() {
        // AlgType.JDDY yields MxFingerAlgJHDY, the same type the Sm205 factory returns.
        MxFingerAlgJHDY alg = (MxFingerAlgJHDY) MxFingerAlgFactory.get(AlgType.JDDY);
        assertTrue(new Sm205ApiFactory(context).getAlg() instanceof MxFingerAlgJHDY);
        assertTrue(alg.version().startsWith("JHDY"));
        byte[] a = alg.extractFeature(whorl, 256, 360);
        byte[] b = alg.extractFeature(slanted, 256, 360);
        assertEquals(520, a.length);
        assertEquals(0, alg.match(a, alg.extractFeature(whorl, 256, 360), 3));
        assertNotEquals(0, alg.match(a, b, 3));
        assertEquals(0, alg.match(alg.mergeTemplate(a, a, a), a, 3));
        // The test relies on the 256-byte feature being bytes 8 to 263 of the 520-byte one;
        // converting that slice back still matches a.
        assertEquals(0, alg.match(alg.convertFeature256To520(Arrays.copyOfRange(a, 8, 264)), a, 3));

        // Each row is black on its left half and 0xFF on its right half. After shrinking 256x288
        // to 152x200, row 100 is still black at column 10 and white at column 140, so the layout
        // survives scaling.
        byte[] halves = new byte[256 * 288];
        for (int y = 0; y < 288; y++) Arrays.fill(halves, y * 256 + 128, y * 256 + 256, (byte) 0xFF);
        byte[] small = alg.convertImage256X288To152X200(halves);
        assertEquals(152 * 200, small.length);
        assertEquals(0, small[100 * 152 + 10]);
        assertEquals((byte) 0xFF, small[100 * 152 + 140]);

        // JHDY supports neither search nor imageQuality and reports both with AlgException.
        assertThrows(AlgException.class, () -> alg.search(a, a, 1, 0));
        assertThrows(AlgException.class, () -> alg.imageQuality(whorl, 256, 360));
    }

    @Test
    public void idxStaysBehindItsLicence() {
        assertTrue(new MxMscBigFingerApiFactoryN5(context).getAlg() instanceof MxFingerAlgIDX);
        MxFingerAlgIDX idx = (MxFingerAlgIDX) MxFingerAlgFactory.get(AlgType.IDX);
        MxFingerAlgIDXHYF hyf = new MxFingerAlgIDXHYF();
        // Before the phone-state and storage permissions are granted, HYF's init returns -101.
        assertEquals(-101, hyf.init(context, "/sdcard/key.lic"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (MxLicense license : Arrays.asList(idx, hyf)) {
            // With permissions granted but no valid licence, init still fails and nothing is
            // initialised, yet free returns 0.
            assertNotEquals(0, license.init(context, "/sdcard/key.lic"));
            assertFalse(license.isInitialized());
            assertEquals(0, license.free());
        }
        for (MxFingerAlg alg : Arrays.asList(idx, hyf)) {
            assertTrue(alg.version().length() > 0);
            // Without a licence, both algorithms refuse extraction with an AlgException that
            // mentions authorization, and neither merges templates.
            AlgException refused = assertThrows(AlgException.class, () -> alg.extractFeature(whorl, 256, 360));
            assertTrue(refused.getMessage().contains("authorization"));
            assertThrows(AlgNotSupportException.class, () -> alg.mergeTemplate(whorl, whorl, whorl));
        }
        // AlgNotSupportException is a subclass of AlgException, and the four-argument match on ID
        // throws exactly that subclass.
        assertSame(AlgNotSupportException.class, assertThrows(AlgException.class,
                () -> MxFingerAlgFactory.get(AlgType.ID).match(whorl, whorl, 3, 1)).getClass());
    }
}
