/*
 * Treats any list response as empty: parseList ignores the data and returns an immutable empty
 * list.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;

import java.util.Collections;
import java.util.List;

public class EmptyListEntity implements ListEntity {
	
	public static EmptyListEntity template = new EmptyListEntity();

	@Override
	public List<ListEntity> parseList(String data) throws Exception {
	
		return Collections.emptyList();
	}

}
