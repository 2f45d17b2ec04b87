/*
 * Content provider that exposes a single file, temp_photo.jpg in the app's internal files dir,
 * through CONTENT_URI, so another app can write a photo there by URI. openFile ignores the URI
 * path and opens that one file. query and insert return null, and delete and update return 0
 * without doing anything.
 */
package com.calledor.wgc2022.atv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 외부저장소가 없을 때 카메라가 사진을 쓰는 곳.
 * CONTENT_URI 는 앱 내부저장소(getFilesDir)의 파일 하나를 가리킨다.
 */
public class InternalStorageContentProvider extends ContentProvider {

	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	public static final Uri CONTENT_URI = Uri.parse("content://com.calledor.wgc2022.atv.InternalStorageContentProvider/" + TEMP_PHOTO_FILE_NAME);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
		// MODE_CREATE is OR-ed into the caller's mode so the first write creates the file. Every
		// URI maps to the same file, so each new photo replaces the previous one.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
