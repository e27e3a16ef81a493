/*
 * Returns a random int between min and max inclusive; (3, 5) gives range 3, so 3 to 5.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import java.util.Random;

public class RandomHelper {

    public static int randomBetween( int min, int max ) {

        Random rn = new Random();
        int range = max - min + 1;
        return rn.nextInt(range) + min;
    }

}
