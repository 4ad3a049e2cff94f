/*
 * Reads a text file as UTF-8 and returns its lines, each followed by \n; on any failure the stack
 * trace is printed and the text read so far, possibly empty, is returned.
 */
package com.evletix.player.notification;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class FileUtils {

	public static String readFile(String path) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			BufferedReader mBufferedReader = new BufferedReader(
					new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = mBufferedReader.readLine()) != null){
				stringBuilder.append(line+"\n");
			}
			mBufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stringBuilder.toString();
	}
	
}
