/*
 * Joins string lists into one colon-separated string, splits such a string back into a list, and
 * tests membership; all three methods lock the class, so their calls never overlap.
 */
package com.meldenor.a.v5.utils;

import java.util.ArrayList;

public class ArrayListUtils {
	
	public static synchronized boolean contains(ArrayList<String> array, String object) {
		if(array != null) {
			for(String string : array) {
				// A null element matches only a null object; non-null elements compare with
				// equals.
				if(string == null)
				{
					if(string == object) return true;
				} else {
					if(string.equals(object)) return true;
				}
			}
		}
		return false;
	}

	public static synchronized String listToString(ArrayList<String> list) {
		if(list == null) {
	        return "";
	    }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(String item: list) {
            if(first) {
                first = false;
            } else {
                builder.append(":");
            }
            builder.append(item);
        }                   
        return builder.toString();
	}

	public static synchronized ArrayList<String> stringToList(String string) {
        ArrayList<String> results = new ArrayList<String>();
    	if(string != null && string.length() > 0) {
	    	// split drops trailing empty pieces, so "a:b:" yields [a, b], and items that hold ':'
	    	// do not survive a round trip through listToString.
	    	String[] items = string.split(":");
	    	int count = items.length;
	    	for(int i = 0; i < count; i++) {
	    		results.add(items[i]);
	    	}
    	}
    	return results;
    }
}
