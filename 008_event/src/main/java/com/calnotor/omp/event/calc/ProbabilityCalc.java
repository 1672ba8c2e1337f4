/*
 * Draws a random index weighted by a list of rates that need not sum to 1, and returns -1 for a
 * null, empty or zero-sum list. Both public methods run the same steps: turn running totals into
 * normalised bounds, then place a uniform draw among them by sorting.
 */
package com.calnotor.omp.event.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProbabilityCalc {

	/**
	 * 概率摇奖
	 * 
	 * @param orignalRates
	 *            原始的概率列表，保证顺序和实际物品对应
	 * @return 物品的索引，-1：表示没有物品中奖
	 */
	public static int lottery(List<Double> orignalRates) {
		if (orignalRates == null || orignalRates.isEmpty()) {
			return -1;
		}

		int size = orignalRates.size();

		// 计算总概率，这样可以保证不一定总概率是1
		double sumRate = 0d;
		for (double rate : orignalRates) {
			// A zero sum would make every bound NaN, so it is treated as no item winning.
			sumRate += rate;
		}
		if (sumRate == 0d) {
			return -1;
		}

		// 计算每个物品在总概率的基础上的概率
		List<Double> sortOrignalRates = new ArrayList<Double>(size);

		Double tempSumRate = 0d;
		for (double rate : orignalRates) {
			tempSumRate += rate;
			// Each bound is the running total divided by the overall sum, so rates 1 and 3 give
			// bounds 0.25 and 1.0, and the last bound is 1.
			sortOrignalRates.add(tempSumRate / sumRate);
		}

		// 根据区块值来获取物品的索引
		double nextDouble = Math.random();
		sortOrignalRates.add(nextDouble);
		Collections.sort(sortOrignalRates);

		// After sorting, the draw's index equals the count of bounds below it, so a draw of 0.4
		// against 0.25 and 1.0 lands at index 1.
		return sortOrignalRates.indexOf(nextDouble);
	}

	/**
	 * Same inputs, steps and -1 cases as lottery.
	 */
	public static int getJD(List<Double> orignalRates) {
		if (orignalRates == null || orignalRates.isEmpty()) {
			return -1;
		}

		int size = orignalRates.size();

		// 计算总概率，这样可以保证不一定总概率是1
		double sumRate = 0d;
		for (double rate : orignalRates) {
			sumRate += rate;
		}
		if (sumRate == 0d) {
			return -1;
		}

		// 计算每个物品在总概率的基础上的概率
		List<Double> sortOrignalRates = new ArrayList<Double>(size);

		Double tempSumRate = 0d;
		for (double rate : orignalRates) {
			tempSumRate += rate;
			sortOrignalRates.add(tempSumRate / sumRate);
		}

		// 根据区块值来获取物品的索引
		double nextDouble = Math.random();
		sortOrignalRates.add(nextDouble);
		Collections.sort(sortOrignalRates);

		return sortOrignalRates.indexOf(nextDouble);
	}
}
