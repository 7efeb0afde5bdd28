/*
 * Simulates indoor positioning and prints how far the estimate lands from the truth. In
 * testLocation a 7 by 9 grid of points is placed on an IndoorMap, and each point's true distance
 * to a chosen position is computed and then perturbed with clipped Gaussian noise. The results go
 * to a DynLocateManager as Guide objects, and the estimated position is printed with its error.
 * The other static methods separately exercise coordinate distance, line and region division, the
 * noise generator and the cosine calculator; only testLocation is reached from main.
 */
import district.CosineSimilarityCaculatorImp;
import district.DynLocateManager;
import district.Guide;
import district.IndoorMap;
import district.LocateManager;
import district.Point;
import district.Region;
import district.SimilarityLocateManager;
import district.SpaceCoordinate;

import inf.ReginoDivider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class TestClass {

	/**
	 * Each of the 100 runs builds a new map and manager and draws fresh noise, so the printed
	 * errors show the spread of the estimate over repeated trials.
	 */
	public static void main(String[] args)throws Exception {
		for(int i=0;i<100;i++) 
			testLocation();
	}
	/**
	 * The two coordinates differ by 0, 1 and 2 on x, y and z; the value printed is distanceFrom
	 * multiplied by itself.
	 */
	public static void testDistance() {
			SpaceCoordinate a = new SpaceCoordinate();
			SpaceCoordinate b = new SpaceCoordinate();
			a.setX(1);
			a.setY(2);
			a.setZ(3);
			b.setX(1);
			b.setY(1);
			b.setZ(1);
			System.out.println( a.distanceFrom(b) * a.distanceFrom(b));
	}
	/**
	 * Prints each element returned by divideLine for the span 1.0 to 55.5 with a count of 4; the
	 * map only serves to construct the divider.
	 */
	public static void testlineDivide() throws Exception{
		ReginoDivider d = new SimilarityLocateManager(new IndoorMap("1",120, 155, 22.6) );
		double[] dd = d.divideLine(1.0, 55.5, 4);
		for(int i=0;i<dd.length;i++) {
			System.out.println(dd[i]);
		}
	}
	/**
	 * Splits the map's whole region with arguments 3, 4, 4 and prints each resulting region's
	 * vertexes as semicolon-prefixed x,y,z triples under a numbered cuboid heading.
	 */
	public static void testRegionDivide() throws Exception{
		IndoorMap map =  new IndoorMap("1",600, 800, 50 );
		Region r = map.getWholeRegion();
		Region [] subr = new SimilarityLocateManager(map).divide(r, 3, 4, 4) ;
		for(int i=0;i<subr.length;i++ ) {
			System.out.println("第"+i+"个长方体");
			Region theR = subr[i];
			for(int j=0; j<theR.getVertexes().length;j++) {
				System.out.print(";");
				System.out.print(theR.getVertexes()[j].getX()+","+theR.getVertexes()[j].getY()+","+theR.getVertexes()[j].getZ());
			}
		}
	}
	/**
	 * The grid has x at 0 to 240 and y at 0 to 320, both in steps of 40, giving 63 points all at z
	 * 3000, with ids encoding column and row. The true position passed on is x 15000, y 22000, z
	 * 1500.
	 */
	public static void  testLocation() throws Exception {
		IndoorMap indoorMap = new IndoorMap("aa", 240,       320, 100);
		indoorMap.setPoint("b_1",	0,	0,	3000);
        indoorMap.setPoint("b_2",	0,	40,	3000);
        indoorMap.setPoint("b_3",	0,   80,	3000);
        indoorMap.setPoint("b_4",	0,  120,	3000);
        indoorMap.setPoint("b_5",	0,  160,	3000);
        indoorMap.setPoint("b_6",	0,  200,	3000);
        indoorMap.setPoint("b_7",	0,  240,	3000);
        indoorMap.setPoint("b_8",	0,  280,	3000);
        indoorMap.setPoint("b_9",	0,  320,	3000);
       
        indoorMap.setPoint("2b_1",	40,	0,	3000); 
        indoorMap.setPoint("2b_2",	40,	40,	3000);
        indoorMap.setPoint("2b_3",	40,	80,	3000);
        indoorMap.setPoint("2b_4",	40,	120,	3000);
        indoorMap.setPoint("2b_5",	40,	160,	3000);
        indoorMap.setPoint("2b_6",	40,	200,	3000);
        indoorMap.setPoint("2b_7",	40,	240,	3000);
        indoorMap.setPoint("2b_8",	40,	280,	3000);
        indoorMap.setPoint("2b_9",	40,	320,	3000);

        indoorMap.setPoint("3b_1",	80,	0,	3000); 
        indoorMap.setPoint("3b_2",	80,	40,	3000); 
        indoorMap.setPoint("3b_3",	80,	80,	3000); 
        indoorMap.setPoint("3b_4",	80,	120,	3000); 
        indoorMap.setPoint("3b_5",	80,	160,	3000); 
        indoorMap.setPoint("3b_6",	80,	200,	3000); 
        indoorMap.setPoint("3b_7",	80,	240,	3000); 
        indoorMap.setPoint("3b_8",	80,	280,	3000); 
        indoorMap.setPoint("3b_9",	80,	320,	3000);
       
        indoorMap.setPoint("4b_1",	120,	0,	3000); 
        indoorMap.setPoint("4b_2",	120,	40,	3000); 
        indoorMap.setPoint("4b_3",	120,	80,	3000); 
        indoorMap.setPoint("4b_4",	120,	120,	3000); 
        indoorMap.setPoint("4b_5",	120,	160,	3000); 
        indoorMap.setPoint("4b_6",	120,	200,	3000); 
        indoorMap.setPoint("4b_7",	120,	240,	3000); 
        indoorMap.setPoint("4b_8",	120,	280,	3000); 
        indoorMap.setPoint("4b_9",	120,	320,	3000);
       
        indoorMap.setPoint("5b_1",	160,	0,	3000); 
        indoorMap.setPoint("5b_2",	160,	40,	3000); 
        indoorMap.setPoint("5b_3",	160,	80,	3000); 
        indoorMap.setPoint("5b_4",	160,	120,	3000); 
        indoorMap.setPoint("5b_5",	160,	160,	3000); 
        indoorMap.setPoint("5b_6",	160,	200,	3000); 
        indoorMap.setPoint("5b_7",	160,	240,	3000); 
        indoorMap.setPoint("5b_8",	160,	280,	3000); 
        indoorMap.setPoint("5b_9",	160,	320,	3000);
        
        indoorMap.setPoint("6b_1",	200,	0,	3000); 
        indoorMap.setPoint("6b_2",	200,	40,	3000); 
        indoorMap.setPoint("6b_3",	200,	80,	3000); 
        indoorMap.setPoint("6b_4",	200,	120,	3000); 
        indoorMap.setPoint("6b_5",	200,	160,	3000); 
        indoorMap.setPoint("6b_6",	200,	200,	3000); 
        indoorMap.setPoint("6b_7",	200,	240,	3000); 
        indoorMap.setPoint("6b_8",	200,	280,	3000); 
        indoorMap.setPoint("6b_9",	200,	320,	3000); 
        
        indoorMap.setPoint("7b_1",	240,	0,	3000); 
        indoorMap.setPoint("7b_2",	240,	40,	3000); 
        indoorMap.setPoint("7b_3",	240,	80,	3000); 
        indoorMap.setPoint("7b_4",	240,	120,	3000); 
        indoorMap.setPoint("7b_5",	240,	160,	3000); 
        indoorMap.setPoint("7b_6",	240,	200,	3000); 
        indoorMap.setPoint("7b_7",	240,	240,	3000); 
        indoorMap.setPoint("7b_8",	240,	280,	3000); 
        indoorMap.setPoint("7b_9",	240,	320,	3000);

		DynLocateManager locateManager = new DynLocateManager(indoorMap);
		//测试坐标
		double x =15000.0, y = 22000.0, z = 1500;
		
		testLocation(x, y, z, indoorMap, locateManager);
	}
	/**
	 * Runs one positioning round. Every map point gets a noisy range to (x, y, z), the ranges go
	 * to locateToCoordinate, and the printout compares the estimate with the true position. All
	 * printed distances and coordinates are divided by 1000.
	 */
	public static void  testLocation(double x, double y, double z, IndoorMap indoorMap , LocateManager locateManager ) throws Exception {
		System.out.println("\n-----------------------------------");
		System.out.println("原设定的 x:" + x/1000.0 + " y: " + y/1000.0 + " z: " + z/1000.0);
		ArrayList<HashMap<String,Double>> distinceList = new ArrayList<HashMap<String,Double>>();
		Collection<Point> pts =indoorMap.getMapPoint().values();
		ArrayList<Guide> guides = new ArrayList<Guide>(pts.size());
		Iterator<Point> it = pts.iterator();
		while(it.hasNext()) {
			Point point = it.next();
			SpaceCoordinate co = point.getCo();
			// True straight-line distance in three dimensions from the test position to this
			// point's stored coordinate.
			Double distance = Math.sqrt(  ((x - co.getX()) *(x - co.getX())) + ((y - co.getY())*( y - co.getY())) + ((z - co.getZ())*( z - co.getZ()))  );
			//guess距离 为 以实际距离为均值的高斯随机值，舍去负值及偏小超过20%的值
			HashMap<String,Double> dMap = new HashMap<String, Double>();
			dMap.put("realDistance",distance);
			// Starting at -1 forces at least one draw, because the loop rejects negatives.
			Double guestDistance = -1.0;
			// A draw is accepted only if it is non-negative and no more than 20% below the true
			// distance; there is no upper limit. For a true distance of 10000, draws under 8000
			// are redrawn. With the 0.9 spread of guestByDistance, about 41% of draws fall below
			// 0.8 times the mean, so a few retries are typical. A true distance of 0 yields 0 at
			// once.
			while(guestDistance<0 || (guestDistance - distance) < -0.2*distance) {		
				guestDistance = guestByDistance(distance);
			}
			dMap.put("guestDistrince", guestDistance);
			// Relative error of the guess: a true distance of 10000 and a guess of 11500 give
			// 0.15. A true distance of 0 makes this 0/0, which is NaN.
			dMap.put("diffPercentage", Math.abs(dMap.get("realDistance") - dMap.get("guestDistrince") )/dMap.get("realDistance"));
			distinceList.add(dMap);
			
			Guide guide = new   Guide();
			guide.setId(point.getId());
			// The locator receives only the point id and the noisy distance, never the true one.
			guide.setDistance(dMap.get("guestDistrince"));
			guides.add(guide);
		}
		//根据 当前 返回探测点的guide ， 算出坐标位置
		Thread.sleep(1000);
		// Preceded by a one-second pause. The estimate is computed from the guide list built
		// above.
		SpaceCoordinate spCo = locateManager.locateToCoordinate(guides);
		System.out.print("测量到的的 x:" + spCo.getX()/1000.0 + " y: " + spCo.getY()/1000.0 + " z: " + spCo.getZ()/1000.0);
		// Full three-dimensional distance between the true and estimated positions, divided by
		// 1000.
		System.out.println(" 空间测距偏差："+Math.sqrt( 
					((x-spCo.getX())	*	(x-spCo.getX())) +
					((y-spCo.getY())	*	(y-spCo.getY())) +
					((z-spCo.getZ())	*	(z-spCo.getZ()))
					)/1000.0);
		// The same error using only x and y, so height mistakes do not count.
		System.out.println(" 水平测距偏差："+Math.sqrt( 
				((x-spCo.getX())	*	(x-spCo.getX())) +
				((y-spCo.getY())	*	(y-spCo.getY())) 
				)/1000.0);
		System.out.printf("%s\t%s\t%s\n","实际距离 ","测量距离","测量偏差百分比");
		System.out.println("\n");
		// Lists each point's true distance, guess and relative error in the iteration order of
		// getMapPoint().values(), the same order used to build the guides.
		for(int i=0;i<distinceList.size();i++) {
			HashMap<String,Double> dMap=distinceList.get(i);
			System.out.printf("%s\t%s\t%s\n", dMap.get("realDistance")/1000.0,
										dMap.get("guestDistrince")/1000.0,
										dMap.get("diffPercentage"));
		}
		System.out.println("\n");
	}
	/**
	 * Histograms one million draws of guestByDistance for a true distance of 12. Bin edges start
	 * at 0 and step by 0.6 while below 24, giving about 40 edges. A draw counts in a bin only if
	 * it is strictly between that bin's lower and upper edges. Negative draws, draws past the last
	 * edge and exact edge hits are therefore not counted, and the last edge always shows 0.
	 */
	public static void testMyGuest() {
		double distance = 12.0;
		ArrayList<Double> list = new ArrayList<Double>();
		HashMap<Double, Integer> dMap = new HashMap<Double, Integer>();
		Double d=0d;
		while (d<2*distance) {
			list.add(d);
			dMap.put(d, 0);
			d=d+distance/20;
		}
		HashMap<Double, Integer> dMapResult = new HashMap<Double, Integer>();
		for(int i=0; i<1000000; i++) {
			 d = guestByDistance(distance);
				for(int j=0;j<list.size()-1;j++) {
					if(list.get(j)<d && list.get(j+1)>d) {
						dMap.put(list.get(j), dMap.get(list.get(j))+1);
						break;
					}
				}
		}
		for(int i=0; i<list.size(); i++) {
			System.out.print(dMap.get(list.get(i)));
			System.out.print("\t");
			System.out.println(list.get(i));
		}
	}
	/**
	 * Returns a Gaussian sample with mean realDistance and standard deviation 0.9 times its
	 * absolute value. For 10000 the spread is 9000, so results can be negative or far above the
	 * mean. A new Random is created on every call.
	 */
	public static  double guestByDistance(double realDistance) { 
						Random random = new Random();
						double gDistance =0.0;
						gDistance = Math.abs(realDistance*0.9)* random.nextGaussian()+realDistance;
						return gDistance;
	}
	/**
	 * Passes two five-element vectors, as the rows of one array, to caculate and prints the
	 * result; the vectors differ in sign at index 2 and by 10 at index 4.
	 */
	public static void testCosCaculator() throws Exception {
			double[][] twoVector = new double[][]{
				{0d,0d,1d, 0d,500d},
				{0d,0d,-2d,0d,490d}
			};
			Double cos = new CosineSimilarityCaculatorImp().caculate(twoVector);
			System.out.println(cos);
	}

}
