/*
 * Estimates a position from measured guide distances by an iterative pull. Starting from six
 * corners of the map box, a point is moved step by step toward the spots that lie at each guide's
 * measured distance, and each pull is weighted by the inverse of that distance. The final points
 * of the six runs are averaged. The average then goes through the shared noise reducer, stamped
 * with the current time.
 */
package district;

import java.util.ArrayList;
import java.util.Date;

public class DynLocateManager extends LocateManager {

	public DynLocateManager(IndoorMap indoorMap) {
		super(indoorMap);

	}

	public SpaceCoordinate locate(Guide[] guides) {

		ArrayList<SpaceCoordinate> l = new ArrayList<>();
		// Vertices 0–5 are the four bottom corners and two top corners of the default-height box.
		ArrayList<SpaceCoordinate> l0 = locate(guides, indoorMap.getWholeRegion().getVertexes()[0]);
		ArrayList<SpaceCoordinate> l1 = locate(guides, indoorMap.getWholeRegion().getVertexes()[1]);
		ArrayList<SpaceCoordinate> l2 = locate(guides, indoorMap.getWholeRegion().getVertexes()[2]);
		ArrayList<SpaceCoordinate> l3 = locate(guides, indoorMap.getWholeRegion().getVertexes()[3]);
		ArrayList<SpaceCoordinate> l4 = locate(guides, indoorMap.getWholeRegion().getVertexes()[4]);
		ArrayList<SpaceCoordinate> l5 = locate(guides, indoorMap.getWholeRegion().getVertexes()[5]);

		l.add(l0.get(l0.size() - 1));
		l.add(l1.get(l1.size() - 1));
		l.add(l2.get(l2.size() - 1));
		l.add(l3.get(l3.size() - 1));
		l.add(l4.get(l4.size() - 1));
		l.add(l5.get(l5.size() - 1));

		SpaceCoordinate c = new SpaceCoordinate(0, 0, 0);
		for (int i = 0; i < l.size(); i++) {
			c.x += l.get(i).getX();
			c.y += l.get(i).getY();
			c.z += l.get(i).getZ();
		}
		c.x /= l.size();
		c.y /= l.size();
		c.z /= l.size();

		return NoiseReducerImp.getSingle().reduceNoise(c, new Date().getTime());

	}

	/**
	 * 根据参考点列表和之间的距离，算出移动点的位置
	 * 
	 * @return 运动的点列表
	 */
	public ArrayList<SpaceCoordinate> locate(Guide[] guides, SpaceCoordinate original) {

		SpaceCoordinate movinPoint = original;// 运动的目标点

		ArrayList<SpaceCoordinate> list = new ArrayList<>();
		list.add(movinPoint);

		SpaceCoordinate[] guidePoints = pointsInOrder;// 参考点坐标

		// Points with no measurement keep distance Float.MAX_VALUE and weight 0, so they add
		// nothing to the pull.
		double[] distance = new double[guidePoints.length];// 按顺序存储离每个参考点的距离
		double[] weight = new double[guidePoints.length];
		SpaceCoordinate[] targetPoint = new SpaceCoordinate[guidePoints.length];// 目标点
		SpaceVector[] toMove = new SpaceVector[guidePoints.length];// 按顺序存储每个参考点移动的向量
		int i;
		for (i = 0; i < guidePoints.length; i++) {
			distance[i] = Float.MAX_VALUE;
			weight[i] = 0;
		}
		for (i = 0; i < guides.length; i++) {
			// Each guide id must be a key of idIndexPair, because an absent id yields null, which
			// cannot unbox to int.
			int index = idIndexPair.get(guides[i].getId());

			double d = guides[i].getDistance();
			distance[index] = d;
			weight[index] = 1 / d;
		}

		// 归一化权重
		double allWeight = 0;
		for (i = 0; i < weight.length; i++) {
			allWeight += weight[i];
		}

		for (i = 0; i < weight.length; i++) {
			// After this the weights sum to 1; for example, measured distances 2 and 4 give raw
			// weights 0.5 and 0.25, which become 2/3 and 1/3.
			weight[i] = weight[i] / allWeight;
		}

		// 开始定位

		SpaceVector toMoveTotal = new SpaceVector(0, 0, 0);

		// Short-circuiting means size−2 is never read before two entries exist. The loop takes at
		// least 99 steps, then stops once the last step moved 100 or less.
		while (list.size() < 100 || list.get(list.size() - 1).distanceFrom(list.get(list.size() - 2)) > 100) {
			toMoveTotal.setZero();
			for (i = 0; i < distance.length; i++) {
				targetPoint[i] = getTargetPoint(guidePoints[i], movinPoint, distance[i]);
				toMove[i] = new SpaceVector(movinPoint, targetPoint[i]);// 算出每一个要移动的向量
				toMove[i].extend(weight[i]);

				// When the point is already closer than the measured distance, this guide's
				// outward push is scaled by a further 0.01.
				if (movinPoint.distanceFrom(guidePoints[i]) < distance[i]) {
					toMove[i].extend(0.01);// 如果比预计距离小，就缩小这次移动
				}
				toMoveTotal.add(toMove[i]);
			}
			movinPoint = movinPoint.moveToNewPoint(toMoveTotal);

			list.add(movinPoint);

		}

		return list;
	}

	/**
	 * Returns the point at the given distance from gPoint on the ray toward sPoint. For example,
	 * gPoint at the origin, sPoint at (10,0,0) and distance 4 give ratio 0.4 and the point
	 * (4,0,0). When the two points coincide there is no direction, so sPoint is returned
	 * unchanged.
	 */
	public static SpaceCoordinate getTargetPoint(SpaceCoordinate gPoint, SpaceCoordinate sPoint, double distance) {
		SpaceVector vector;// 参考点指向移动点的向量
		vector = new SpaceVector(gPoint, sPoint);
		SpaceCoordinate targetpoint;// 目标点
		double totalLength = gPoint.distanceFrom(sPoint);// 当前距离

		if (totalLength != 0) {
			double ratio = distance / totalLength;// 用这个比例截取参考点指向移动点的向量
			SpaceVector v = vector.extend(ratio);
			targetpoint = gPoint.moveToNewPoint(v);
			sPoint = targetpoint;// 这个被修改了哦！
		}
		// 如果当前距离为0，那么就不移动了
		return sPoint;
	}

	@Override
	public SpaceCoordinate locateToCoordinate(Guide[] guides) throws Exception {
		return locate(guides);
	}

	@Override
	public SpaceCoordinate locateToCoordinate(ArrayList<Guide> guides) throws Exception {
		Guide[] gArr = guides.toArray(new Guide[guides.size()]);
		return locateToCoordinate(gArr);
	}

}
