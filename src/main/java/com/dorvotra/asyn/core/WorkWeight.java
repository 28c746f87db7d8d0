/*
 * Three priority levels with integer values; a larger value is taken from the queue sooner.
 */
package com.dorvotra.asyn.core;

/**
 * 任务权重，权重高的任务先执行
 */
public enum WorkWeight {

	LOW(1), MIDDLE(5), HIGH(10);

	private final int value;

	private WorkWeight(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
