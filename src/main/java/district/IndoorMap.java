/*
 * Holds a floor plan's reference points by id, along with the image size in pixels and a scale
 * that converts pixels to space units. getWholeRegion turns the width and height into an
 * axis-aligned box. setPoint places a point at its pixel x and y times the scale, with z taken as
 * given.
 */
package district;

import java.util.HashMap;

public class IndoorMap {
	
	/**
	 * Height of the box's top face when getWholeRegion is called without a height.
	 */
	final static double defZ = 4000;

	private HashMap<String, Point> mapPoint;// 定位的参考点
	private String imgUrl;// 图片的地址
	private Integer wpx, hpx;
	private double scale;

	public IndoorMap(String imgUrl, Integer wpx, Integer hpx, double scale) {
		this.mapPoint = new HashMap<>();
		this.imgUrl = imgUrl;
		this.wpx = wpx;
		this.hpx = hpx;
		this.scale = scale;
	}

	/**
	 * 获取地图的空间范围，
	 * 
	 * @param z
	 *            地图所在的高度。
	 * @return 由indoorMap的属性得到的地图范围。
	 */
	public Region getWholeRegion(double z) {

		Region region = new Region();
		region.setIndoorMap(this);

		// Vertices 0–3 form the bottom face at z 0 and vertices 4–7 the top face in the same
		// order, so vertex 6 is opposite vertex 0; Region and the dividers depend on this order.
		// For example, wpx 800 with scale 2.5 puts vertex 1 at x 2000.
		SpaceCoordinate v0 = new SpaceCoordinate(0, 0, 0);
		SpaceCoordinate v1 = new SpaceCoordinate(wpx * scale, 0, 0);
		SpaceCoordinate v2 = new SpaceCoordinate(wpx * scale, hpx * scale, 0);
		SpaceCoordinate v3 = new SpaceCoordinate(0, hpx * scale, 0);
		SpaceCoordinate v4 = new SpaceCoordinate(0, 0, z);
		SpaceCoordinate v5 = new SpaceCoordinate(wpx * scale, 0, z);
		SpaceCoordinate v6 = new SpaceCoordinate(wpx * scale, hpx * scale, z);
		SpaceCoordinate v7 = new SpaceCoordinate(0, hpx * scale, z);

		SpaceCoordinate[] vertexes = new SpaceCoordinate[8];
		vertexes[0] = v0;
		vertexes[1] = v1;
		vertexes[2] = v2;
		vertexes[3] = v3;
		vertexes[4] = v4;
		vertexes[5] = v5;
		vertexes[6] = v6;
		vertexes[7] = v7;

		region.setVertexes(vertexes);

		return region;
	}

	/**
	 * 获取地图的空间范围
	 * 
	 * @return 由indoorMap的属性得到的地图范围。使用默认得高度z为defZ
	 */
	public Region getWholeRegion() {

		return getWholeRegion(defZ);
	}

	public Point setPoint(String id, Integer x, Integer y, double real_height) {

		SpaceCoordinate co = new SpaceCoordinate();

		co.setX(x * scale);
		co.setY(y * scale);
		co.setZ(real_height);

		Point p = new Point();
		p.setCo(co);
		p.setId(id);

		// HashMap.put returns the point previously stored under this id, or null for a new id.
		return mapPoint.put(id, p);
	}

	public Point removePoint(String id) {
		return mapPoint.remove(id);
	}

	public void clearPoint() {
		mapPoint.clear();
	}

	public HashMap<String, Point> getMapPoint() {
		return mapPoint;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * Only later setPoint and getWholeRegion calls use the new scale; points already stored keep
	 * their coordinates.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	public Integer getWpx() {
		return wpx;
	}

	public void setWpx(Integer wpx) {
		this.wpx = wpx;
	}

	public Integer getHpx() {
		return hpx;
	}

	public void setHpx(Integer hpx) {
		this.hpx = hpx;
	}

}
