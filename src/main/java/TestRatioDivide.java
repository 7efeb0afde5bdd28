/*
 * Calls SimilarityLocateManager.divideByRatio on three doubles and prints the inputs, then the
 * returned ints, as two separate lines.
 */
import district.SimilarityLocateManager;

public class TestRatioDivide {
	
	public static void main(String args[]) {
		double d[] = {24000, 32000, 4000};
		test(d);
	} 
	
	public static void test(double d[]) {
		int r[] = SimilarityLocateManager.divideByRatio(d);
		System.out.println("");
		// Both loops are bounded by r.length, so d is printed only up to the length of the result.
		for(int i=0; i< r.length; i++){
			System.out.print(" "+d[i]);
		}
		System.out.println("");
		System.out.println("");
		for(int i=0; i< r.length; i++){
			System.out.print(" "+r[i]);
		}
	}

}
