package com.meldenor.a.v5.utils;

import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	static char[] characters;
	static int[] ints;
	/**
	 * U+2028 is the line separator character.
	 */
	static int[] unwanted = new int[]{0x2028};
	/**
	 * -1 is never a char value, which runs 0 to 65535, so it cannot clash with a real character.
	 */
	static int replaceValue = -1;

	public static synchronized InputStream StringToInputStream( String content, String encoding_type){
		byte[] bytes = null;
		ByteArrayInputStream bais = null;
		try {
			// Returns null when the encoding name is not supported.
			bytes = content.getBytes( encoding_type );
		} catch (UnsupportedEncodingException e) {
			return bais;
		}
		bais = new ByteArrayInputStream(bytes);
		return bais;
	}
	
	public static boolean containsIgnoreCase(String haystack, String needle ) {
		
	    if (haystack == null || needle == null) {
	    	return false;
	    }
	    // quote makes the needle match as literal text, so regex characters in it have no special
	    // meaning.
	    Pattern pattern = Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(haystack);
	    
	    return matcher.find();
	}
	    
	/**
	 * Removes each Q tag pair together with its contents. Then it turns the HTML into plain text
	 * and drops every newline.
	 */
	public static synchronized String stripHTML(String content) {
		String sOut = "" + content;
		String[] tags_start = new String[] { "<QIMAGE>", "<QMOVIE>", "<QAUDIO>" };
		String[] tags_end = new String[] { "</QIMAGE>", "</QMOVIE>", "</QAUDIO>" };
		
		int i = 0;
		for (String tag : tags_start) {
			sOut = stripTokens(sOut, tag, tags_end[i]);
			i++;
		}
		sOut = Html.fromHtml(sOut).toString();
		sOut = sOut.replaceAll("\n", "");
		return sOut;
	}

	private static synchronized String stripTokens(String content, String tag_start, String tag_end) {
		String sOut = "" + content;
		// The loop ends because each pass either shortens the string or breaks out.
		while (sOut != null && containsIgnoreCase(sOut, tag_start)) {
			String stripped = stripToken(sOut, tag_start, tag_end);
			// stripToken matches case-sensitively, so stop once nothing more is removed
			if (sOut.equals(stripped)) {
				break;
			}
			sOut = stripped;
		}
		return sOut;
	}

	/**
	 * Removes the first tag_start, case-sensitively, up to the end of the first tag_end after it.
	 * Example: "a<QIMAGE>x</QIMAGE>b" becomes "ab". With no closing tag, only the opening tag is
	 * removed.
	 */
	private static synchronized String stripToken(String content, String tag_start, String tag_end) {
		String sOut = content;
		int start = sOut.indexOf(tag_start);
		if (start >= 0) {
			int end = start + tag_start.length();
			if (tag_end != null) {
				int tag_end_pos = content.indexOf(tag_end, start);
				if (tag_end_pos >= 0) {
					end = tag_end_pos + tag_end.length();
				}
			}
			if (end > sOut.length()) {
				end = sOut.length();
			}
			if (end < start) {
				// Something wrong with the string
				return null;
			}
			sOut = sOut.substring(0, start) + sOut.substring(end);
		}
		return sOut;
	}
	
	/**
	 * This method cleans the user inputted text
	 * to make sure all strings entered will
	 * be accepted by the database
	 * 
	 * @param str text to clean, may be null
	 * @return cleaned string
	 */
	public static synchronized String cleanForDB(String str) {
		
		if (str == null) return null;
		
		characters = new char[str.length()];
		characters = str.toCharArray();
		
		// create a new length which is the final
		// length of the string with bad characters removed
		int lengthMinusBadChars = characters.length;
		
		// create an array of ints holding each character code,
		// with bad characters marked by replaceValue
		ints = new int[characters.length];
		
		// find any bad characters
		int cnt = 0;
		for (char c : characters) {
			ints[cnt] = c;
			if (contains(unwanted, ints[cnt])) {
				ints[cnt] = replaceValue;
				lengthMinusBadChars--;
			}
			cnt++;
		}
		
		// The string is rebuilt only when at least one character was dropped. Otherwise the input
		// is returned as it is.
		if (lengthMinusBadChars != characters.length) {
			
			StringBuilder b = new StringBuilder();
			
			int cnt2 = 0;
			for (int i : ints) {
				if (i != replaceValue) {
					b.append(characters[cnt2]);
				}
				cnt2++;
			}
			str = b.toString();
			
		}
		
		return str;
		
	}
	
	/**
	 * Does this array of ints contain the val provided?
	 * @param array values to search
	 * @param val value to look for
	 * @return true if val is in array
	 */
	private static boolean contains(int[] array, int val) {
		boolean b = false;
		for (int i : array) {
			if (i == val) {
				b = true;
				break;
			}
		}
		return b;
	}
	
}
