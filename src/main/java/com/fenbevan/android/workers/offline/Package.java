package com.fenbevan.android.workers.offline;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A package of the package repository; installed when its file is in the app's files folder. */
public class Package {

	public interface ExceptionCallback {
		void onException(Exception e);
	}

	public interface ProgressCallback {
		void onProgress(int progress);
	}

	public interface InstallCallback {
		void onInstall();
	}

	private final String url;

	final File file;

	Package(String url, File file) {
		this.url = url;
		this.file = file;
	}

	public boolean isInstalled() {
		return file.exists();
	}

	/** Downloads the package's file; it counts as installed only once the whole file is there. */
	void download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("The package repository answered " + connection.getResponseCode() + " for " + url);
			file.getParentFile().mkdirs();
			File partial = new File(file.getPath() + ".part");
			Files.copy(connection.getInputStream(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (!partial.renameTo(file))
				throw new IOException("Could not install " + file);
		} finally {
			connection.disconnect();
		}
	}
}
