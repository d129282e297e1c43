/*
 * Mutable holder whose public fields start as empty strings rather than null.
 */
package com.syrilor.myapp;

/**
 * The tags of an audio file; "" for a tag the file does not have.
 */
public class TrackInfo {
    public String title = "", artist = "", album = "", year = "", description = "";
}
