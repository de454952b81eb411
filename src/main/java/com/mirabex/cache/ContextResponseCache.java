/*
 * Caches response text on disk under the app's cache directory, in a folder tree of server,
 * account, city and a key built from the request parameters. Each entry folder holds
 * entry.properties (expiry, poll URL, write time) and response.txt. getResponse rebuilds the same
 * path from its arguments and returns the text with its poll URL while the entry is unexpired,
 * deleting the folder when it is expired or a file can't be read. cacheResponse writes both files
 * and, once a record limit is set, prunes the oldest entries of that city folder; evict drops one
 * city folder and clear drops the whole tree.
 */
package com.mirabex.cache;

import android.content.Context;

import com.mirabex.utils.Pair;
import com.norvazo.logging.LogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContextResponseCache implements ResponseCache {

	private static final String ENTRY_PROPERTIES = "entry.properties";
	private static final String CONTEXT_RESPONSE_CACHE_DIR = "ContextResponseCacheDir";
	private static final String RESPONSE_TEXT_FILE = "response.txt";
	private static final String UTF_8 = "UTF-8";
	
	/**
	 * Response file name 
	 */
	private static final String RESPONSE_FILENAME = "response.txt";
	
	/**
	 * Names are held upper-case and matched against upper-cased parameter names, so lat and lon in
	 * any case stay out of the cache key, and requests that differ only in position share one
	 * entry.
	 */
	private static final Set<String> IGNORE_PARAMETERS = new HashSet<String>() {
		{add("lat".toUpperCase());
		add("lon".toUpperCase());}};
	
	/**
	 * cache path
	 */
	private File cachePath;

	/**
	 * Any value below zero, -1 by default, disables the limit; zero or more turns on pruning in
	 * cacheResponse and cleanup.
	 */
	private int maxCachedRecords = -1;
	
	public ContextResponseCache(Context context) {
		// The folder isn't created here; cacheResponse creates it with mkdirs on the first write.
		cachePath = new File(context.getCacheDir(), CONTEXT_RESPONSE_CACHE_DIR);
	}

	public synchronized void setMaxCachedRecords(int maxCachedRecords) {
		this.maxCachedRecords = maxCachedRecords;
	}
	
	@Override
	public synchronized void clear() {
		deleteFolder(cachePath);
	}
	
	/**
	 * Runs on one city folder. Plain files directly inside it, and subfolders without a readable
	 * entry.properties, are deleted outright. If a limit is set, the valid entries are also sorted
	 * by write time and the oldest beyond the limit go too: with a limit of 3 and five valid
	 * entries, the two oldest are removed.
	 */
	private void cleanup(File path) {
		// collect pairs <entry folder, modification date>
		List<Pair<File, Date>> filesAndProperties = new ArrayList<Pair<File,Date>>();
		List<File> forDeletion = new ArrayList<File>();
		File[] files = path.listFiles();
		for (File file : files) {
			// if file in top level - remove
			if(file.isFile()){
				forDeletion.add(file);
			}else{
				File properties = new File(file, ENTRY_PROPERTIES);
				// if no properties or exceptions (it is invalid cache)  - remove
				if(properties.exists() && properties.isFile()){
					try{
						EntryProperties entryProperties = new EntryProperties(properties); 
						filesAndProperties.add(new Pair<File, Date>(file, entryProperties.getModified()));
					}catch (IOException e) {
						forDeletion.add(file);
						LogFactory.get().e(ContextResponseCache.class, "", e);
					}
				}else{
					forDeletion.add(file);
				}
			}
		}
		// if we should have not more then N records - remove excesses
		if(maxCachedRecords > -1){
			// Ascending order puts the oldest first; an entry with no modified key reads as time 0
			// and so is removed first.
			Collections.sort(filesAndProperties, new Comparator<Pair<File,Date>>() {
				@Override
				public int compare(Pair<File, Date> object1, Pair<File, Date> object2) {
					return object1.getRightValue().compareTo(object2.getRightValue());
				}
			});
			if(filesAndProperties.size()>maxCachedRecords){
				int removedRecordsCount = filesAndProperties.size() - maxCachedRecords;
				for(int i = 0; i < removedRecordsCount; i++){
					forDeletion.add(filesAndProperties.get(i).getLeftValue());
				}
			}
		}
		
		// delete all marked folders
		for (File deleteFile : forDeletion) {
			deleteFolder(deleteFile);
		}
	}
	
	/**
	 * Returns null on a miss, an expired entry or a read failure. A folder with no
	 * entry.properties also returns null, but it stays on disk because only the branches that set
	 * shouldBeDeleted remove it.
	 */
	@Override
	public synchronized ResponsePollUrlPair getResponse(final String server, final String account, final String city,
			List<Pair<String, String>> parameters) {
		boolean shouldBeDeleted = false;
		File file = getFullPathFile(server, account, city, parameters);
		if(file.exists() && file.isDirectory()){
			File properties = new File(file, ENTRY_PROPERTIES);
			if(properties.exists() && properties.isFile()){
				EntryProperties entryProperties;
				try {
					entryProperties = new EntryProperties(properties);
					// check expiration
					Date now = new Date();
					// Only a time strictly before the expiry counts as fresh; a missing
					// actual_before reads as time 0, so that entry is always treated as expired
					// and deleted.
					if(now.before(entryProperties.getActualBefore())){
						File responseFile = new File(file, RESPONSE_TEXT_FILE);
						if(responseFile.exists() && responseFile.isFile()){
							try{
								String response = readResponse(responseFile);
								return new ResponsePollUrlPair(response, entryProperties.getPollUrl());
							} catch (IOException e) {
								LogFactory.get().e(ContextResponseCache.class, "Can't read Response ("+responseFile.getAbsolutePath()+")", e);
								shouldBeDeleted = true;
							}
						}else{
							// non response file
							shouldBeDeleted = true;
						}
					}else{
						// expired entry
						shouldBeDeleted = true;
					}
				} catch (IOException e) {
					LogFactory.get().e(ContextResponseCache.class, "Can't read EntryProperties ("+properties.getAbsolutePath()+")", e);
					shouldBeDeleted = true;
				}
			}
			if(shouldBeDeleted){
				deleteFolder(file);
			}
		}
		return null;
	}
	
	/**
	 * Works depth-first because a directory must be empty before it can be removed; it also
	 * deletes a plain file, and leaves a path that doesn't exist as it is.
	 */
	private void deleteFolder(File path) {
			if(path.isDirectory()){
			// remove files in folder 
	        File[] files = path.listFiles();
	        for (File file : files) {
	        	if(file.isDirectory()){
					deleteFolder(file);
				}else{
					file.delete();
				}
			}
		}
		path.delete();
	}
	
	/**
	 * Compute cache path to files
	 */
	private File getPathFile(final String server, final String account, final String city) {
		String pathFile;
		try {
			// Each part is normalized and then URL-encoded, so any slash inside becomes %2F and
			// the part stays one directory name: account "acct/" becomes "/acct" and then
			// "%2Facct".
			pathFile = cachePath.getAbsolutePath()+File.separator + 
					URLEncoder.encode(normalizeServerName(server), UTF_8) + File.separator + 
					URLEncoder.encode(normalizeFolderName(account), UTF_8)+ File.separator + 
					URLEncoder.encode(normalizeServiceName(city), UTF_8)+ File.separator;
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(ContextResponseCache.class, "", e);
			throw new RuntimeException(e);
		}
		return new File(pathFile);
	}

	/**
	 * Compute cache path for cached response
	 */
	private File getFullPathFile(final String server, final String account, final String city, List<Pair<String, String>> parameters) {
		String pathFile;
		try {
			// The parameter key is encoded twice, once per name and value when it is built and
			// again as a whole here, so "a=x+y" becomes "a%3Dx%2By".
			pathFile = cachePath.getAbsolutePath()+File.separator + 
					URLEncoder.encode(normalizeServerName(server), UTF_8) + File.separator + 
					URLEncoder.encode(normalizeFolderName(account), UTF_8)+ File.separator + 
					URLEncoder.encode(normalizeServiceName(city), UTF_8)+ File.separator + 
					URLEncoder.encode(convertParamesToSortedQueryString(parameters), UTF_8)+File.separator;
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(ContextResponseCache.class, "", e);
			throw new RuntimeException(e);
		}
		return new File(pathFile);
	}
	
	/**
	 * Ensures one leading slash and drops one trailing slash, so "acct" and "/acct/" both give
	 * "/acct".
	 */
	private String normalizeFolderName(String name) {
		StringBuilder normalizeName = new StringBuilder(name);
		if(normalizeName.indexOf("/") != 0){
			normalizeName.insert(0, '/');
		}
		if(normalizeName.lastIndexOf("/") == normalizeName.length() - 1){
			normalizeName.deleteCharAt(normalizeName.length() - 1);
		}
		return normalizeName.toString();
	}

	/**
	 * Drops one leading and one trailing slash, so "/weather/" gives "weather".
	 */
	private String normalizeServiceName(String name) {
		StringBuilder normalizeName = new StringBuilder(name);
		if(normalizeName.indexOf("/") == 0 ){
			normalizeName.deleteCharAt(0);
		}
		if(normalizeName.lastIndexOf("/") == normalizeName.length() - 1){
			normalizeName.deleteCharAt(normalizeName.length() - 1);
		}
		return normalizeName.toString();
	}

	private String normalizeServerName(String server) {
		String result = server;
		if(result.lastIndexOf('/') == result.length() - 1){
			result = result.substring(0, result.length() - 1);
		}
		if(result.toLowerCase().startsWith("http://")){
			result = result.substring("http://".length());
		}else if(result.toLowerCase().startsWith("https://")){
			result = result.substring("https://".length());
		}
		return result;
	}

	/**
	 * Read response from file
	 */
	private String readResponse(File responseFile) throws IOException {
		StringBuilder buffer = new StringBuilder();
		FileReader input = new FileReader(responseFile);
		try{
			BufferedReader bufferedReader = new BufferedReader(input);
			try{
				String line = null;
				do{
					line = bufferedReader.readLine();
					if(line != null){
						buffer.append(line);
						buffer.append('\n');
					}
				}while(line != null);
				return buffer.toString();
			} finally {
				bufferedReader.close();
			}
				
		} finally {
			input.close();
		}
	}

	/**
	 * Write failures are logged and swallowed, so the caller can't tell whether the entry was
	 * stored.
	 */
	@Override
	public synchronized void cacheResponse(final String server, final String account, final String city,
			List<Pair<String, String>> parameters, String response, String pollUrl, Date expiration) {
		File path = getFullPathFile(server, account, city, parameters);
		path.mkdirs();
		// store additional properties
		try{
			// If writing the properties throws, response.txt is never written. If only the
			// response write throws, the entry has properties but no response file, and the next
			// getResponse deletes it.
			EntryProperties entryProperties = new EntryProperties(new File(path, ENTRY_PROPERTIES ));
			entryProperties.setActualBeforeAndPollUrl(expiration, pollUrl);
			// save proper response to response.txt
			writeResponse(new File(path, RESPONSE_FILENAME), response);
		}catch (IOException e) {
			LogFactory.get().e(ContextResponseCache.class, "Can't write cache ("+path.getAbsolutePath()+")", e);
		}
		if(maxCachedRecords > -1){
			// The parent of an entry folder is its city folder, so the count covers every
			// parameter variant of this city, including the entry just written. Cleanup runs only
			// when the count exceeds the limit, for example on a fourth entry with a limit of 3.
			File cityPath = path.getParentFile();
			// check max records and remove exceeded
			String[] fileList = cityPath.list();
			if(fileList.length > maxCachedRecords ){
				cleanup(cityPath);
			}
		}
	}

	/**
	 * A PrintWriter on a File creates or truncates it and uses the platform default charset, the
	 * same one FileReader uses in readResponse.
	 */
	private void writeResponse(File file, String response) throws FileNotFoundException {
			PrintWriter printWriter = new PrintWriter(file);
			try{
				printWriter.print(response);
			}finally{
				printWriter.close();
			}
	}

	/**
	 * Reduce parameters to string in alphabet order.
	 * 
	 * @param parameters list of parameters
	 * @return parameters in single string (used for cacheing)
	 */
	private String convertParamesToSortedQueryString(List<Pair<String, String>> parameters) {
		StringBuilder queryString = new StringBuilder();
		// Sorting a copy leaves the caller's list in its order. The sort is stable, so repeated
		// names keep their given order, and [("b","2"),("lat","1"),("a","x y")] gives "a=x+y&b=2".
		List<Pair<String, String>> sortedParameters = new ArrayList<Pair<String, String>>(parameters);
		Collections.sort(sortedParameters, new Comparator<Pair<String,String>>() {
			@Override
			public int compare(Pair<String, String> object1, Pair<String, String> object2) {
				return object1.getLeftValue().compareTo(object2.getLeftValue());
			}
		});
		for (int i = 0 ; i < sortedParameters.size(); i++) {
			Pair<String, String> parameter = sortedParameters.get(i);
			if(!IGNORE_PARAMETERS.contains(parameter.getLeftValue().toUpperCase())){
				// The separator goes before each kept parameter but the first, so a left-out one
				// at the end leaves none behind.
				if(queryString.length() > 0){
					queryString.append('&');
				}
				try {
					queryString.append(URLEncoder.encode(parameter.getLeftValue(), UTF_8)).append('=').append(URLEncoder.encode(parameter.getRightValue(), UTF_8));
				} catch (UnsupportedEncodingException e) {
					LogFactory.get().e(ContextResponseCache.class, "", e);
					throw new RuntimeException(e);
				}
			}
		}
		
		return queryString.toString();
	}

	// implements
	@Override
	public synchronized void evict(String server, String account, String city) {
		// Removes every entry of this city whatever its parameters or expiry.
		LogFactory.get().i(ContextResponseCache.class, "cache for "+city+" is evicted");
		deleteFolder(getPathFile(server, account, city));
	}
}
