/*
 * Passes three coordinates in turn through the one shared NoiseReducerImp returned by getSingle.
 * Each call gets a long that grows by 1000, and each result's x, y and z are printed run together
 * on one line.
 */
import district.NoiseReducerImp;
import district.SpaceCoordinate;

public class TestNoseReducer {
	
	public static void main(String args[]) {
		NoiseReducerImp nri = NoiseReducerImp.getSingle();
		SpaceCoordinate coo = new SpaceCoordinate (0,0,0);
		// The result replaces coo, so each print shows the reducer's output, not the input
		// coordinate.
		coo = nri.reduceNoise(coo, (long)1000);
		System.out.println("" + coo.getX() + "" +  coo.getY() + "" +  coo.getZ());
		
		SpaceCoordinate coo1 = new SpaceCoordinate (0, 100000, 0);
		coo1 = nri.reduceNoise(coo1, (long)2000);
		System.out.println("" + coo1.getX() + "" +  coo1.getY() + "" +  coo1.getZ());
		
		SpaceCoordinate coo2 = new SpaceCoordinate (1000, 0, 0);
		coo2 = nri.reduceNoise(coo2, (long)3000);
		System.out.println("" + coo2.getX() + "" +  coo2.getY() + "" +  coo2.getZ());
	}

}
