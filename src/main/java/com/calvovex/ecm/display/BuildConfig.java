package com.calvovex.ecm.display;

/**
 * 配置参数
 */
public final class BuildConfig {
	/**
	 * 测试模式
	 */
	public final static boolean DEBUG = true;
}
