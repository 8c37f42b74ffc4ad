/*
 * Keeps one FloatService in a static field, which BootReceiver.closeFloat reads.
 */
package com.zaltaro.exitpop;

/**
 * 悬浮窗的唯一实例
 */
class ActivityHolder {
	static FloatService instance;
}
