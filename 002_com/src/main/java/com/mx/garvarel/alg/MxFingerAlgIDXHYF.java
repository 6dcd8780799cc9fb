/*
 * Uses the same ISOANSI library with a choice of ANSI or ISO features. The interface methods
 * default to ANSI and delegate to overloads that take a type; ANSI (0) selects the ANSI native
 * call and any other value selects ISO. On API 23 and later, init first checks two runtime
 * permissions, then counts only a 0 return as initialized. Native codes -10 and -2 become
 * AlgException through expired.
 */
package com.mx.garvarel.alg;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmelix.ISOANSI;
import com.mx.garvarel.common.AlgException;
import com.mx.garvarel.common.AlgNotSupportException;
import com.mx.garvarel.utils.ReverseZoreUtils;

/**
 * <p>
 * IDX 算法，支持 ANSI 和 ISO 特征 <br/>
 * U20/U30   外录仪
 * </p>
 */
public class MxFingerAlgIDXHYF implements MxFingerAlg, MxLicense {
	/** ANSI 特征类型*/
	public static final int ANSI = 0;
	/** ISO 特征类型*/
	public static final int ISO = 1;


	/**
	 * 算法初始化状态
	 */
	private boolean isInitialized = false;

	@Override
	public int init(Context context, String keyPath) {
		if (Build.VERSION.SDK_INT >= 23) {
			if ((context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED)
					||
					(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)) {
				// Returned before zzInit is attempted, so isInitialized stays as it was until both
				// permissions are granted.
				return -101;
			}
		}
		int iRet = ISOANSI.zzInit(context, keyPath);
		isInitialized = iRet == 0;
		return iRet;
	}

	@Override
	public int free() {
		if(!isInitialized) return 0;
		// Clearing the flag before zzEnd means a repeated free returns 0 without reaching native
		// code.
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
		return extractFeature(image, width, height, ANSI);
	}

	@Override
	public byte[] mergeTemplate(byte[] feature0, byte[] feature1, byte[] feature2) {
		throw new AlgNotSupportException("MxFingerAlgIDXHYF not support mergeTemplate");
	}

	@Override
	public int match(@NonNull byte[] template, @NonNull byte[] feature, int matchLevel) {
		return match(template, feature, matchLevel, ANSI);
	}

	@Override
	public int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold) {
		return search(feature, templates, templateSize, scoreThreshold, ANSI);
	}

	/**
	 * <p>
	 * 图像提取特征值的方法
	 * </p>
	 * <p>
	 * type = 0 ANSI;  1 ISO;
	 * </p>
	 */
	@Nullable
	public byte[] extractFeature(@NonNull byte[] image, int width, int height, int type) {
		final byte[] feature = new byte[1024];
		int ret;
		// Any type other than ANSI, not only ISO, selects the ISO extractor.
		if(type == ANSI) {
			ret = ISOANSI.zzGetTz256x360_ANSI(image, feature);
		} else {
			ret = ISOANSI.zzGetTz256x360_ISO(image, feature);
		}
		if(ret == 1) return feature;
		// Throws only for -10 or -2; other failures fall through to null.
		expired(ret);
		return null;
	}

	/**
	 * 比对两个特征值
	 * <p>
	 * type	0	ANSI 特征比对
	 *		1   ISO 特征比对
	 * </p>
	 */
	@Override
	public int match(@NonNull byte[] template, @NonNull byte[] feature, int matchLevel, int type) {
		int ret;
		if(type == ANSI) {
			// The probe feature goes first and the template second, and both branches share the
			// same ReverseZoreUtils.successIsZore conversion.
			ret = ISOANSI.zzVerifyFingerPrint_ANSI(feature, template, matchLevel);
		} else {
			ret = ISOANSI.zzVerifyFingerPrint_ISO(feature, template, matchLevel);
		}
		return ReverseZoreUtils.successIsZore(ret);
	}


	/**
	 * 按安全等级比对两个特征值，返回值 0 转换为 1
	 * <p>
	 * type	0	ANSI 特征比对
	 *		1   ISO 特征比对
	 * </p>
	 */
	public int matchScore(@NonNull byte[] template, @NonNull byte[] feature, int safeLevel, int type) {
		int ret;
		if(type == ANSI) {
			ret = ISOANSI.zzVerifyFingerPrintByScore_ANSI(feature, template, safeLevel);
		} else {
			ret = ISOANSI.zzVerifyFingerPrintByScore_ISO(feature, template, safeLevel);
		}
		// A native 0 is reported as 1, and every other value, negatives included, is returned as
		// is without an expired check.
		if(ret==0) return 1;
		return ret;
	}


	/**
	 * 在模板库中搜索特征，返回从 0 开始的序号
	 * <p>
	 * type	0	ANSI 特征搜索
	 *		1   ISO 特征搜索
	 * </p>
	 */
	public int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold, int type) {
		int ret;
		if(type == ANSI) {
			ret = ISOANSI.zzMXSearch_ANSI(templates, templateSize, feature);
		} else {
			ret = ISOANSI.zzMXSearch_ISO(templates, templateSize, feature);
		}
		// Native position minus one gives the 0-based index, e.g. 5 becomes 4; expired then checks
		// the shifted value.
		return expired(ret - 1);
	}



	/**
	 * 获取指纹图像质量
	 */
	@Override
	public int imageQuality(byte[] image, int width, int height) {
		return ISOANSI.zzGetImageQuality(image);
	}

	/**
	 * 	获取指纹特征的格式类型
	 * <br>
	 * return 0  ansi
	 * 		  1  iso
	 */
	public int getFeatureType(byte[] feature, int width, int height) {
		// width and height are passed as the native nLen and nType arguments.
		int ret = ISOANSI.zzJudgeISO(feature, width, height);
		switch (ret) {
			case 1: return ISO;
			case 0: return ANSI;
			// Codes other than 0 and 1 either throw in expired or come back unchanged, so a caller
			// can receive a value that is neither ANSI nor ISO.
			default: return expired(ret);
		}
	}


	/**
	 * Returns its argument unless it is -10 (expired) or -2 (init not called), both of which throw
	 * AlgException.
	 */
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
