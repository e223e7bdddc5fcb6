package com.talnora.android.followme.DataTypes;

/**
 * An attendee as other screens show them: type says whose data it is ("currentuser" for the
 * user's own profile), image is the path or URL of the picture.
 */
public class AttendeeData {
	public String type;
	public String attendeeId;
	public String name;
	public String firstName;
	public String lastName;
	public String company;
	public String image;
}
