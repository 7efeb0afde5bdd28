/*
 * Narrows the map box down by repeated subdivision. Each round splits the current box into
 * near-cubic sub-boxes and computes, for each sub-box centre, the ideal distances to every
 * reference point. Those distances and the measured ones become reciprocals in the same id order,
 * and the sub-box with the highest cosine similarity is kept. The kept box is doubled about its
 * centre, and the loop ends once its footprint diagonal is at most 1. Coordinate lookups return
 * the centre of the final box.
 */
package district;

import inf.CoordinateLocator;
import inf.ReginoDivider;
import inf.RegionLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * 计算子区域中心点到各参考点的理想距离，理想距离和实际距离越相似，物体在这个区域的可能性越大。
 * 
 * 根据相似度判断物体所在区域。每次选出最相似的子区域，放大后继续分割，直到区域足够小。
 * 
 * 这里的主要计算方法为余弦相似度。两个几乎平行的向量，在高维空间中夹角余弦值越接近1。
 * 用余弦相似度计算出的相似度将更加真实地反应距离的匹配程度。
 */
public class SimilarityLocateManager extends LocateManager implements RegionLocator, CoordinateLocator, ReginoDivider {

	public SimilarityLocateManager(IndoorMap indoorMap) {
		super(indoorMap);
	}

	/**
	 * 通过指导点找到物体可能在得区域
	 * 
	 * @param guides
	 */
	@Override
	public Region locateToRegion(Guide[] guides) throws Exception {

		Region region = indoorMap.getWholeRegion();
		HashMap<String, Point> ponts = region.getIndoorMap().getMapPoint();

		Collection<Point> pv = ponts.values();

		// For example, extents 2000, 1000 and 4000 give a split of about 10 × 5 × 20 with sides of
		// 200, doubled to 400. Later rounds then split about 10 per axis, so the sides shrink
		// fivefold per round.
		while (region.getPlaneDiagonalLength() > 1) {
			region.getVertexes();
			SpaceCoordinate[] vertexs = region.getVertexes();
			double[] divideRatio = { Math.abs(vertexs[1].getX() - vertexs[0].getX()), Math.abs(vertexs[3].getY() - vertexs[0].getY()),
					Math.abs(vertexs[4].getZ() - vertexs[0].getZ()) };

			int[] divideNumbers = divideByRatio(divideRatio);

			Region[] subR = divide(region, divideNumbers[0], divideNumbers[1], divideNumbers[2]);

			Region nearestRegion = null;
			// Cosine values never fall below −1, so the first sub-box scoring above it becomes the
			// candidate; on ties the earlier sub-box is kept.
			double nearestSimilarity = -1;
			for (int i = 0; i < subR.length; i++) {
				SpaceCoordinate center = subR[i].getCenter();

				// One entry per current map point, taken in the map's iteration order; shuffle
				// then re-sorts the entries by id.
				Guide idealGuides[] = new Guide[pv.size()];
				int index = 0;
				for (Iterator<Point> it = pv.iterator(); it.hasNext();) {
					Point p = it.next();
					SpaceCoordinate pointCo = p.getCo();
					double distance = pointCo.distanceFrom(center);
					Guide g = new Guide();
					g.setDistance(distance);
					g.setId(p.getId());
					idealGuides[index++] = g;
				}

				double[][] twoVector = shuffle(idealGuides, guides);

				setToreciprocal(twoVector);

				double similarity = new CosineSimilarityCaculatorImp().caculate(twoVector);

				if (similarity > nearestSimilarity) {
					nearestSimilarity = similarity;
					nearestRegion = subR[i];
				}
			}
			region = nearestRegion;
			region.extendByTimes(2);
		}
		region.getVertexes();
		return region;
	}

