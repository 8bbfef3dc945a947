// Stand-in for the common library's zip writer, which is not available here.
package com.zenrano.xcommon;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CZipWriter {

	private final String zipPath;


	public CZipWriter(String zipPath) {
		this.zipPath = zipPath;
	}


	/** Zips every file under the folder, named by its path relative to the folder. */
	public void zipFolder(String folderPath) throws IOException {
		Path folder = Paths.get(folderPath);
		try (Stream<Path> paths = Files.walk(folder); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (Iterator<Path> it = paths.filter(Files::isRegularFile).iterator(); it.hasNext();) {
				Path file = it.next();
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
