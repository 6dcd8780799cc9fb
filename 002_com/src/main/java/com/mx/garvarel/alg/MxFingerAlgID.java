/*
 * Adapts the zzFingerAlgID native object to MxFingerAlg with 512-byte features. Extraction and
 * template merging allocate a 512-byte buffer, let native code fill it, and return it only when
 * the call returns 1. Match and search return the native result as is. There is no init step, and
 * image quality always throws.
 */
package com.mx.garvarel.alg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mx.garvarel.common.AlgException;

import org.zz.jni.zzFingerAlgID;

/**
 * <p>
 * ID 算法 <br/>
 * 内置  520/B  内录仪
 * </p>
 */
public class MxFingerAlgID implements MxFingerAlg {
	/**
	 * 算法相关 (ID 算法)
	 */
	private final zzFingerAlgID alg = new zzFingerAlgID();


	@SuppressWarnings("WeakerAccess")
	public MxFingerAlgID() {
	}

	@Override
	public String version() {
		byte[] bVersion = new byte[256];
		alg.mxGetVersion(bVersion);
		// Defaults to the full length, so a version with no zero byte still converts all 256
		// bytes.
		int nSep = bVersion.length;
		// 截取到第一个结束符
		for (int i = 0; i < bVersion.length; i++) {
			if (bVersion[i] == 0) {
				nSep = i;
				break;
			}
		}
		return new String(bVersion, 0, nSep);
	}

	@Nullable
	@Override
	public byte[] extractFeature(@NonNull byte[] image, int width, int height) {
		byte[] bSifaFeature = new byte[512];
		int iret = alg.mxGetTz512(image, bSifaFeature);
		return iret == 1 ? bSifaFeature : null;
	}

	@Override
	public int match(@NonNull byte[] template, @NonNull byte[] feature, int level) {
		return alg.mxFingerMatch512(template, feature, level);
	}

	@Override
	public int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold) {
		// scoreThreshold is not passed on; the native call gets the templates first and a fixed 3.
		return alg.mxFingerUsersMatch512(templates, templateSize, feature, 3);
	}

	@Override
	public int imageQuality(byte[] image, int width, int height) {
		// Always throws, so image-quality checks must not be routed to this algorithm.
		throw new AlgException("MxFingerAlgID not support imageQuality()");
	}


	@Override
	public byte[] mergeTemplate(byte[] feature0, byte[] feature1, byte[] feature2) {
		byte[] bSifaFeature = new byte[512];
		int iret = alg.mxGetMB512(feature0, feature1, feature2, bSifaFeature);
		return iret == 1 ? bSifaFeature : null;
	}
}
