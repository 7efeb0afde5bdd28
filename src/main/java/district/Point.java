/*
 * A map point: an id paired with its position in map space, both set and read through plain
 * accessors.
 */
package district;

/**
 * A named point of the map.
 */
public class Point {

	private String id;
	private SpaceCoordinate co;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SpaceCoordinate getCo() {
		return co;
	}

	public void setCo(SpaceCoordinate co) {
		this.co = co;
	}
}
