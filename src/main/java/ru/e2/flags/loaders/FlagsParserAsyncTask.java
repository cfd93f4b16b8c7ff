/*
 * Parses a downloaded XML byte array in two passes, each over a new ByteArrayInputStream of the
 * same bytes. The first pass reads the version. Only if that version is newer than the one the
 * FlagsContainer holds does the second pass read the flag items, which are stored with the new
 * version and synced. The parsed version stays readable through getFlagsVersion, and onPostExecute
 * clears the data and container references.
 */
package ru.e2.flags.loaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.model.FlagsVersion;
import ru.e2.flags.xml.FlagItemsHandler;
import ru.e2.flags.xml.FlagItemsVersionHandler;
import ru.e2.flags.xml.XmlDataParser;

/**
 * Parses downloaded xml with FlagItems
 */
public class FlagsParserAsyncTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = FlagsParserAsyncTask.class.getSimpleName();

    /**
     * Marks that no version has been parsed; Float.MIN_VALUE is the smallest positive float, about
     * 1.4e-45.
     */
    public final static float FLAGS_VERSION_INVALID_CODE = Float.MIN_VALUE;

    private float flagsVersion = FLAGS_VERSION_INVALID_CODE;
    private byte[] data;
    private FlagsContainer flagsContainer;


    public FlagsParserAsyncTask(byte data[], FlagsContainer container) {
        this.data = data;
        flagsContainer = container;
    }


    @Override
    protected Void doInBackground(Void... unused) {
        InputStream inputStream;

        inputStream = new ByteArrayInputStream(data);

        // get FlagsVersion
        final FlagItemsVersionHandler itemsVersionHandler = new FlagItemsVersionHandler();

        try {
            XmlDataParser.parseXml(inputStream, itemsVersionHandler);
        } catch (XmlDataParser.ParseException e) {
            // Parse errors are only logged; the empty-list check below is what stops the task.
            e.printStackTrace();
        }
        List<FlagsVersion> flagsVersionList = itemsVersionHandler.getItems();

        // check either parsed ok
        if (flagsVersionList.isEmpty()) {
            Log.w(TAG, "FlagsVersion was not parsed correctly, abort further parsing");
            return null;
        } else {
            final FlagsVersion flagsVersion = flagsVersionList.get(0);
            // Set before the comparison below, so getFlagsVersion reports the parsed value even
            // when no refresh follows.
            setFlagsVersion(flagsVersion.getVersion());
            Log.i(TAG, String.format("FlagsVersion successfully parsed: version is %s", flagsVersion.getVersion()));
        }

        // A result of 0 or more means the stored version is equal or newer. For example, stored
        // 1.2 against parsed 1.3 gives a negative result and continues, while stored 1.3 against
        // parsed 1.3 gives 0 and stops.
        if (Float.compare(flagsContainer.getFlagsVersion(), getFlagsVersion()) >= 0) {
            Log.i(TAG, "FlagsVersion is up-to-date, no need to refresh");
            return null;
        }

        // sync with DB
        final FlagItemsHandler flagItemsHandler = new FlagItemsHandler();

        inputStream = new ByteArrayInputStream(data);

        try {
            XmlDataParser.parseXml(inputStream, flagItemsHandler);
            // Closing a ByteArrayInputStream has no effect, so the IOException branch below only
            // logs.
            inputStream.close();
        } catch (XmlDataParser.ParseException e) {
            e.printStackTrace();
            // A failed item parse returns before touching the container, so the stored flags and
            // version stay as they were.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (flagItemsHandler.hasItems()) {
            Log.i(TAG, "FlagItems has been set to the " + flagsContainer.getClass().getSimpleName());
            flagsContainer.setFlagItems(flagItemsHandler.getItems());
            // The version is stored only together with a non-empty item list, so an empty result
            // keeps the old version and a later run will compare against it again.
            flagsContainer.setFlagsVersion(getFlagsVersion());
            flagsContainer.sync();
        } else {
            Log.w(TAG, "No any flag item has been extracted from the xml");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Releases the container and byte array once the task ends, so they can be collected even
        // if the task object is still held.
        flagsContainer = null;
        data = null;
    }

    public float getFlagsVersion() {
        return flagsVersion;
    }

    protected void setFlagsVersion(float flagsVersion) {
        this.flagsVersion = flagsVersion;
    }
}
