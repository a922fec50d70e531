/*
 * data starts empty and the parser clears it on failure, so parsed results always have a list.
 */
package com.quarirex.crutch.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The alert categories the server knows.
 */
public class WearnSetsInfo {

	public List<WearnSet> data = new ArrayList<WearnSet>();

	public static class WearnSet {
		public long typeId;
		public String typeName;
	}
}
