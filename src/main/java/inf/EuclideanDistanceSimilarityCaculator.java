/*
 * Extends SimilarityCaculator without new members; implementations supply just the inherited
 * caculate method.
 */
package inf;

public interface EuclideanDistanceSimilarityCaculator extends SimilarityCaculator {
}
