/*
 * Unchecked exception for failed algorithm calls, carrying only a message.
 */
package com.mx.garvarel.common;

/**
 * 算法调用失败（未授权、已过期、不支持的方法）
 */
public class AlgException extends RuntimeException {

	public AlgException(String message) {
		super(message);
	}
}
