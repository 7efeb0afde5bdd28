/*
 * Runs a single location lookup against a fixed test map. It builds an IndoorMap from an image
 * address and three numbers, then registers nine points. A SimilarityLocateManager wraps the map
 * and turns nine Guide readings into a SpaceCoordinate, whose x and y are printed.
 */
import district.Guide;
import district.IndoorMap;
import district.SimilarityLocateManager;
import district.SpaceCoordinate;

import java.util.ArrayList;

public class TestClassExample2 {
	
	public static void main(String args[]) throws Exception {
		test();
	}
	
	public static void test() throws Exception {
		IndoorMap im = new IndoorMap(
				"http://203.0.113.10/beacon/abc123.jpg", 240, 320, 100);
		// Nine points differ only in their third argument, which steps by 40 from 0 to 320; every
		// point shares the value 3000.
		im.setPoint("", 0, 0, 3000);
		im.setPoint("", 0, 40, 3000);
		im.setPoint("", 0, 80, 3000);
		im.setPoint("", 0, 120, 3000);
		im.setPoint("", 0, 160, 3000);
		im.setPoint("", 0, 200, 3000);
		im.setPoint("", 0, 240, 3000);
		im.setPoint("", 0, 280, 3000);
		im.setPoint("", 0, 320, 3000);

		SimilarityLocateManager slm = new SimilarityLocateManager(im);

		// Nine guides are added, the same count as the points registered above; their values rise
		// from 3000 to the 24000–26000 range.
		ArrayList<Guide> guides = new ArrayList<Guide>();
		guides.add(new Guide("", 3000));
		guides.add(new Guide("", 5000));
		guides.add(new Guide("", 6000));
		guides.add(new Guide("", 7800));
		guides.add(new Guide("", 24000));
		guides.add(new Guide("", 26000));
		guides.add(new Guide("", 24000));
		guides.add(new Guide("", 25000));
		guides.add(new Guide("", 24000));

		SpaceCoordinate c = slm.locateToCoordinate(guides);
		// x and y are printed with no separator between them, so their digits run together in the
		// output.
		System.out.print("" + c.getX());
		System.out.print("" + c.getY());
	}

}
