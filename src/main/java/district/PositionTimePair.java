/*
 * Pairs a coordinate with the millisecond timestamp at which it was recorded.
 */
package district;

public class PositionTimePair {
	protected long time;
	protected SpaceCoordinate coor;

	public PositionTimePair( long time, SpaceCoordinate coor) {
		super();
		this.time = time;
		this.coor = coor;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public SpaceCoordinate getCoor() {
		return coor;
	}

	public void setCoor(SpaceCoordinate coor) {
		this.coor = coor;
	}

}
