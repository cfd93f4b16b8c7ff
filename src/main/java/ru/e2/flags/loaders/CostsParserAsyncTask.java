/*
 * Parses one downloaded XML byte array three times, each time with a different handler over a new
 * ByteArrayInputStream, because each parse consumes its stream. The timestamp pass is required,
 * and the task stops without it. The USD rate pass is optional. The cost-items pass writes the
 * items and the first timestamp into the shared FlagsContainer and calls sync.
 */
package ru.e2.flags.loaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.model.CostsTimestamp;
import ru.e2.flags.model.USDRate;
import ru.e2.flags.xml.CostItemsHandler;
import ru.e2.flags.xml.CostItemsTimestampHandler;
import ru.e2.flags.xml.USDRateHandler;
import ru.e2.flags.xml.XmlDataParser;

/**
 * Parses downloaded xml with cost items
 */
public class CostsParserAsyncTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = CostsParserAsyncTask.class.getSimpleName();

    private byte[] data;
    private FlagsContainer flagsContainer;


    public CostsParserAsyncTask(byte data[], FlagsContainer flagsContainer) {
        this.data = data;
        this.flagsContainer = flagsContainer;
    }


    @Override
    protected Void doInBackground(Void... params) {
        InputStream inputStream;
        List<CostsTimestamp> costsTimestampList;
        long ts;

        inputStream = new ByteArrayInputStream(data);
        CostItemsTimestampHandler costItemsTimestampHandler = new CostItemsTimestampHandler();

        try {
            // Parse errors are only logged; the hasItems check below decides whether to continue.
            XmlDataParser.parseXml(inputStream, costItemsTimestampHandler);
        } catch (XmlDataParser.ParseException e) {
            e.printStackTrace();
        }
        if (costItemsTimestampHandler.hasItems()) {
            costsTimestampList = costItemsTimestampHandler.getItems();

        } else {
            Log.w(TAG, "Costs timestamp value could not be parsed, abort further parsing");
            return null;
        }

        // usd rate
        USDRateHandler usdRateHandler = new USDRateHandler();
        inputStream = new ByteArrayInputStream(data);
        try {
            XmlDataParser.parseXml(inputStream, usdRateHandler);
        } catch (XmlDataParser.ParseException e) {
            e.printStackTrace();
        }
        if (usdRateHandler.hasItems()) {
            // Only the first parsed rate is applied; without one, the container's rate is left
            // untouched.
            USDRate usdRate = usdRateHandler.getItems().get(0);
            flagsContainer.setUSDRate(usdRate.getRate());
        }


        // Only the first timestamp is kept, even if several were parsed.
        ts = costsTimestampList.get(0).getTimestamp();

        inputStream = new ByteArrayInputStream(data);

        // sync with DB
        CostItemsHandler costItemsHandler = new CostItemsHandler();
        try {
            XmlDataParser.parseXml(inputStream, costItemsHandler);
        } catch (XmlDataParser.ParseException e) {
            e.printStackTrace();
            // Unlike the earlier passes, a failure here stops the task, so no partially parsed
            // item list reaches the container.
            return null;
        }
        if (costItemsHandler.hasItems()) {
            flagsContainer.setCostItems(costItemsHandler.getItems());
            // The timestamp is only stored alongside a non-empty item list, so an empty result
            // leaves both the old items and the old timestamp in place.
            flagsContainer.setCostsTimestamp(ts);
            flagsContainer.sync();
        } else {
            Log.w(TAG, "No any cost item has been extracted from the xml");
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Dropping the references after completion lets the container and byte array be collected
        // even if the task object is still held.
        flagsContainer = null;
        data = null;
    }


}
