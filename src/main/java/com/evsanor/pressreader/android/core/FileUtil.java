/*
 * Static file helpers for copying a stream to disk, reading UTF-8 text, creating and deleting
 * directories, and extracting ZIP archives. Extraction runs from unzipAssets, which copies a
 * bundled asset to a temporary file, through unzip(File, File, boolean), which can clear the
 * target first, to unzip(String, String). That last method writes each entry under the target
 * directory, then extracts any nested .zip entries in a second pass. streamToFile, createDirectory
 * and readStream surface failures as runtime errors, while the asset and file-level unzip entry
 * points print errors and return normally.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.GApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtil {
	/**
	 * Copies source to targetPath in 4096-byte chunks until read returns -1, overwriting any
	 * existing file. Only the output stream is closed here, so the caller still owns source.
	 * IOException and OutOfMemoryError are rethrown as RuntimeException with the path in the
	 * message.
	 */
	public static void streamToFile(InputStream source, String targetPath) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetPath);
			final byte[] buf = new byte[4096];
			int len;
			while ((len = source.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
		} catch (IOException e) {
			throw new RuntimeException("Unable to copy data to " + targetPath, e);
		} catch (OutOfMemoryError out) {
			throw new RuntimeException("There are no memory to copy data to " + targetPath, out);
		}
		finally {
			closeStream(fos);
		}
	}
	
	/**
	 * Ignores null and swallows any exception from close, so it can run inside finally blocks
	 * without replacing an error already in flight.
	 */
	public static void closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A null, empty or root path is a no-op, and an existing directory is left alone. The mkdirs
	 * result is ignored and exists() is checked instead, so a directory that appears by another
	 * route still counts as success.
	 */
	public static void createDirectory(String dir) {
		if (dir == null || dir.length() == 0 || dir.equals("/")) {
			return;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
			if (!folder.exists()) {
				throw new RuntimeException("Unable to create directory " + folder.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Deletes only an existing regular file; directories and missing paths are ignored, and the
	 * delete result is not reported.
	 */
	public static void deleteFile(File file) {
		if (file.exists() && file.isFile()) {
			try {
				file.delete();
			} catch(Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Deletes the contents depth-first, then the path itself, and returns the result of that final
	 * delete. It is false for a missing path or when a child could not be removed. A plain file
	 * also works, since listFiles then returns null and only the final delete runs.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null && files.length != 0) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						file.delete();
					}
				}
			}
		}
		return (path.delete());
	}
	
	/**
	 * Decodes the whole stream as UTF-8 into a new buffer; a null stream gives an empty buffer,
	 * and the stream is not closed here. On OutOfMemoryError the partial text is cleared before
	 * the error is rethrown.
	 */
	public static StringBuffer readStream(InputStream stream) {
		final StringBuffer text = new StringBuffer();
		if (stream != null) {
			try {
				// The reader decodes across reads, so a character split between two reads stays whole.
				final InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				final char[] buf = new char[10240];
				int len;
				while ((len = reader.read(buf)) > 0) {
					text.append(buf, 0, len);
				}
			} catch (IOException e) {
				throw new RuntimeException("Unable to read stream");
			} catch (OutOfMemoryError err) {
				text.setLength(0);
				throw err;
			}
		}
		return text;
	}
	
	/**
	 * ZipFile reads from a file rather than a stream, so the named asset is first copied to a
	 * temporary file in the cache directory and then extracted to targetPath. Any error is
	 * printed, not thrown, so the caller gets no result either way.
	 */
	public static void unzipAssets(String assets, String targetPath, boolean clearTarget) {
		InputStream is = null;
		try {
			is = GApp.sInstance.getAssets().open(assets);
			if (is != null) {
				final File f = File.createTempFile(System.currentTimeMillis() + "", "zip", DataStorageHelper.getCacheDir());
				try {
					FileUtil.streamToFile(is, f.getAbsolutePath());
					// The asset stream is closed and set to null before extraction, so the outer
					// finally does not close it a second time.
					closeStream(is); is = null;
					unzip(f, new File(targetPath), clearTarget);
				} finally {
					// The temporary copy is removed whether or not extraction succeeded.
					f.delete();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			closeStream(is);
		}
	}
	
	/**
	 * Does nothing when the archive is missing or has length 0. Any error, including one from the
	 * String overload, is printed and swallowed.
	 */
	public static void unzip(File source, File targetDirectory, boolean clearTarget)
    {
        if (!source.exists() || source.length() <= 0)
            return;

        try
        {
            // With clearTarget set, this deletes the target directory itself, so extraction
            // starts from an empty directory.
            if (clearTarget)
                FileUtil.deleteDirectory((targetDirectory));

            unzip(source.getAbsolutePath(), targetDirectory.getAbsolutePath());
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Creates targetZipDir if needed and extracts every entry with 5120-byte buffers. Entries
	 * whose canonical path leaves the target are skipped. A per-entry IOException is printed and
	 * the loop moves to the next entry, while errors opening the archive propagate.
	 */
	public static void unzip(String sourceZip, String targetZipDir) throws IOException {
		final int BUFFER = 5120;

		final List<String> pending = new ArrayList<String>();

		final File sourceZipFile = new File(sourceZip);
		final File unzipDestinationDirectory = new File(targetZipDir);

		createDirectory(targetZipDir);

		final String destinationPath = unzipDestinationDirectory.getCanonicalPath();
		// The prefix ends with a separator, so a sibling such as /data/t2 does not pass the check
		// for /data/t.
		final String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;

		// Open Zip file for reading
		final ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

		// Create an enumeration of the entries in the zip file
		final Enumeration< ? > zipFileEntries = zipFile.entries();

		// The zip file is closed even when an entry throws.
		try {
			// Process each entry
			while (zipFileEntries.hasMoreElements()) {
				// grab a zip file entry
				final ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
				final String currentEntry = entry.getName();
				final File destFile = new File(unzipDestinationDirectory, currentEntry);
				final String destFilePath = destFile.getCanonicalPath();
				// Example: with target /data/t, the entry "../x" resolves to /data/x, which
				// neither equals /data/t nor starts with /data/t/, so it is skipped.
				if (!destFilePath.equals(destinationPath) && !destFilePath.startsWith(destinationPrefix)) {
					// skip entries that resolve outside the target directory
					continue;
				}
				// Nested archives are only recorded here. They are still written out as ordinary
				// files below and are unpacked after this archive is closed.
				if (currentEntry.endsWith(".zip")) {
					pending.add(destFile.getAbsolutePath());
				}
				if (entry.isDirectory()) {
					createDirectory(destFile.getAbsolutePath());
				} else {
					// Parent directories are created for files as well, since an archive need not
					// contain separate directory entries.
					createDirectory(destFile.getParentFile().getAbsolutePath());
				}
			
				if (!entry.isDirectory()) {
					// Both streams are closed even when the entry fails.
					BufferedInputStream is = null;
					BufferedOutputStream dest = null;
					try {
						// extract file if not a directory
						is = new BufferedInputStream(zipFile.getInputStream(entry));
	
						int count;
	
						// buffer for writing file
						final byte data[] = new byte[BUFFER];
	
						// write the current file to disk
						FileOutputStream fos = new FileOutputStream(destFile);
						dest = new BufferedOutputStream(fos, BUFFER);
	
						// read and write until last byte is encountered
						while ((count = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
	
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						closeStream(dest);
						closeStream(is);
					}
				}
			}
		} finally {
			zipFile.close();
		}

		// Example: an entry written to /data/t/issues/a.zip is unpacked into /data/t/issues/a, and
		// archives inside it go through the same recursion. The .zip file itself stays on disk.
		for (final String zipName : pending) {
			unzip(zipName, zipName.substring(0, zipName.lastIndexOf(".zip")));
		}
	}
}
