package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's speakerTypes table: speaker speakerId is of type type (e.g. "author").
 */
public class SpeakerType {
	public String serverId;
	public String type;
}
