package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Tags of one track. Any field may be null or "".
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;
}
