package inf.noiseReduction;

import district.SpaceCoordinate;

public interface NoiseReducer {
    SpaceCoordinate reduceNoise(SpaceCoordinate coordinate);

    /**
     * This overload also takes a time in ms as a Long, which may be null.
     */
    SpaceCoordinate reduceNoise(SpaceCoordinate coordinate, Long time);

}
