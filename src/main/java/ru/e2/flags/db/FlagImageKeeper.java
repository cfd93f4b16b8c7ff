package ru.e2.flags.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * This class provides operations with local flag images: checking and their obsolescence.
 */
public class FlagImageKeeper implements FlagsContainer.OnDataLoadedListener {
	// The name of a directory to store flag images in.
	public static final String FLAG_CACHE_FOLDER= "flags";
	public static final String VERSION_PREFIX= "-v";
	/* Routine */ public static final String TAG= FlagImageKeeper.class.getSimpleName();
	/* directory for all local flag images storing */ private File cacheDir;
	/* current local flag images version (may be null, if flag images are not loaded) */ private String versionName;

	/**
	 * File filter that selects only file paths which do not end with the current version.
	 */
	private FileFilter extraFileFilter= new FileFilter() {
	
		@Override
		public boolean accept(File file) {
			// Any entry whose path lacks the current suffix matches: with version 1.5, "ru-v1.5"
			// is kept and "ru-v1.4" is selected. It relies on versionName having been set by
			// onDataLoaded first.
			return !file.getAbsolutePath().endsWith(versionName);
		}

	};

	/**
	 * A simple constructor.
	 * @param context needed to access the file system.
	 * @param container flag images versions keeper.
	 */
	public FlagImageKeeper(Context context, FlagsContainer container) {
		// cacheDir must be assigned before subscribing, because the container calls onDataLoaded
		// at once when its data is already loaded.
		this.cacheDir= context.getDir(FLAG_CACHE_FOLDER, Context.MODE_PRIVATE);
		/* !subscribe immediately */ container.subscribeListener(this.toString(), this);
	}

	@Override
	public void onDataLoaded(FlagsContainer container) {
		// Float concatenation yields e.g. "-v1.5" for 1.5f; with no stored version the suffix
		// becomes "-v-1.0".
		this.versionName= VERSION_PREFIX + container.getFlagsVersion();
		// We keep flag versioning scheme, so remove all flag images outdated versions.
		removeOldImages();
	}

	/**
	 * This method prepares the path to the specified flag image file (the file itself may not exist)
	 * depending on the current flag version.
	 * @param flagCode the code of the flag whose image file path is needed.
	 * @return flag image file path including the versioned part (naming scheme like "<path>/<flag_code>-v<version>").
	 */
	public String formatFlagImagePath(String flagCode) {
		// Code "ru" with version 2.0 gives the file name "ru-v2.0" inside cacheDir.
		String fileName= String.format("%s%s", flagCode, versionName);
		return String.format("%s/%s", cacheDir.getAbsolutePath(), fileName);
	}

	/**
	 * This method checks if the specified flag file exists locally.
	 * @param flagCode the code of the flag that we want to get image for.
	 * @return {@link File} if the file with that suite flag exists, or null otherwise  
	 */
	public File getFlagImageFile(String flagCode) {
		File imageFile= new File(formatFlagImagePath(flagCode));
		if (imageFile.exists()) {
			return imageFile;
		}
		return null;
	}

	/**
	 * This method checks if there are any flag images that does not match the current flags version at filesystem
	 * and removes them all.
	 */
	private void removeOldImages() {
		File[] oldImages= cacheDir.listFiles(extraFileFilter);
		for (File file: oldImages) {
			// Subdirectories are left in place; only plain files are deleted.
			if (!file.isDirectory()) {
				Log.i(TAG, "deleting file: " + file.getAbsolutePath());
				file.delete();
			}
		}
	}

}
