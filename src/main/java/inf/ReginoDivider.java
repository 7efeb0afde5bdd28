package inf;

import district.Region;

/**
 * @Description 用以划去子区域
 */
public interface ReginoDivider {
	
	/**
	 * Each part count is a separate int per axis, so column, row and layer splitting can be
	 * chosen independently.
	 */
	Region[] divide(Region sourceRegion, int xNum, int yNum, int zNum) throws Exception;
	
	double[] divideLine(double begin, double end, int number) throws Exception;
}