	/**
	 * 按照比例分割。把空间分割为一系列相似的矩体
	 * 
	 * @param ratio
	 * @return
	 */
	public static int[] divideByRatio(double[] ratio) {
		int[] divideNmubers = new int[3];
		double[] rate = new double[3];

		double total = ratio[0] + ratio[1] + ratio[2];
		rate[0] = 1000 * ratio[0] / total;
		rate[1] = 1000 * ratio[1] / total;
		rate[2] = 1000 * ratio[2] / total;

		// The shares are scaled so that their product is 1000 while keeping their proportions. For
		// example, shares 285.7, 142.9 and 571.4 have a divisor of about 28.57, giving about 10, 5
		// and 20. Values below 1 become 1 and the rest are truncated.
		double divisor = Math.cbrt(rate[0] * rate[1] * rate[2] / 1000);

		rate[0] /= divisor;
		rate[1] /= divisor;
		rate[2] /= divisor;

		rate[0] = rate[0] < 1 ? 1 : rate[0];
		rate[1] = rate[1] < 1 ? 1 : rate[1];
		rate[2] = rate[2] < 1 ? 1 : rate[2];

		for (int i = 0; i < ratio.length; i++) {
			divideNmubers[i] = (int) rate[i];
		}

		return divideNmubers;

	}

	/**
	 * 通过指导点找到物体可能在得区域
	 * 
	 * @param guides
	 * @throws Exception
	 */
	@Override
	public Region locateToRegion(ArrayList<Guide> guides) throws Exception {
		Guide[] gs = guides.toArray(new Guide[guides.size()]);
		return locateToRegion(gs);

	}

	/**
	 * 定位到区域后，取区域中心作为坐标
	 * 
	 * @param guides
	 * @return
	 * @throws Exception
	 */
	@Override
	public SpaceCoordinate locateToCoordinate(Guide[] guides) throws Exception {
		Region region = locateToRegion(guides);
		return region.getCenter();
	}

	/**
	 * 定位到区域后，取区域中心作为坐标
	 * 
	 * @param guides
	 * @return
	 * @throws Exception
	 */
	@Override
	public SpaceCoordinate locateToCoordinate(ArrayList<Guide> guides) throws Exception {
		Region region = locateToRegion(guides);
		return region.getCenter();
	}

	/**
	 * 将两个无序的组排列整齐，组成一个2*n数组，用于计算相似度。之后，这两组数组将有着相同的id排列
	 * 
	 * @param idealGuides 理想对象组
	 * @param realGuides 原始对象组
	 * @return 重新排序之后的矩阵
	 */
	private double[][] shuffle(Guide[] idealGuides, Guide[] realGuides) {
		// 如果没有参考点，此方法将变得毫无意义

		if (idIndexPair == null) {
			return null;
		}

		// Columns follow idIndexPair, so column k of both rows belongs to the same reference
		// point; ids missing from it are skipped.
		double[][] ds = new double[2][idIndexPair.size()];
		int i;
		for (i = 0; i < idealGuides.length; i++) {
			if (idIndexPair.containsKey(idealGuides[i].getId())) {
				Integer index = idIndexPair.get(idealGuides[i].getId());
				ds[0][index] = idealGuides[i].getDistance();
			}
		}

		for (i = 0; i < idealGuides.length; i++) {
			// A point with no measurement keeps Float.MAX_VALUE, whose reciprocal is close to 0.
			ds[1][i] = Float.MAX_VALUE;
		}

		for (i = 0; i < realGuides.length; i++) {
			if (idIndexPair.containsKey(realGuides[i].getId())) {
				Integer index = idIndexPair.get(realGuides[i].getId());
				ds[1][index] = realGuides[i].getDistance();
			}
		}
		return ds;
	}

	/**
	 * 将数组中的数据取倒数，保证上下数据的上升趋势相同。
	 * 
	 * @param d
	 */
	private static void setToreciprocal(double[][] d) {
		// Reciprocals make nearer points larger, so they dominate the cosine. For example, 2 and 4
		// become 0.5 and 0.25, and 0 becomes Float.MAX_VALUE.
		for (int i = 0; i < d.length; i++) {
			for (int j = 0; j < d[i].length; j++) {
				if (d[i][j] == 0) {
					d[i][j] = Float.MAX_VALUE;
				} else {
					d[i][j] = 1 / d[i][j];
				}
			}
		}
	}

