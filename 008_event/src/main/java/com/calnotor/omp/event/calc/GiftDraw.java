/*
 * Holds one entry of a draw, with its position, ladder id, name and win probability as a fraction;
 * the values are set once in the constructor and then only read through getters.
 */
package com.calnotor.omp.event.calc;

/**
 * 抽奖项：一个阶梯（lid，0 为未中奖项）及其中奖概率
 */
public class GiftDraw {

	// 序号
	int index;

	// 阶梯ID
	long lid;

	// 名称
	String name;

	// 中奖概率（小数）
	double probability;

	public GiftDraw(int index, long lid, String name, double probability) {
		this.index = index;
		this.lid = lid;
		this.name = name;
		this.probability = probability;
	}

	public int getIndex() {
		return index;
	}

	public long getLid() {
		return lid;
	}

	public String getName() {
		return name;
	}

	public double getProbability() {
		return probability;
	}
}
