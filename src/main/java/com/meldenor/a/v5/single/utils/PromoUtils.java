/*
 * Picks one of four promo drawables at random for display.
 */
package com.meldenor.a.v5.single.utils;

import com.tormedor.a.b4ee0c1f50113080001000de2.R;

import java.util.Random;

public class PromoUtils {
    

    private static final int[] promoResources = new int[] {R.drawable.admob5_1, R.drawable.admob5_2, R.drawable.admob5_3, R.drawable.admob5_4};
    
    public static int getPromoResource(){
    	Random randomGenerator = new Random();
    	// The bound equals the array length, so the index runs from 0 to 3 and stays within the
    	// array.
    	int rand = randomGenerator.nextInt(promoResources.length);
    	
    	return promoResources[rand];
    }
}
