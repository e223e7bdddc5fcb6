package com.talnora.android.followme.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileSys {

	/**
	 * Copies source to target: a directory with everything under it, a single file as that file.
	 * Missing parent directories of the target are made.
	 */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// An existing target directory is merged into; files of the same name are overwritten.
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Cannot create directory " + target.getAbsolutePath());
			}
			String[] children = source.list();
			// list() gives null on an I/O error; such a directory is copied as empty.
			if (children != null) {
				for (String child : children) {
					copyDirectory(new File(source, child), new File(target, child));
				}
			}
		} else {
			File parent = target.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("Cannot create directory " + parent.getAbsolutePath());
			}
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[8192];
					int len;
					// read returns -1 at the end of the file. It never returns 0 here, since the
					// buffer is not empty.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					// The nested finally blocks close both streams even when a read or write
					// throws.
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
