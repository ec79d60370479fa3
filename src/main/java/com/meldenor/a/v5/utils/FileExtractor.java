package com.meldenor.a.v5.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//extracts file names enclosed between opening and closing tags
public class FileExtractor {

	Pattern pattern;
	Matcher matcher;
	
	public ArrayList<String> extractFiles(String[] openingTags, String[] closingTags,String data) {
		ArrayList<String> filenames = new ArrayList<String>();
		//check we have an opening and a closing per set
		if(openingTags.length != closingTags.length) {
			filenames = null;
		} else {
			int counter = openingTags.length;
			for(int i = 0; i < counter; i++) {
				filenames.addAll(getFilesForTag(openingTags[i],closingTags[i],data));
			}
		}
		return filenames;
	}
	
	//split the file names out
	private ArrayList<String> getFilesForTag(String open, String close, String data) {
		ArrayList<String> filenames = new ArrayList<String>();
		pattern = Pattern.compile(open + "(\\S+)" + close);
		matcher =pattern.matcher(data);
		while (matcher.find()) {
			filenames.add(matcher.group(1));
		}
		return filenames;
	}
}
