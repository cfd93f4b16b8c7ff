package ru.e2.flags.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.e2.flags.model.CostItem;
import ru.e2.flags.model.FlagItem;

/**
 * This is a main container for all serialized data.
 * At the creation time it tries to load flags {@link ru.e2.flags.model.FlagItem} and
 * costs {@link ru.e2.flags.model.CostItem} data from filesystem, stores version and timestamp
 * data to shared preferences and provides an interface to resynchronize everything after
 * downloading a new flags data set.
 */
public class FlagsContainer {
	/* Routine */ public static final String TAG= FlagsContainer.class.getSimpleName();
	/* synchronizer object to keep track of concurrent modifications of flag and cost lists */ private static final Object mutex= new Object();

	public static final String COSTS_FILENAME= "costs.dat";
	public static final String FLAGS_FILENAME= "flags.dat";

	// Shared preferences info.
	public static final String PREFERENCE_FILE_NAME= "flags_preferences";
	public static final String PREFERENCE_KEY_FLAGS_VERSION= "flags_version";
	public static final String PREFERENCE_KEY_COSTS_TIMESTAMP= "costs_timestamp";
	public static final String PREFERENCE_KEY_USD_RATE= "usd_rate";
	/* shared preferences object to store flags and costs timestamp */ private SharedPreferences mPreferences;

	public static final int FLAGS_ILLEGAL_VERSION= -1;
	public static final int COSTS_ILLEGAL_TIMESTAMP= -1;
	public static final float DEFAULT_USD_RUR_RATIO= 30;
	/* flags and cost items lists */ private List<FlagItem> flagItems= Collections.emptyList();
	private List<CostItem> costItems= Collections.emptyList();

	/* application context to create {@link java.io.File} instances */ private Context context;
	/* true if the container is loading data now, false otherwise */ private volatile boolean loading;
	/* synchronization flag (true if is is synchronizing now, false otherwise) */ private volatile boolean synchronizing;
	/* flag version change flag, is set when a stored flags version is replaced by a different one */ private boolean flagsVersionChanged;
	/* handler to notify all listeners about finished data loading */ private Handler handler;
	/* map of all data loading listeners registered */ private Map<String, OnDataLoadedListener> mDataLoadedListeners;

	/**
	 * Main constructor.
	 * @param context Application context to get the directory where files are stored.
	 */
	public FlagsContainer(Context context) {
		this.context= context;
		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// needs a Looper thread and listeners are called on that thread.
		this.handler= new Handler();
		this.mDataLoadedListeners= new HashMap<String, OnDataLoadedListener>();
		this.mPreferences= context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		setLoading(true);
		// Loading must be marked before the thread starts, so a listener subscribing meanwhile
		// waits for the posted notification instead of being called with half-loaded data.
		new Thread(loader, TAG + "LoaderThread").start();
	}

	/**
	 * The listener to notify the listener about the flags receiving.
	 */
	public interface OnDataLoadedListener {

		/**
		 * Invoked when {@link FlagsContainer} data loading is finished.
		 * @param container {@link FlagsContainer} instance that has loaded data.
		 */
		public void onDataLoaded(FlagsContainer container);

	}

	/**
	 * Register new listener {@link OnDataLoadedListener} to receive loading notification.
	 * <p>If data is not loading now, then the listener will get the notification immediately.</p>
	 * @param id unique listener ID.
	 * @param listener {@link OnDataLoadedListener} interface instance.
	 */
	public void subscribeListener(String id, OnDataLoadedListener listener) {
		if (mDataLoadedListeners.containsKey(id)) {
			throw new IllegalArgumentException("Such a listener is already registered");
		}
		// The listener is stored before the immediate call, so it also receives later loader
		// notifications. A duplicate id throws instead of replacing the earlier listener.
		mDataLoadedListeners.put(id, listener);
		/* if container has no data, the check will be done after loading */
		if (!isLoading() && hasData()) {
			listener.onDataLoaded(this);
		}
	}

