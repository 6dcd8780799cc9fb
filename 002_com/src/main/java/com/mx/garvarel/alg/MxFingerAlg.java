/*
 * Contract of a fingerprint algorithm: extract a feature from a greyscale image, match or search
 * features, rate image quality and merge three features into a template. The four-argument match
 * throws AlgNotSupportException unless an implementation overrides it.
 */
package com.mx.garvarel.alg;

import com.mx.garvarel.common.AlgNotSupportException;

/**
 * 指纹算法
 */
public interface MxFingerAlg {

	String version();

	byte[] extractFeature(byte[] image, int width, int height);

	int match(byte[] template, byte[] feature, int matchLevel);

	/**
	 * 按特征类型比对，只有支持多种特征的算法实现
	 */
	default int match(byte[] template, byte[] feature, int matchLevel, int type) {
		throw new AlgNotSupportException(getClass().getSimpleName() + " not support match(template, feature, level, type)");
	}

	int search(byte[] feature, byte[] templates, int templateSize, int scoreThreshold);

	int imageQuality(byte[] image, int width, int height);

	byte[] mergeTemplate(byte[] feature0, byte[] feature1, byte[] feature2);
}
