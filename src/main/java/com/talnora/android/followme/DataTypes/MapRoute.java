package com.talnora.android.followme.DataTypes;

/**
 * A route drawn on the show's map, kept by FMApplication while the map is away.
 */
public class MapRoute {
}
