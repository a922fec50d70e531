/*
 * Plain fields for a city, an address, a radius and coordinates.
 */
package com.quarirex.crutch.entity;

/**
 * The phone's own last position.
 */
public class LocationInfo {

	public String city;
	public String addr;
	public float radius;
	public double lat;
	public double lon;
}
