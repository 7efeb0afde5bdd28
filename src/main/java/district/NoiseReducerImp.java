/*
 * Keeps one shared sliding window of the last eight timestamped positions. Two entries conflict
 * when their planar distance divided by their time gap exceeds believableSpeed. The newest entry
 * with at most half the window size in conflicts is returned, falling back to the oldest.
 */
package district;

import inf.noiseReduction.NoiseReducer;

import java.util.ArrayList;
import java.util.Date;

/**
 * 这个降噪器过滤掉那些“超速”得点。
 * 
 * 单例模式，因为一个人只有一个位置点，所以多处定位的噪点过滤过程需要共享同一个实例。
 *
 */
public class NoiseReducerImp implements NoiseReducer {

	public static final double believableSpeed = 0.5;// 将合理运动速度设置为mm/ms

	private static NoiseReducerImp single;
	ArrayList<PositionTimePair> list = new ArrayList<PositionTimePair>();

	@Override
	public SpaceCoordinate reduceNoise(SpaceCoordinate coo) {
		Long time = new Date().getTime();
		return reduceNoise(coo, time);
	}

	@Override
	public synchronized SpaceCoordinate reduceNoise(SpaceCoordinate coo, Long time) {

		list.add(new PositionTimePair(time, coo));

		if (list.size() > 8) {
			// Copies the tail into a new list so the window never holds more than eight entries.
			list = new ArrayList<>(list.subList(list.size() - 8, list.size()));
		}

		int[] conflictNum = new int[list.size()];
		int i, j;

		for (i = 0; i < list.size() - 1; i++) {
			for (j = i + 1; j < list.size(); j++) {

				SpaceCoordinate c1 = list.get(i).getCoor();
				long t1 = list.get(i).getTime();
				SpaceCoordinate c2 = list.get(j).getCoor();
				long t2 = list.get(j).getTime();

				// With equal timestamps the division gives Infinity, which counts as a conflict,
				// for distinct points, and NaN, which does not, for identical ones.
				long tDif = Math.abs(t1 - t2);
				double dDif = c2.planeDistanceFrom(c1);

				// 速度超过合理值时，两个点互相冲突
				if (dDif / tDif > believableSpeed) {
					conflictNum[i]++;
					conflictNum[j]++;
				}
			}
		}
		int totalConflict = 0;
		for (i = 0; i < conflictNum.length; i++) {
			totalConflict += conflictNum[i];
		}

		return list.get(getLatestReliableIndex(conflictNum)).getCoor();
	}

	/**
	 * 返回冲突数不超过点数一半的点中，下标最大的;如果没有这样的，返回0
	 * 
	 * @param conflictNum
	 * @return
	 */
	private int getLatestReliableIndex(int[] conflictNum) {
		int i;
		for (i = conflictNum.length - 1; i >= 0; i--) {
			// With eight entries the limit is 8/2 = 4 conflicts; index 0 is returned
			// unconditionally once reached.
			if ((conflictNum[i] <= conflictNum.length / 2) || i == 0) {
				return i;
			}
		}
		return 0;
	}

	private NoiseReducerImp() {
	}

	/**
	 * Creates the one shared instance lazily.
	 */
	public static synchronized NoiseReducerImp getSingle() {

		if (single == null) {
			single = new NoiseReducerImp();
		}

		return single;

	}

}
