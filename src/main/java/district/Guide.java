package district;

/**
 * A measured distance to the map point with the same id.
 */
public class Guide {

	private String id;
	private double distance;

	public Guide() {
	}

	/**
	 * Pairs a distance with the id of the Point it was measured to.
	 */
	public Guide(String id, double distance) {
		this.id = id;
		this.distance = distance;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
