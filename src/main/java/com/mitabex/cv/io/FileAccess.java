/*
 * Copies a file with java.nio, replacing any existing target. It wraps IOException in a
 * RuntimeException, so callers need no throws clause.
 */
package com.mitabex.cv.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileAccess {
	/**
	 * 复制文件 src 到 dst
	 */
	public static void Copy(String src, String dst){
		try {
			Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
