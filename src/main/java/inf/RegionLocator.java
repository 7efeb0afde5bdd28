/*
 * Declares how the region is found from guide points, given either as a list or as an array.
 */
package inf;

import district.Guide;
import district.Region;

import java.util.ArrayList;

/**
 * @Description 根据引导点确定所在区域
 */
public interface RegionLocator {
	Region locateToRegion(ArrayList<Guide> centers) throws Exception;
	
	Region locateToRegion(Guide[] centers) throws Exception;
}
