/*
 * Keeps one entry's metadata in a java.util.Properties file. The constructor loads the file if it
 * exists. The getters parse stored epoch milliseconds, defaulting to 0, or return the poll URL,
 * defaulting to empty. The setter sets all three keys, with modified set to the current time, and
 * rewrites the whole file.
 */
package com.mirabex.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Wrapper for Java Properties
 * 
 */
public class EntryProperties {

	// Property IDs
	/**
	 * Date before which the cache is actual
	 */
	private static final String ACTUAL_BEFORE_KEY = "actual_before";
	/**
	 * Poll URL
	 */
	private static final String POLL_URL_KEY = "poll_url";

	/**
	 * Date of the file last modification
	 */
	private static final String MODIFIED_KEY = "modified";
	
	private Properties properties;
	private final File file;

	/**
	 * A missing file leaves the properties empty, so the getters return their defaults until the
	 * setter writes.
	 */
	public EntryProperties(File file) throws IOException {
		this.file = file;
		properties = new Properties(); 
		if(file.exists()){
			FileInputStream stream = new FileInputStream(file);
			try{
				properties.load(stream); 
			}finally{
				stream.close();
			}
		}
	}

	public Date getActualBefore(){
		// The default "0" yields the epoch, which ContextResponseCache treats as already expired.
		long timeStamp = Long.parseLong(properties.getProperty(ACTUAL_BEFORE_KEY, "0"));
		return new Date(timeStamp);
	}

	public String getPollUrl(){
		return properties.getProperty(POLL_URL_KEY, "");
	}

	public Date getModified(){
		long timeStamp = Long.parseLong(properties.getProperty(MODIFIED_KEY, "0"));
		return new Date(timeStamp);
	}
	
	public void setActualBeforeAndPollUrl(Date actualBefore, String pollUrl) throws IOException {
		properties.setProperty(ACTUAL_BEFORE_KEY, Long.toString(actualBefore.getTime()));
		properties.setProperty(POLL_URL_KEY, pollUrl);
		// cleanup in ContextResponseCache sorts entries by this stamp to find the oldest.
		properties.setProperty(MODIFIED_KEY, Long.toString(new Date().getTime()));
		FileOutputStream stream = new FileOutputStream(file);
		try{
			properties.save(stream, "Entry properties file");
		}finally{
			stream.close();
		}
	}
}
