/*
 * Null-safe equality: same reference, or non-null obj1 equals obj2.
 */
package com.meldenor.a.v5.utils;

public class ObjectUtils {

	
	public static boolean eq(Object obj1, Object obj2) {
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
	}    

}
