/*
 * AlgException for a method an algorithm lacks, as thrown by MxFingerAlg's default four-argument
 * match.
 */
package com.mx.garvarel.common;

/**
 * 算法不支持该方法
 */
public class AlgNotSupportException extends AlgException {

	public AlgNotSupportException(String message) {
		super(message);
	}
}
