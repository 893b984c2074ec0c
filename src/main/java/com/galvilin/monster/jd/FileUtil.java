/*
 * Whole-file UTF-8 text storage in app-private files. readFile copies the file into memory in
 * 1024-byte chunks before decoding it, and writeFile overwrites the file rather than appending.
 */
package com.galvilin.monster.jd;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads and writes the app's private files through the running activity, Monster.getContext().
 */
public class FileUtil {

	/**
	 * Returns the file's text, or null when it does not exist or cannot be read.
	 */
	public static String readFile(String fileName) {
		try {
			FileInputStream in = Monster.getContext().openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 at end of stream, which ends the copy; each partial read is written
			// up to its count only.
			while((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("utf-8");
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the file's content with data.
	 */
	public static void writeFile(String fileName, String data) {
		try {
			FileOutputStream out = Monster.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data.getBytes("utf-8"));
			out.close();
		} catch(Exception e) {
			// Failures are only printed, so the caller never learns that the write did not happen.
			e.printStackTrace();
		}
	}
}