	/**
	 * Removes the listener from the list of notifying listeners.
	 * @param id the same unique ID that was used as the registering prefix ID.
	 */
	public void removeListener(String id) {
		if (!mDataLoadedListeners.containsKey(id)) {
			throw new IllegalArgumentException("No such listener registered");
		}
		mDataLoadedListeners.remove(id);
	}

	/**
	 * Indicates instance data state.
	 * @return {@code true} if actual flags and costs data are loaded in this instance, or {@code false} otherwise.
	 */
	public boolean hasData() {
		// Both values must differ from their -1 sentinels; the float version is compared with -1
		// as -1.0f.
		return getCostsTimestamp() != COSTS_ILLEGAL_TIMESTAMP && getFlagsVersion() != FLAGS_ILLEGAL_VERSION;
	}

	/**
	 * Indicates flag version change.
	 * @return {@code true} if flags version was changed since the last reloading, or {@code false} otherwise.
	 */
	public boolean isFlagsVersionChanged() {
		return flagsVersionChanged;
	}

	private void setFlagsVersionChanged(boolean flagsVersionChanged) {
		this.flagsVersionChanged= flagsVersionChanged;
	}

	/**
	 * Returns the most relevant costs timestamp stored in SharedPreferences.
	 * @return Costs timestamp.
	 */
	public long getCostsTimestamp() {
		return mPreferences.getLong(PREFERENCE_KEY_COSTS_TIMESTAMP, COSTS_ILLEGAL_TIMESTAMP);
	}

	/**
	 * Returns flags version stored in SharedPreferences.
	 * @return Flags version.
	 */
	public float getFlagsVersion() {
		return mPreferences.getFloat(PREFERENCE_KEY_FLAGS_VERSION, FLAGS_ILLEGAL_VERSION);
	}

	/**
	 * Return USD - RUR exchange rate stored in the shared preferences.
	 * @return Exchange rate USD - RUR.
	 */
	public float getUSDRate() {
		// Falls back to 30 when no rate has been stored.
		return mPreferences.getFloat(PREFERENCE_KEY_USD_RATE, DEFAULT_USD_RUR_RATIO);
	}

	/**
	 * Stores a new costs timestamp in shared preferences.
	 * <p>Immediately calls {@link SharedPreferences.Editor#commit()}.</p>
	 * @param timestamp new costs timestamp.
	 */
	public void setCostsTimestamp(long timestamp) {
		SharedPreferences.Editor editor= mPreferences.edit();
		editor.putLong(PREFERENCE_KEY_COSTS_TIMESTAMP, timestamp);
		editor.commit();
		Log.i(TAG, "new costs timestamp has been stored: " + timestamp);
	}

	/**
	 * Stores a new USD rate amount in shared preferences.
	 * <p>Immediately calls {@link SharedPreferences.Editor#commit()}.</p>
	 * @param rate new USD rate amount (may be in any currency).
	 */
	public void setUSDRate(float rate) {
		SharedPreferences.Editor editor= mPreferences.edit();
		editor.putFloat(PREFERENCE_KEY_USD_RATE, rate);
		editor.commit();
		Log.i(TAG, "new usd rate has been stored: " + rate);
	}

	/**
	 * Stores a new flags version in shared preferences.
	 * If the version differs from the stored one, this method calls {@link #setFlagsVersionChanged(boolean)}
	 * to register the version change.
	 * <p>Immediately calls {@link SharedPreferences.Editor#commit()}.</p>
	 * @param version new flags version.
	 */
	public void setFlagsVersion(float version) {
		// The old version is read before the write so a change can be detected afterwards.
		float oldVersion= getFlagsVersion();
		SharedPreferences.Editor editor= mPreferences.edit();
		editor.putFloat(PREFERENCE_KEY_FLAGS_VERSION, version);
		editor.commit();
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. The changed
		// flag is only ever set to true, never cleared here.
		if (Float.compare(oldVersion, version) != 0) {
			setFlagsVersionChanged(true);
		}
		Log.i(TAG, "new flags version has been stored: " + version);
	}

