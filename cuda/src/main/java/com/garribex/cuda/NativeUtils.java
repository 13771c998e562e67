package com.garribex.cuda;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is packed inside the jar.
 */
public class NativeUtils {

	/**
	 * Copies the classpath resource at path (for example "/native/cudasolvers.dll") to a temporary
	 * file and loads it; the file keeps the resource's name so that the libraries loaded before it
	 * resolve its imports.
	 */
	static void loadLibraryFromJar(String path) throws IOException {
		try (InputStream in = NativeUtils.class.getResourceAsStream(path)) {
			if (in == null)
				throw new IOException("Native library " + path + " not found in the jar");

			File dir = Files.createTempDirectory("native").toFile();
			File library = new File(dir, path.substring(path.lastIndexOf('/') + 1));
			dir.deleteOnExit();
			library.deleteOnExit();
			Files.copy(in, library.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(library.getAbsolutePath());
		}
	}
}
