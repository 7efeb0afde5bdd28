/*
 * Adds no methods to SimilarityCaculator, so implementations provide only the inherited caculate
 * method.
 */
package inf;

public interface CosineSimilarityCaculator extends SimilarityCaculator {
}
