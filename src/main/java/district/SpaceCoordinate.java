package district;

/**
 * A point in map space (x, y, z).
 */
public class SpaceCoordinate {

	/**
	 * Package-private so SpaceVector can read the components without getters.
	 */
	double x;
	double y;
	double z;

	public SpaceCoordinate() {
	}

	public SpaceCoordinate(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * The plane distance combined with the z difference. For example, (0,0,0) to (3,4,12) is
	 * sqrt(5*5 + 12*12) = 13.
	 */
	public double distanceFrom(SpaceCoordinate other) {
		double dz = z - other.z;
		return Math.sqrt(dz * dz + Math.pow(planeDistanceFrom(other), 2));
	}

	/**
	 * Distance in the x-y plane only.
	 */
	public double planeDistanceFrom(SpaceCoordinate other) {
		return Math.hypot(x - other.x, y - other.y);
	}

	/**
	 * Returns a new point moved by the vector; this point stays as it is.
	 */
	public SpaceCoordinate moveToNewPoint(SpaceVector v) {
		return new SpaceCoordinate(x + v.x, y + v.y, z + v.z);
	}
}
