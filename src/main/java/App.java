/*
 * Builds an indoor map from an image reference and three dimensions, registers three points by id
 * with coordinates and a value of 300, then passes four id and distance readings to a
 * SimilarityLocateManager through the RegionLocator interface.
 */
import district.Guide;
import district.IndoorMap;
import district.SimilarityLocateManager;

import inf.RegionLocator;

public class App {
	public static void main( String[] args ) throws Exception {
		
    	String url = "http://203.0.113.54:8080//images/src/5/default/20150701102347979.png";
    	IndoorMap map = new IndoorMap(url,2071, 1923, 22.83 );
    	map.setPoint("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_15",0,0,300);
    	map.setPoint("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_16",1,2,300);
    	map.setPoint("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_17",6,100,300);
		RegionLocator locater =  new SimilarityLocateManager(map);
		Guide[] guides = new Guide[4];
		guides[0]= new Guide("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_15",12.5 );
		guides[1]= new Guide("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_16",12.7 );
		guides[2]= new Guide("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_18",33.7 );
		guides[3]= new Guide("fda50693-a4e2-4fb1-afcf-c6eb07647825_10_18",33.7 );
		
		// The value returned by locateToRegion is neither kept nor printed.
		locater.locateToRegion(guides);
	}
}
