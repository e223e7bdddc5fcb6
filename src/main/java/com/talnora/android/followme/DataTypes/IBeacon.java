package com.talnora.android.followme.DataTypes;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * A beacon of the show (show table beacons): its identifiers, and the region of it that is
 * watched, named after the beacon's serverId. A missing major or minor matches any.
 */
public class IBeacon {
	public String serverId;
	public String uuid;
	public Integer major;
	public Integer minor;

	public Region getRegion() {
		// The region's unique id is serverId. A null major or minor leaves that identifier open,
		// so the region matches any value there.
		return new Region(serverId, Identifier.parse(uuid),
				major != null ? Identifier.fromInt(major) : null,
				minor != null ? Identifier.fromInt(minor) : null);
	}
}
