/*
 * Shows the country flag price list and keeps it in step with FlagsLoaderService through a
 * ResultReceiver, subscribed in onStart and removed in onStop under one shared receiver id. Each
 * reply's result code picks a branch. Flag image paths go to the adapter, and new list data
 * replaces the contents of itemList, which the adapter shares and sorts. State codes drive the
 * progress spinner and the toasts. The currency toggle switches the adapter's divisor between the
 * received USD ratio and 1, and its on state survives recreation through the saved instance
 * Bundle.
 */
package ru.e2.flags;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.model.FlagItem;
import ru.e2.flags.view.TextViewToggleButton;
import ru.e2.newnarodtelefon.R;

public class CountryFlagsActivity extends Activity
	implements
		FlagListAdapter.OnFlagImagePathRequestListener {

	/**
	 * Bundle key under which the currency toggle's on state is saved.
	 */
	private static final String currencyButtonState = "currency_button_enabled";
	private boolean loaderHasData;
	private TextViewToggleButton currencyButton;
	private View cellsCaptionPane;
	/**
	 * Last processing state reported by the service; it stays zero until a status reply arrives
	 * and is read when an expiry notice comes in.
	 */
	private int serviceState;
	/**
	 * Divisor used while the toggle is on; it starts at the container default and is replaced by
	 * RESULT_CODE_USD_RATIO replies.
	 */
	private float usdRurRatio = FlagsContainer.DEFAULT_USD_RUR_RATIO;
	public static final float DEFAULT_RATIO = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		itemList = new ArrayList<FlagItem>();
		setContentView(R.layout.country_flags_screen);

		cellsCaptionPane = findViewById(R.id.cells_caption_pane);
		flagsListView = (ListView) findViewById(android.R.id.list);
		// The adapter keeps this same list instance, so later clear and addAll calls on itemList
		// change what it shows; a ratio of 1 leaves prices as they are.
		adapter = new FlagListAdapter(this, itemList, DEFAULT_RATIO);
		flagsListView.setAdapter(adapter);
		currencyButton = (TextViewToggleButton) findViewById(R.id.currency_toggle_button);
		currencyButton.setOnToggleListener(new TextViewToggleButton.OnToggleListener() {

			@Override
			public void onToggled(TextViewToggleButton button) {
				updateAdapterRatio();
			}
		});
		setProgressBarIndeterminate(true);
		
		//пока нет данных, скрываем заголовок
		cellsCaptionPane.setVisibility(View.INVISIBLE);
	}

	private void updateAdapterRatio() {
		// Example: with the toggle on and usdRurRatio 60, a price of 30 shows as 0,50; with it off
		// the divisor is 1 and it shows 30,00.
		adapter.setRatio(currencyButton.isOn() ? usdRurRatio : DEFAULT_RATIO);
	}

	private FlagListAdapter adapter;
	private List<FlagItem> itemList;
	/**
	 * A Handler built without a looper binds to the thread constructing the activity, so replies
	 * run on the UI thread, which setRatio and the views require.
	 */
	private ResultReceiver serviceListener = new ResultReceiver(new Handler()) {

		@Override
		protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {

			// single flag image path
			if (resultCode == FlagsLoaderService.RESULT_CODE_FLAG_IMAGE_PATH) {
				String imagePath = resultData.getString(FlagsLoaderService.EXTRA_FLAG_IMAGE_PATH);
				String flagCode = resultData.getString(FlagsLoaderService.EXTRA_FLAG_CODE);
				adapter.onImagePathReceived(flagCode, imagePath);
			}

			// whether the loader already has data
			else if (resultCode == FlagsLoaderService.RESULT_CODE_DATA_READY) {
				loaderHasData = resultData.getBoolean(FlagsLoaderService.EXTRA_HAS_DATA_KEY);
			}

			// loader state change
			else if (resultCode == FlagsLoaderService.RESULT_CODE_LOADER_STATUS) {
				int state = resultData.getInt(FlagsLoaderService.EXTRA_DATA_PROCESSING_STATE_KEY);
				handleServiceState(state);
			}

			// USD exchange ratio
			else if (resultCode == FlagsLoaderService.RESULT_CODE_USD_RATIO) {
				
				usdRurRatio = resultData.getFloat(FlagsLoaderService.EXTRA_USD_RATIO);
				updateAdapterRatio();
			}

			// flags list
			else if (resultCode == FlagsLoaderService.RESULT_CODE_DATA_ARRAY) {
				cellsCaptionPane.setVisibility(View.VISIBLE);
				List<FlagItem> items = resultData
						.getParcelableArrayList(FlagsLoaderService.EXTRA_FLAGS_DATA);
				// Contents are replaced in place rather than swapping the reference, because the
				// adapter holds this list; notifyDataSetChanged then re-sorts it by caption.
				itemList.clear();
				itemList.addAll(items);
				adapter.notifyDataSetChanged();

			}

			// stored values are outdated
			else if (resultCode == FlagsLoaderService.RESULT_CODE_COST_EXPIRED) {
				// An expiry notice is ignored while a load runs or after an error; otherwise it
				// only warns when there is no active network.
				if (serviceState == FlagsLoaderService.DATA_PROCESSING_STATE_ERROR
						|| serviceState == FlagsLoaderService.DATA_PROCESSING_STATE_IN_PROGRESS) {
					return;
				}

				if (!isNetworkConnected()) {
					Toast.makeText(CountryFlagsActivity.this,
							getString(R.string.flag_values_expired), Toast.LENGTH_LONG).show();
				}
			}

			// flag images changed
			else if (resultCode == FlagsLoaderService.RESULT_CODE_DATA_REFRESHED) {
				adapter.notifyFlagImagesUpdated();
			}
		}
	};

	private ListView flagsListView;

	@Override
	public void onFlagImagePathRequest(FlagItem item) {
		// Asks the service for one flag's image path; RESULT_CODE_FLAG_IMAGE_PATH replies to
		// serviceListener are handed on to the adapter.
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction(FlagsLoaderService.INTENT_ACTION_RETRIEVE_FLAG_PATH);
		intent.putExtra(FlagsLoaderService.EXTRA_RESULT_RECEIVER_ID, FlagsLoaderServiceListenerId);
		intent.putExtra(FlagsLoaderService.EXTRA_FLAG_CODE, item.getFlagCode());
		startService(intent);
	}

	private void handleServiceState(int state) {
		// Stored first so the expiry branch sees the latest state.
		serviceState = state;
		
		// The no-connection toast appears only with an empty list and when the loader reported no
		// stored data; with items on screen, no branch matches and nothing changes.
		if (itemList.isEmpty() && state == FlagsLoaderService.DATA_PROCESSING_STATE_NO_CONNECTION) {
			if (!loaderHasData) {
				Toast.makeText(this, getString(R.string.need_network_connection), Toast.LENGTH_LONG)
						.show();
			}
		} else if (state == FlagsLoaderService.DATA_PROCESSING_STATE_IN_PROGRESS) {
			setProgressBarIndeterminateVisibility(true);
		} else if (state == FlagsLoaderService.DATA_PROCESSING_STATE_COMPLETED) {
			setProgressBarIndeterminateVisibility(false);
		} else if(state == FlagsLoaderService.DATA_PROCESSING_STATE_ERROR){
			Toast.makeText(this, getString(R.string.flags_loading_error), Toast.LENGTH_LONG)
			.show();
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * A class hash code is fixed for the process, so every instance of this activity subscribes,
	 * requests and unsubscribes under the same id.
	 */
	private static final int FlagsLoaderServiceListenerId = CountryFlagsActivity.class.hashCode();

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction(FlagsLoaderService.INTENT_ACTION_SUBSCRIBE_RECEIVER);
		intent.putExtra(FlagsLoaderService.EXTRA_RESULT_RECEIVER, serviceListener);
		intent.putExtra(FlagsLoaderService.EXTRA_RESULT_RECEIVER_ID, FlagsLoaderServiceListenerId);
		startService(intent);

		// The listener is attached only while the activity is started, so rows bound while stopped
		// send no image path requests.
		adapter.setOnFlagImageRequestListener(CountryFlagsActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction(FlagsLoaderService.INTENT_ACTION_REMOVE_RECEIVER);
		intent.putExtra(FlagsLoaderService.EXTRA_RESULT_RECEIVER_ID, FlagsLoaderServiceListenerId);
		startService(intent);
		// Cleared so the adapter stops starting the service once the receiver has been removed.
		adapter.setOnFlagImageRequestListener(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(currencyButtonState, currencyButton.isOn());

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart; the toggle restores to off when the key is absent.
		currencyButton.setOn(savedInstanceState.getBoolean(currencyButtonState));
	}

	private boolean isNetworkConnected() {
		ConnectivityManager servicesManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = servicesManager.getActiveNetworkInfo();
		// True whenever an active network exists, without checking whether it is actually
		// connected.
		return network != null;
	}
}
