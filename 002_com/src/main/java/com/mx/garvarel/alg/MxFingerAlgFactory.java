package com.mx.garvarel.alg;

/**
 * 指纹算法工厂类
 */
public class MxFingerAlgFactory {

	/**
	 * 算法类型
	 */
	public enum AlgType {
		/**
		 * ID 算法
		 */
		ID,
		/**
		 * IDX 算法
		 */
		IDX,
		/**
		 * JDDY 算法
		 */
		JDDY;
	}

	/**
	 * 获取 ID 指纹算法对象
	 */
	@Deprecated
	public static MxFingerAlg get() {
		return get(AlgType.ID);
	}

	/**
	 * 获取指定指纹算法对象
	 */
	public static MxFingerAlg get(AlgType type) {
		// IDX and any other type fall to the default branch; a null type throws
		// NullPointerException.
		switch (type) {
			case ID:
				return new MxFingerAlgID();
			case JDDY:
				return new MxFingerAlgJHDY();
			default:
				return new MxFingerAlgIDX();
		}
	}
}
