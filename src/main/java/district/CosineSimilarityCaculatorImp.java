/*
 * Computes the cosine of the angle between the two rows of a 2×n array, dividing their dot product
 * by the product of their Euclidean lengths, all accumulated in one pass.
 */
package district;

import inf.CosineSimilarityCaculator;

/**
 * 
 * 计算余弦相似度。
 *
 */
public class CosineSimilarityCaculatorImp implements CosineSimilarityCaculator {

	@Override
	public double caculate(double[][] vectorPair) throws Exception {
		if (vectorPair.length != 2) {
			throw new Exception("输入必须 2*n 的二维数组");
		}

		double vectorProduct = 0;
		double lengthSquare0 = 0;
		double lengthSquarq1 = 0;
		double length0, length1;
		double cos;
		// The loop runs over the length of row 0, so row 1 must be at least as long.
		for (int i = 0; i < vectorPair[0].length; i++) {
			vectorProduct += vectorPair[0][i] * vectorPair[1][i];
			lengthSquare0 += vectorPair[0][i] * vectorPair[0][i];
			lengthSquarq1 += vectorPair[1][i] * vectorPair[1][i];
		}

		length0 = Math.sqrt(lengthSquare0);
		length1 = Math.sqrt(lengthSquarq1);

		cos = vectorProduct / (length0 * length1);
		return cos;
	}

}
