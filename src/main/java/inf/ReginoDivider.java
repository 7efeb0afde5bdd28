package inf;

import district.Region;

/**
 * @Description 用以划去子区域
 */
public interface ReginoDivider {
	
	/**
	 * Each enable flag is a separate int per axis, so column, row and layer splitting can be
	 * chosen independently.
	 */
	Region[] divide(Region sourceRegion, int colEnable, int rowEnable, int layerEnable) throws Exception;
	
	double[] divideLine(double sourceLength, double divideEvery, int enableOptions) throws Exception;
}
