/*
 * Holds one video's id, URL, MD5, log and control strings as public fields, with getters and
 * setters for the URL and MD5. As a SingleEntity it parses a JSON response string into a new
 * instance.
 */
package com.mirabex.univision.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONObject;

public class PrerollVideo implements SingleEntity {
	private static String ROOT = "root";
	
	public String videoId;
	public String videoUrl;
	public String videoMd5;
	public String videoLog;
	public String videoCtrl;
	
	protected PrerollVideo(){
		
	}
	
	
	public PrerollVideo(String videoId, String videoUrl, String videoMd5,
			String videoLog, String videoCtrl) {
		super();
		this.videoId = videoId;
		this.videoUrl = videoUrl;
		this.videoMd5 = videoMd5;
		this.videoLog = videoLog;
		this.videoCtrl = videoCtrl;
	}


	public PrerollVideo(JSONObject jsonObject) {
		
	}


	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		JSONObject jsonObject = new JSONObject(response);
		JSONObject data = jsonObject.getJSONObject(ROOT);
		
		return new PrerollVideo(data);
	}


	public String getVideoUrl() {
		return videoUrl;
	}


	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}


	public String getVideoMd5() {
		return videoMd5;
	}


	public void setVideoMd5(String videoMd5) {
		this.videoMd5 = videoMd5;
	}
	
	
}
