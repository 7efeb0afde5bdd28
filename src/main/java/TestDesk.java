/*
 * Builds a five-point IndoorMap whose last constructor argument is 2.99. It feeds two Guide
 * readings to SimilarityLocateManager and prints the located coordinate, dividing x and y by that
 * same 2.99.
 */
import district.Guide;
import district.IndoorMap;
import district.SimilarityLocateManager;
import district.SpaceCoordinate;

import java.util.ArrayList;

public class TestDesk {
	
	public static void main(String args[]) throws Exception {
		IndoorMap im = new IndoorMap(
				"http://203.0.113.10:8080//images/src/5/default/20150701102347979.png", 903, 406, 2.99);
		// Only the first two points carry a non-empty identifier; the other three pass an empty
		// one.
		im.setPoint("818", 47, 47, 1000);
		im.setPoint("1393", 156, 427, 1000);
		im.setPoint("", 954, 427, 1000);
		im.setPoint("", 953, 134, 1000);
		im.setPoint("", 553, 284, 1000);


		SimilarityLocateManager slm = new SimilarityLocateManager(im);

		ArrayList<Guide> guides = new ArrayList<Guide>();
		guides.add(new Guide("", 23440));
		guides.add(new Guide("", 8000));

		SpaceCoordinate c = slm.locateToCoordinate(guides);
		// x and y are divided by 2.99, the map's last constructor argument, while z is printed
		// unscaled.
		System.out.print("" + c.getX()/2.99);
		System.out.print("" + c.getY()/2.99);
		System.out.print("" + c.getZ());
	}

}
