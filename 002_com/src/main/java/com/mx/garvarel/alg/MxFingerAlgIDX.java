/*
 * Wraps the licensed ISOANSI native library for ISO features taken from 256x360 images. init must
 * return 0 before the other calls will work, and isInitialized records that. free calls zzEnd only
 * when the flag is set and clears it first, so a second free returns 0 without a native call.
 * Extraction and search pass native error codes through expired, which turns -10 and -2 into
 * AlgException.
 */
package com.mx.garvarel.alg;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmelix.ISOANSI;
import com.mx.garvarel.common.AlgException;
import com.mx.garvarel.common.AlgNotSupportException;
import com.mx.garvarel.utils.ReverseZoreUtils;

/**
 * <p>
 * IDX 算法 <br/>
 * U20/U30    外录仪
 * </p>
 */
public class MxFingerAlgIDX implements MxFingerAlg, MxLicense {
	/**
	 * 算法初始化状态
	 */
	private boolean isInitialized = false;

	@Override
	public int init(Context context, String keyPath) {
		int iRet = ISOANSI.zzInit(context, keyPath);
		isInitialized = iRet == 0;
		return iRet;
	}

	@Override
	public int free() {
		if(!isInitialized) return 0;
		isInitialized = false;
		return ISOANSI.zzEnd(null);
	}

	@Override
	public boolean isInitialized() {
		return isInitialized;
	}

	@Override
	public String version() {
		return ISOANSI.zzGetAlgVersion();
	}

	@Nullable
	@Override
	public byte[] extractFeature(@NonNull byte[] image, int width, int height) {
		// width and height are not used; the 256x360 ISO extractor fills this 1024-byte buffer in
		// place.
		final byte[] feature = new byte[1024];
		int ret = ISOANSI.zzGetTz256x360_ISO(image, feature);
		if(ret == 1) return feature;
		// A failure code of -10 or -2 throws; any other failure returns null.
		expired(ret);
		return null;
	}

	@Override
	public byte[] mergeTemplate(byte[] feature0, byte[] feature1, byte[] feature2) {
		throw new AlgNotSupportException("MxFingerAlgIDX not support mergeTemplate");
	}

	@Override
	public int match(@NonNull byte[] template, @NonNull byte[] feature, int matchLevel) {
		// The probe feature goes to native code first and the stored template second.
		int ret = ISOANSI.zzVerifyFingerPrint_ISO(feature, template, matchLevel);
		return ReverseZoreUtils.successIsZore(ret);
	}

	@Override
	public int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold) {
		int ret = ISOANSI.zzMXSearch_ISO(templates, templateSize, feature);
		// Subtracting one turns the 1-based native position into a 0-based index, e.g. 3 becomes
		// 2; expired checks the shifted value.
		return expired(ret - 1);
	}

	/**
	 * 获取指纹图像质量
	 */
	@Override
	public int imageQuality(byte[] image, int width, int height) {
		return ISOANSI.zzGetImageQuality(image);
	}


	/** 判断授权是否过期 */
	private int expired(int ret) {
		switch (ret) {
			case -10:
				throw new AlgException("Algorithm expired ! ");
			case -2:
				throw new AlgException("This algorithm requires authorization, please call init(context,keyPath)! ");
		}
		return ret;
	}


}
