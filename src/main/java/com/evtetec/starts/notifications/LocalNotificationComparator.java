/*
 * Sorts received notification records by their "date" field, newest first.
 */
package com.evtetec.starts.notifications;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders received notification records newest "date" first.
 */
public class LocalNotificationComparator implements Comparator<JSONObject>
{
	@Override
	public int compare(JSONObject first, JSONObject second)
	{
		// The arguments are swapped for descending order; a record without a numeric date counts
		// as 0.
		return Long.compare(second.optLong("date"), first.optLong("date"));
	}
}
