/*
 * Unpacks a gzip-compressed tar archive into a target directory, creating directories and copying
 * each file entry's bytes, and prints each entry name. Every entry path is checked with isInside
 * before anything is written. main is unrelated to extraction and only demonstrates a narrowing
 * cast.
 */
package com.midadex.isimilar.test;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class TarReader {
	public static void readTarFile(File tarFile, File toDir) throws IOException {
		TarInputStream tarInput = new TarInputStream(new GZIPInputStream(new FileInputStream(tarFile)));

		TarEntry tarEntry = null;

		// 创建一个1M大小的读取缓冲区
		byte[] buffer = new byte[1024 * 1024];

		try {

			while ((tarEntry = tarInput.getNextEntry()) != null) {
				// 在输出目录下创建文件，文件名为tarEntry.getName()
				File file = new File(toDir, tarEntry.getName());
				// The canonical-path check rejects entries such as "../x" that resolve outside
				// toDir, and the exception aborts the whole extraction.
				if (!isInside(toDir, file)) {
					throw new IOException("Tar entry is outside the target directory: " + tarEntry.getName());
				}

				if (!tarEntry.isDirectory()) {
					File parent = file.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					file.createNewFile();
					// 创建输出流，把读取到的内容写到文件中
					FileOutputStream out = new FileOutputStream(file);

					// 把tarInput读取到的内容写到FileOutputStream中
					int cnt = -1;
					while ((cnt = tarInput.read(buffer)) > 0) {
						out.write(buffer, 0, cnt);
					}
					out.close();
				} else {
					file.mkdirs();
				}

				System.out.println(tarEntry.getName());
			}

		} finally {
			tarInput.close();
		}
	}

	private static boolean isInside(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/out2" from passing as inside "/out".
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	public static void main(String[] args) throws IOException {
		double i = 255.1;
		// 255.1 narrows first to int 255, then to byte -1; masking with 0xFF restores 255, printed
		// as 255.0.
		byte b = (byte) i;

		System.out.println((b & 0xFF) * 1d);
	}
}
