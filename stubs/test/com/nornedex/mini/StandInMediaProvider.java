/*
 * Stand-in for the phone's media provider (authority "media"), for the runs that send a clip:
 * Robolectric's own refuses the _data column that the phone's takes from this app. insert keeps
 * the row and returns its content uri with a new id; query returns the rows kept under the uri
 * asked for, with their columns.
 */
package com.nornedex.mini;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StandInMediaProvider extends ContentProvider {

	private final List<Uri> uris = new ArrayList<Uri>();
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", rows.size() + 1);
		rows.add(row);
		uris.add(ContentUris.withAppendedId(uri, rows.size()));
		return uris.get(uris.size() - 1);
	}

	/**
	 * Projection, selection and sort order are ignored here, and every column of every kept row
	 * comes back; the platform's media provider applies them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Set<String> columns = new LinkedHashSet<String>();
		for (ContentValues row : rows) {
			columns.addAll(row.keySet());
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (int i = 0; i < rows.size(); i++) {
			if (uris.get(i).toString().startsWith(uri.toString())) {
				Object[] values = new Object[columns.size()];
				int column = 0;
				for (String name : columns) {
					values[column++] = rows.get(i).get(name);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
