package com.calledor.wgc2022.util;

import java.io.File;

public class FileUtil {

	/**
	 * URL 이나 경로의 마지막 이름 ("?" 뒤 쿼리는 뺀다). null 이면 "".
	 */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		int q = url.indexOf('?');
		if (q >= 0) {
			url = url.substring(0, q);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * 폴더와 그 안의 파일을 모두 지운다.
	 */
	public static void deleteDir(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// listFiles is null for a plain file or a missing path, so only the delete runs. Delete
		// results are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
