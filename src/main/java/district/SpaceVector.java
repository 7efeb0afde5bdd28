package district;

/**
 * A vector in map space. extend and add change this vector in place.
 */
public class SpaceVector {

	double x;
	double y;
	double z;

	public SpaceVector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * The vector from one point to another (to - from).
	 */
	public SpaceVector(SpaceCoordinate from, SpaceCoordinate to) {
		// For example, from (1,2,3) to (4,6,3) gives (3,4,0).
		this(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	public void setZero() {
		x = 0;
		y = 0;
		z = 0;
	}

	/**
	 * Scales in place and returns this so calls can chain; every holder of this vector sees the
	 * change.
	 */
	public SpaceVector extend(double ratio) {
		x *= ratio;
		y *= ratio;
		z *= ratio;
		return this;
	}

	public SpaceVector add(SpaceVector v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}
}
