/*
 * Declares how a target coordinate is located from guide points, given either as a list or as an
 * array.
 */
package inf;

import district.Guide;
import district.SpaceCoordinate;

import java.util.ArrayList;

/**
 * @Description 根据引导点计算目标点位置
 */
public interface CoordinateLocator {
		SpaceCoordinate locateToCoordinate(ArrayList<Guide> centers) throws Exception;
		
		SpaceCoordinate locateToCoordinate(Guide[] centers) throws Exception;
}
