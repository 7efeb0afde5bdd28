/*
 * Axis-aligned box described by eight vertices in the order IndoorMap and divide produce, with
 * vertex 6 opposite vertex 0. The centre and both diagonals come from that pair. extendByTimes
 * scales the box about its centre in place.
 */
package district;

public class Region {

	private IndoorMap indoorMap;
	
	private SpaceCoordinate[] vertexes;

	public SpaceCoordinate getCenter() {
		SpaceCoordinate center = new SpaceCoordinate();

		center.setX((vertexes[0].getX() + vertexes[6].getX()) / 2);
		center.setY((vertexes[0].getY() + vertexes[6].getY()) / 2);
		center.setZ((vertexes[0].getZ() + vertexes[6].getZ()) / 2);
		return center;
	}

	/**
	 * 
	 * 空间对角线的长度。
	 */
	public double getSpaceDiagonalLength() {
		double dx = vertexes[0].getX() - vertexes[6].getX();
		double dy = vertexes[0].getY() - vertexes[6].getY();
		double dz = vertexes[0].getZ() - vertexes[6].getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Ignores z and gives the diagonal of the box's footprint.
	 */
	public double getPlaneDiagonalLength() {
		double dx = vertexes[0].getX() - vertexes[6].getX();
		double dy = vertexes[0].getY() - vertexes[6].getY();

		return Math.sqrt(dx * dx + dy * dy);

	}

	/**
	 * 以区域中心为基准，把区域的8个顶点到中心的向量乘以一个系数
	 */
	public void extendByTimes(double times) {

		SpaceCoordinate center = getCenter();// 得到区域的中心点

		for (int i = 0; i < vertexes.length; i++) {
			// The vertex objects themselves are changed, so anything holding the same array or
			// coordinates sees the change. For example, with x from 0 to 10 and times 2, the
			// centre is 5, vertex 0 moves to 5 + (0 − 5)·2 = −5 and vertex 6 moves to 15.
			SpaceCoordinate point = vertexes[i];
			SpaceCoordinate vector = new SpaceCoordinate();
			vector.setX(point.getX() - center.getX());
			vector.setY(point.getY() - center.getY());
			vector.setZ(point.getZ() - center.getZ());

			vector.setX(vector.getX() * times);
			vector.setY(vector.getY() * times);
			vector.setZ(vector.getZ() * times);

			point.setX(center.getX() + vector.getX());
			point.setY(center.getY() + vector.getY());
			point.setZ(center.getZ() + vector.getZ());
			
			
		}

	}

	/**
	 * @return the indoorMap
	 */
	public IndoorMap getIndoorMap() {
		return indoorMap;
	}

	/**
	 * @param indoorMap
	 *            the indoorMap to set
	 */
	public void setIndoorMap(IndoorMap indoorMap) {
		this.indoorMap = indoorMap;
	}

	/**
	 * @return the vertexes
	 */
	public SpaceCoordinate[] getVertexes() {
		return vertexes;
	}

	/**
	 * @param vertexes
	 *            the vertexes to set
	 */
	public void setVertexes(SpaceCoordinate[] vertexes) {
		this.vertexes = vertexes;
	}

}
