/*
 * Answers every query with a cursor of _id, title and _data; its one row appears only when the URI
 * ends in "media" (the list) or "5" (that item), so any other URI gives an empty cursor. The write
 * methods change nothing and report nothing changed.
 */
package ru.fentenor.truealarmfree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's media store with one melody, id 5, for the melody dialog. */
public class MediaProvider extends ContentProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "_data"});
		if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("5")) {
			c.addRow(new Object[] {5L, "Birds", "/sdcard/Music/birds.mp3"});
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
