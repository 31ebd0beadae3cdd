/*
 * Small file-system helpers for paths the caller builds: testing whether a path exists, deleting a
 * file, and copying a stream into a new file in a directory.
 */
package com.drarano.Mydlink_View_NVR.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the help PDF; every path is absolute as the caller gives it.
 */
public class FileUtils {

	public boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public boolean deleteSDFile(String path) throws IOException {
		File file = new File(path);
		// A missing file counts as deleted, so the method either returns true or throws.
		if (file.exists() && !file.delete())
			throw new IOException("cannot delete " + path);
		return true;
	}

	/**
	 * Copies in to dir/fileName, creating dir if needed, and closes in. Returns null on failure.
	 */
	public File writeToSDFromInput(String dir, String fileName, InputStream in) {
		File file = null;
		OutputStream out = null;
		try {
			File folder = new File(dir);
			// mkdirs also creates any missing parents; the early return still runs the finally
			// block, which closes in.
			if (!folder.isDirectory() && !folder.mkdirs())
				return null;
			file = new File(folder, fileName);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// A failed close also counts as a failed copy, because the file may be incomplete.
				file = null;
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return file;
	}
}