	/**
	 * Returns a reference to the list of flag items.
	 * @return {@link java.util.List} reference to flag items.
	 */
	public List<FlagItem> getFlagItemsReference() {
		synchronized (mutex) {
			return flagItems;
		}
	}

	/* Loads flag and cost items from the file system and notifies listeners {@see notifyDataLoaded}. */
	private Runnable loader= new Runnable() {

		public void run() {
			synchronized (mutex) {
				// Runs under the static mutex, which one lock shares across every FlagsContainer
				// instance. Missing or unreadable files yield empty lists, never null.
				flagItems= loadItems(FLAGS_FILENAME);
				costItems= loadItems(COSTS_FILENAME);
				/* a not very good idea to do so but possible */
				if (flagItems.isEmpty()) setFlagsVersion(FLAGS_ILLEGAL_VERSION);
				if (costItems.isEmpty()) setCostsTimestamp(COSTS_ILLEGAL_TIMESTAMP);
				/* notify everyone! */
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataLoaded();
					}
				});
				setLoading(false);
			}
		}

	};

	private void notifyDataLoaded() {
		// create map copy to avoid concurrent modification possibility
		Map<String, OnDataLoadedListener> copy= new HashMap<String, OnDataLoadedListener>(mDataLoadedListeners);
		Collection<OnDataLoadedListener> listeners= copy.values();
		for (OnDataLoadedListener listener: listeners) {
			listener.onDataLoaded(this);
		}
	}

	/**
	 * Copies the list of flags from the local container and sets cost data
	 * to each item which has a matching cost item.
	 * @return List of selected flags, or an empty list if the container has no data.
	 */
	public ArrayList<FlagItem> selectFlags() throws IllegalStateException {
		if (!hasData()) {
			Log.i(TAG, "container has no data ready");
			return new ArrayList<FlagItem>();
		}
		// The lists are copied but their FlagItem objects are shared, so setCost updates the items
		// held by the container.
		ArrayList<FlagItem> selected= new ArrayList<FlagItem>(getFlagItemsReference());
		final List<CostItem> costItems= new ArrayList<CostItem>(getCostItemsReference());
		for (FlagItem flag: selected) {
			// A flag without a matching cost keeps whatever prices it already had.
			if (!setCost(flag, costItems)) {
					Log.w(TAG, String.format("can't set cost to the FlagItem \"%s\" (no cost were found)", flag.getFlagCode()));
			}
		}
		return selected;
	}

	/**
	 * Sets all currently storing flag items to the new {@link Collection} instance.
	 * <p>This method makes a copy of the collection to avoid data links.</p>
	 * @param flags new list of flag items to store.
	 */
	public void setFlagItems(Collection<FlagItem> flags) {
		synchronized (mutex) {
			/* to avoid flags list ref changing outside */
			flagItems= new ArrayList<FlagItem>(flags);
		}
	}

	/**
	 * Sets all currently storing cost items to the new {@link Collection} instance.
	 * <p>This method makes a copy of the collection to avoid data links.</p>
	 * @param costs new list of cost items to store.
	 */
	public void setCostItems(Collection<CostItem> costs) {
		synchronized (mutex) {
			/* to avoid costs list ref changing outside */
			costItems= new ArrayList<CostItem>(costs);
		}
	}

	/**
	 * Looks for the specified flag in local container copy.
	 * @param flagCode The code of the flag we want to get.
	 * @return {@link FlagItem} instance if found, or null otherwise.
	 */
	public FlagItem findFlag(String flagCode) {
		// The first flag with an equal code is returned; null if none matches.
		ArrayList<FlagItem> flags= new ArrayList<FlagItem>(flagItems);
		for (FlagItem flag: flags) {
			if (flag.getFlagCode().equals(flagCode)) {
				return flag;
			}
		}
		return null;
	}

	/**
	 * Returns reference to current cost items list.
	 * @return {@link java.util.Collection} cost items.
	 */
	public List<CostItem> getCostItemsReference() {
		synchronized (mutex) {
			return costItems;
		}
	}

	/**
	 * A static method for the outside container use.
	 * @param flag A flag item to set cost for.
	 * @param costs A cost items list.
	 * @return {@code true} if cost data has been successfully fetched, or {@code false} if there was no cost.
	 */
	public static boolean setCost(FlagItem flag, Collection<CostItem> costs) {
		for (CostItem costItem: costs) {
			// The first cost whose code equals the flag code wins; later duplicates are ignored.
			if (costItem.getCode().equals(flag.getFlagCode())) {
				flag.setLandingPrice(costItem.getFixedCost());
				flag.setMobilePrice(costItem.getMobileCost());
				return true;
			}
		}
		return false;
	}

	/**
	 * A commit method that actually calls the synchronization process after all parameters are set.
	 * <p>It is needed to prevent process overlapping (like attempt to set a new flag items collection
	 * to store while the previous is being stored to the file system under the current process).</p>
	 */
	public synchronized void sync() {
		if (isSynchronizing()) {
			return;
		}
		setSynchronizing(true);
		// Runs on the calling thread and returns only after both files have been written or have
		// failed.
		synchronizer.run();
	}

	/* Saves flag and cost items to the file system. */
	private Runnable synchronizer= new Runnable() {

		public void run() {
			// A failure on one file is only logged and does not stop the other from being written.
			if (!saveItems(flagItems, FLAGS_FILENAME)) {
				Log.w(TAG, "Can't save flag items");
			}
			if (!saveItems(costItems, COSTS_FILENAME)) {
				Log.w(TAG, "Can't save cost items");
			}
			Log.i(TAG, "Flag items has been synchronized with the file system");
			setSynchronizing(false);
		}

	};

	/**
	 * Returns current synchronization state.
	 * @return {@code true} if synchronization is in progress now, or {@code false} otherwise.
	 */
	public boolean isSynchronizing() {
		return synchronizing;
	}

	protected void setSynchronizing(boolean isSynchronizing) {
		this.synchronizing= isSynchronizing;
	}

	/**
	 * Returns current loading state.
	 * @return {@code true} if loading is in progress now, or {@code false} otherwise.
	 */
	public boolean isLoading() {
		return loading;
	}

	protected void setLoading(boolean loading) {
		this.loading= loading;
	}

	/**
	 * Generates the file path for the specified values list using application files directory.
	 * @param filename name of the file.
	 * @return {@link String} containing file path.
	 */
	private String getFilePath(String filename) {
		// For FLAGS_FILENAME this yields "<filesDir>/flags.dat".
		return String.format("%s/%s", context.getFilesDir(), filename);
	}

	/**
	 * @param <T> the type of the list to store.
	 * @param items list of items to store.
	 * @param filename name of the file to store items in.
	 * @return true if items has been successfully saved to the filesystem, or false otherwise.
	 */
	private <T> boolean saveItems(List<T> items, String filename) {
		String filepath= getFilePath(filename);
		ObjectOutputStream out= null;
		try {
			// Overwrites any previous file; every element must be Serializable or writeObject
			// throws an IOException and false is returned.
			out= new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filepath)));
			out.writeObject(items);
			out.flush();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Loads items list from file to a new {@link Collection} instance.
	 * <p>May return an empty collection if input file was corrupted or was not yet created.</p>
	 * @param <T> The type of collection.
	 * @param filename the name of file that contains exact data of the item collection.
	 * @return new {@link java.util.ArrayList} instance with a list of fetched items,
	 * or empty list (never {@code null}) if an error was occured during the loading process. 
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> loadItems(String filename) {
		String filepath= getFilePath(filename);
		File file= new File(filepath);
		List<T> items= new ArrayList<T>();
		if (!file.exists()) {
			return items;
		}
		ObjectInputStream in= null;
		try {
			in= new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			Object object= in.readObject();
			if (object != null) {
				// Elements are not checked against T; a mismatch surfaces only where they are
				// used. Anything that is not a Collection ends in the ClassCastException branch
				// with an empty list.
				items.addAll(Collection.class.cast(object));
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.i(TAG, String.format("Input file name %s was not found", filename));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

}
