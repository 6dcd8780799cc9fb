/*
 * Maps native results, where 1 means success, to this library's convention, where 0 means success,
 * by swapping only those two values.
 */
package com.mx.garvarel.utils;

/**
 * 原生算法以 1 表示成功，本库以 0 表示成功
 */
public class ReverseZoreUtils {

	/**
	 * 1 and 0 swap; every other code passes unchanged.
	 */
	public static int successIsZore(int ret) {
		switch (ret) {
			case 1:
				return 0;
			case 0:
				return 1;
			default:
				return ret;
		}
	}
}
