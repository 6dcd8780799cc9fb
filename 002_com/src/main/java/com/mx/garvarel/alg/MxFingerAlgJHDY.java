/*
 * Adapts the fingerprintAPI native library to MxFingerAlg with 520-byte features. It has no init
 * step, and search and imageQuality always throw. Extraction counts only a native 1 as success,
 * while mergeTemplate counts only 0 as failure, so the two read native codes differently. Every
 * public method is final.
 */
package com.mx.garvarel.alg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmelix.fingerprintAPI;
import com.mx.garvarel.common.AlgException;

/**
 * <p>
 * JHDY 算法
 * </p>
 * <p>
 * 使用时，<b>请留意 {@link #imageQuality(byte[], int, int)} 的限制，不支持图像质量</b>
 * </p>
 */
public class MxFingerAlgJHDY implements MxFingerAlg {

	@Override
	public String version() {
		return fingerprintAPI.mxGetVersion();
	}

	@Nullable
	@Override
	public final byte[] extractFeature(@NonNull byte[] image, int width, int height) {
		byte[] feature520 = new byte[520];
		int ret = fingerprintAPI.mxGetTz520(image, feature520);
		return ret == 1 ? feature520 : null;
	}

	@Override
	public final int match(@NonNull byte[] template, @NonNull byte[] feature, int matchLevel) {
		return fingerprintAPI.mxFingerMatch520(template, feature, matchLevel);
	}

	@Override
	public final int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold) {
		throw new AlgException("MxFingerAlgJHDY not yet support search() !");
	}

	@Override
	public final int imageQuality(byte[] image, int width, int height) {
		throw new AlgException("MxFingerAlgJHDY not yet support imageQuality() !");
	}

	@Override
	public final byte[] mergeTemplate(byte[] feature0, byte[] feature1, byte[] feature2) {
		byte[] feature520 = new byte[520];
		int ret = fingerprintAPI.mxGetMB520(feature0, feature1, feature2, feature520);
		// Any nonzero code, negatives included, returns the filled buffer.
		return ret == 0 ? null : feature520;
	}

	/**
	 * 将 256*288 的图像转换为 152*200 的图像
	 */
	public final byte[] convertImage256X288To152X200(byte[] image) {
		// 152 x 200 = 30400, one byte per pixel of the converted image; the native call returns
		// nothing, so there is no result to check.
		byte[] image363 = new byte[30400];
		fingerprintAPI.DpiChg500T363_256X288T152X200(image, image363);
		return image363;
	}

	/**
	 * 将256字节的模板特征值转换为520字节格式
	 */
	public final byte[] convertFeature256To520(byte[] feature256) {
		// A new 520-byte array is always returned, since the void native call reports no failure.
		byte[] feature520 = new byte[520];
		fingerprintAPI.mx256TzTo520Tz(feature256, feature520);
		return feature520;
	}
}
