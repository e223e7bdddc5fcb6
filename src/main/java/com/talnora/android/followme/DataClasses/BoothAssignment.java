package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's boothAssignments table: booth boothId given to the exhibitor or event assignedId.
 */
public class BoothAssignment {
	/**
	 * Only this column is read. The row's other columns have no field and are skipped.
	 */
	public String boothId;
}
