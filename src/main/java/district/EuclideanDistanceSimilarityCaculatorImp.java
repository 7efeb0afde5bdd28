/*
 * Returns the reciprocal of the Euclidean distance between the two rows, so closer rows score
 * higher; identical rows give Double.MAX_VALUE instead of a division by zero.
 */
package district;

import inf.EuclideanDistanceSimilarityCaculator;

/**
 * 
 * 用欧几里德距离计算一个2*n数组中两组数据的相似度，结果为误差距离的倒数。
 *
 */

public class EuclideanDistanceSimilarityCaculatorImp implements EuclideanDistanceSimilarityCaculator {

	@Override
	public double caculate(double[][] vectorPair) throws Exception {
		double d = 0;

		for (int i = 0; i < vectorPair[0].length; i++) {
			double di = vectorPair[0][i] - vectorPair[1][i];
			d += di * di;
		}

		d = Math.sqrt(d);

		if (d == 0) {
			d = Double.MAX_VALUE;
		} else {
			d = 1 / d;
		}
		return d;
	}

}