	public IndoorMap getIndoorMap() {
		return indoorMap;
	}

	public HashMap<String, Integer> getIdIndexMap() {
		return idIndexPair;
	}

	/**
	 * 按x、y、z方向的份数把区域分割成子区域
	 * 
	 * @param region
	 * @return 分割出的子区域
	 * @throws Exception
	 */
	@Override
	public Region[] divide(Region region, int xNum, int yNum, int zNum) throws Exception {

		// The x, y and z ends come from vertices 1, 3 and 4, matching IndoorMap's vertex order.
		double[] xSegments = divideLine(region.getVertexes()[0].getX(), region.getVertexes()[1].getX(), xNum);
		double[] ySegments = divideLine(region.getVertexes()[0].getY(), region.getVertexes()[3].getY(), yNum);
		double[] zSegments = divideLine(region.getVertexes()[0].getZ(), region.getVertexes()[4].getZ(), zNum);

		ArrayList<Region> subRegins = new ArrayList<>();

		// Sub-boxes are produced with x varying fastest, then y, then z, and each keeps the
		// parent's map.
		for (int z = 0; z < zSegments.length - 1; z++) {
			for (int y = 0; y < ySegments.length - 1; y++) {
				for (int x = 0; x < xSegments.length - 1; x++) {

					SpaceCoordinate v0 = new SpaceCoordinate(xSegments[x], ySegments[y], zSegments[z]);
					SpaceCoordinate v1 = new SpaceCoordinate(xSegments[x + 1], ySegments[y], zSegments[z]);
					SpaceCoordinate v2 = new SpaceCoordinate(xSegments[x + 1], ySegments[y + 1], zSegments[z]);
					SpaceCoordinate v3 = new SpaceCoordinate(xSegments[x], ySegments[y + 1], zSegments[z]);
					SpaceCoordinate v4 = new SpaceCoordinate(xSegments[x], ySegments[y], zSegments[z + 1]);
					SpaceCoordinate v5 = new SpaceCoordinate(xSegments[x + 1], ySegments[y], zSegments[z + 1]);
					SpaceCoordinate v6 = new SpaceCoordinate(xSegments[x + 1], ySegments[y + 1], zSegments[z + 1]);
					SpaceCoordinate v7 = new SpaceCoordinate(xSegments[x], ySegments[y + 1], zSegments[z + 1]);

					SpaceCoordinate[] vertexes = new SpaceCoordinate[8];
					vertexes[0] = v0;
					vertexes[1] = v1;
					vertexes[2] = v2;
					vertexes[3] = v3;
					vertexes[4] = v4;
					vertexes[5] = v5;
					vertexes[6] = v6;
					vertexes[7] = v7;

					Region sR = new Region();
					sR.setIndoorMap(region.getIndoorMap());
					sR.setVertexes(vertexes);

					subRegins.add(sR);

				}
			}
		}

		return subRegins.toArray(new Region[xNum * yNum * zNum]);

	}

	/**
	 * @return 返回线段的分割点，包括起点和终点
	 * @throws Exception
	 */
	@Override
	public double[] divideLine(double begin, double end, int number) throws Exception {

		if (begin == end) {
			throw new Exception("分割出错，起止点坐标相等。");
		}
		if (number < 1) {
			throw new Exception("分割出错，分割的份数必须大于1");
		}

		// 生成要返回的分割点数据
		double[] breakIngPoints = new double[number + 1];

		double subIncrement = (end - begin) / number;

		// The end is stored directly rather than accumulated, so rounding cannot shift it; for
		// example, begin 0, end 10 and number 4 give 0, 2.5, 5, 7.5, 10.
		breakIngPoints[0] = begin;
		breakIngPoints[number] = end;

		for (int i = 0; i < number - 1; i++) {
			breakIngPoints[i + 1] = breakIngPoints[i] + subIncrement;
		}

		return breakIngPoints;

	}

}
