/*
 * Runs the indoor-location code on noise-free data. grid() builds a map with a regular lattice of
 * points. exactGuides() turns a chosen true coordinate into one guide per map point, each carrying
 * that point's distance from the truth. The tests check the dynamic locator, the similarity
 * locator's region search and its division helpers, and the noise reducer, allowing errors of 100
 * or 200 units in the plane. The noise reducer test relies on the order of its calls, because each
 * answer depends on the points fed before it.
 */
package district;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class LocateTest {

	/** The 7x9 grid of TestClass: 0..24000 x 0..32000 at height 3000. */
	private static IndoorMap grid() {
		IndoorMap map = new IndoorMap("http://127.0.0.1/map.png", 240, 320, 100);
		// x takes 7 values and y takes 9, so the map gets 63 points named like "40_80".
		for (int x = 0; x <= 240; x += 40) {
			for (int y = 0; y <= 320; y += 40) {
				map.setPoint(x + "_" + y, x, y, 3000);
			}
		}
		return map;
	}

	private static ArrayList<Guide> exactGuides(IndoorMap map, SpaceCoordinate truth) {
		ArrayList<Guide> guides = new ArrayList<Guide>();
		for (Point p : map.getMapPoint().values()) {
			// Each guide carries the point's exact distanceFrom the truth with nothing added, so
			// the locators should land very close to it.
			guides.add(new Guide(p.getId(), p.getCo().distanceFrom(truth)));
		}
		return guides;
	}

	@Test
	public void dynamicLocateSettlesNearTheTruePoint() {
		IndoorMap map = grid();
		SpaceCoordinate truth = new SpaceCoordinate(15000, 22000, 1500);
		Guide[] guides = exactGuides(map, truth).toArray(new Guide[0]);
		// The search starts at the first vertex of the whole region, whose x is 0, as the last
		// assertion shows.
		SpaceCoordinate start = map.getWholeRegion().getVertexes()[0];

		ArrayList<SpaceCoordinate> steps = new DynLocateManager(map).locate(guides, start);

		assertTrue(steps.get(steps.size() - 1).planeDistanceFrom(truth) < 200);
		assertEquals("the start vertex is not moved", 0, start.getX(), 0);
	}

	@Test
	public void locateToCoordinateAveragesAndPassesTheNoiseReducer() throws Exception {
		IndoorMap map = grid();
		SpaceCoordinate truth = new SpaceCoordinate(13000, 20000.6, 1500);

		SpaceCoordinate found = new DynLocateManager(map).locateToCoordinate(exactGuides(map, truth));

		assertTrue(found.planeDistanceFrom(truth) < 200);
	}

	@Test
	public void noiseReducerDropsAJumpAndKeepsABelievableMove() {
		NoiseReducerImp reducer = NoiseReducerImp.getSingle();
		long t = 10000000L;
		SpaceCoordinate still = new SpaceCoordinate(0, 0, 0);
		// Eight readings of one resting point, 1000 apart in time, build the history. The jump of
		// 100000 in y that follows comes back as the earlier point object, while a step of 100 in
		// x comes back as given.
		for (int i = 0; i < 8; i++) {
			reducer.reduceNoise(still, t += 1000);
		}
		assertSame(still, reducer.reduceNoise(new SpaceCoordinate(0, 100000, 0), t += 1000));

		SpaceCoordinate step = new SpaceCoordinate(100, 0, 0);
		assertSame(step, reducer.reduceNoise(step, t += 1000));
	}

	@Test
	public void regionLocateSkipsGuidesThatNameNoPoint() throws Exception {
		IndoorMap map = new IndoorMap("http://127.0.0.1/map.png", 100, 100, 10);
		map.setPoint("a", 0, 0, 300);
		map.setPoint("b", 100, 0, 300);
		map.setPoint("c", 0, 100, 300);
		map.setPoint("d", 100, 100, 300);
		SpaceCoordinate truth = new SpaceCoordinate(200, 800, 100);
		ArrayList<Guide> guides = exactGuides(map, truth);
		// A guide whose id matches no map point is added, and locating must still succeed within
		// 100 of the truth.
		guides.add(new Guide("not_on_the_map", 5));

		Region region = new SimilarityLocateManager(map).locateToRegion(guides.toArray(new Guide[0]));

		assertTrue(region.getCenter().planeDistanceFrom(truth) < 100);
	}

	@Test
	public void divideByRatioKeepsCellsRoughlyCubic() {
		// The cell sizes work out to 24000/16 = 1500, 32000/22 ≈ 1455 and 4000/2 = 2000, so each
		// cell stays close to a cube.
		assertArrayEquals(new int[] { 16, 22, 2 }, SimilarityLocateManager.divideByRatio(new double[] { 24000, 32000, 4000 }));
	}

	@Test
	public void regionDivisionCoversTheRegionAndRejectsBadLines() throws Exception {
		IndoorMap map = new IndoorMap("1", 600, 800, 50);
		SimilarityLocateManager manager = new SimilarityLocateManager(map);
		Region whole = map.getWholeRegion();

		Region[] parts = manager.divide(whole, 3, 4, 4);

		// 3 × 4 × 4 gives 48 parts. The first part shares the whole region's vertex 0 and the last
		// part shares its vertex 6, so the parts reach both opposite corners.
		assertEquals(48, parts.length);
		assertEquals(whole.getVertexes()[0].getX(), parts[0].getVertexes()[0].getX(), 1e-9);
		assertEquals(whole.getVertexes()[6].getY(), parts[47].getVertexes()[6].getY(), 1e-9);
		assertEquals(whole.getVertexes()[6].getZ(), parts[47].getVertexes()[6].getZ(), 1e-9);
		try {
			manager.divideLine(5, 5, 2);
			fail("equal ends");
		} catch (Exception expected) {
		}
		try {
			manager.divideLine(0, 5, 0);
			fail("no parts");
		} catch (Exception expected) {
		}
	}
}
