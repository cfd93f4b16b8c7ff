package ru.e2.flags.loaders;

import android.util.Log;

import ru.e2.flags.db.FlagImageKeeper;
import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.model.FlagItem;

/**
 * Generates predefined instance of FlagImageLoader
 */
public class FlagImageLoaderCreator {

    public static final String TAG = FlagImageLoaderCreator.class.getSimpleName();

    private FlagsContainer flagsContainer;
    private FlagImageLoader.OnLoadCompletedListener listener;
    private FlagImageKeeper imageKeeper;

    /**
     * @param listener will be attached to the loader instance
     */
    public FlagImageLoaderCreator(FlagImageLoader.OnLoadCompletedListener listener, FlagsContainer flagsContainer, FlagImageKeeper imageKeeper) {
        this.flagsContainer = flagsContainer;
        this.listener = listener;
        this.imageKeeper = imageKeeper;
    }

    /**
     * create loader for given id
     *
     * @param id         identifier to which flag image attached
     * @param receiverId notifies observer about loader's state
     * @return freshly made loader instance
     */
    public FlagImageLoader createLoader(String id, int receiverId) {
        FlagItem flag = flagsContainer.findFlag(id);
        if (null == flag) {
            Log.w(TAG, "No flag item found for flagCode " + id);
            // Callers must handle null for an id that has no flag item.
            return null;

        }
        // The target path is computed even when the file already exists; it is the same path the
        // keeper checks.
        FlagImageLoader loader = new FlagImageLoader(id, flag.getImageUrl(), imageKeeper.formatFlagImagePath(id), receiverId, listener);

        // if file is already downloaded?
        if (imageKeeper.getFlagImageFile(id) != null) {
            // An existing file makes the loader skip the download and report success at once.
            loader.setHasImage(true);
        }

        return loader;
    }


}
