package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

/**
 * Stub entity that ignores the parsed data
 */
public class EmptySingleEntity implements SingleEntity {
	
	
	public static EmptySingleEntity template = new EmptySingleEntity();

	@Override
	public SingleEntity parseEntity(String data) throws Exception {
	
		// Returns a new instance on every call, so callers always receive a non-null entity.
		return new EmptySingleEntity();
	}

}
