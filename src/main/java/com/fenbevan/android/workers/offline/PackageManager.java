package com.fenbevan.android.workers.offline;

import android.content.Context;

import com.fenbevan.android.translator.util.GfAsyncTask;
import com.fenbevan.android.workers.TranslatorPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The packages of the package repository, a server at the address set in the preferences
 * ("packageRepositoryUrl"): GET /packages lists the language pairs, one "from-to" a line, and
 * GET /packages/from-to is that package's file. Installed packages live in the app's files folder.
 */
public class PackageManager {

	private final List<MtPackage> mtPackages;

	private PackageManager(List<MtPackage> mtPackages) {
		this.mtPackages = mtPackages;
	}

	public static PackageManager fromContext(Context context) throws IOException {
		String repository = TranslatorPreferences.getString("packageRepositoryUrl", "");
		if (repository.length() == 0)
			throw new IOException("No package repository is set");
		File folder = new File(context.getFilesDir(), "packages");
		List<MtPackage> packages = new ArrayList<MtPackage>();
		HttpURLConnection connection = (HttpURLConnection) new URL(repository + "/packages").openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("The package repository answered " + connection.getResponseCode());
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String code; (code = reader.readLine()) != null;) {
				code = code.trim();
				if (code.length() > 0)
					packages.add(new MtPackage(code, repository + "/packages/" + code, new File(folder, code)));
			}
		} finally {
			connection.disconnect();
		}
		return new PackageManager(packages);
	}

	public List<MtPackage> getMtPackages() {
		return mtPackages;
	}

	/** Downloads the packages in the background, reporting the share done after each one. */
	public static void installPackages(final List<Package> packages, final Package.ProgressCallback progressCallback,
			final Package.InstallCallback installCallback, final Package.ExceptionCallback exceptionCallback) {
		GfAsyncTask.execute(new Runnable() {

			public void run() {
				try {
					for (int i = 0; i < packages.size(); i++) {
						packages.get(i).download();
						progressCallback.onProgress((i + 1) * 100 / packages.size());
					}
				} catch (IOException e) {
					exceptionCallback.onException(e);
					return;
				}
				installCallback.onInstall();
			}
		});
	}
}
