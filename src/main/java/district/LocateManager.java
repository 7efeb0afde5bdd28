/*
 * Base class for the locators. The constructor copies the map's reference points into an array and
 * builds an id-to-index map, so subclasses can keep per-point values in parallel arrays.
 */
package district;

import inf.CoordinateLocator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * 定位器。
 *
 */
public abstract class LocateManager implements CoordinateLocator {
	protected IndoorMap indoorMap;
	protected SpaceCoordinate[] pointsInOrder;// 把indoorMap的Map定位的参考点取出来并按顺序放在这里
	protected HashMap<String, Integer> idIndexPair;// 参考点ID到pointsInOrder下标的映射


	/**
	 * 构造方法首先就会从indoorMap取出参考点
	 * 
	 * @param indoorMap
	 */
	public LocateManager(IndoorMap indoorMap) {
		this.indoorMap = indoorMap;
		HashMap<String, Point> points = this.indoorMap.getMapPoint();
		if (points == null) {
			return;
		}
		pointsInOrder = new SpaceCoordinate[points.size()];
		idIndexPair = new HashMap<>();
		Set<String> idSet = points.keySet();
		Iterator<String> it = idSet.iterator();
		// Indices follow HashMap key iteration order, which is arbitrary but shared by both
		// structures; points added to the map later are not included.
		Integer index = 0;
		while (it.hasNext()) {
			String key = it.next();
			idIndexPair.put(key, index);
			pointsInOrder[index] = points.get(key).getCo();
			index++;
		}

	}

}
