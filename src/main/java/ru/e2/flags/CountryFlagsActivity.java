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

import ru.e2.flags.model.FlagItem;
import ru.e2.flags.view.TextViewToggleButton;
import ru.e2.newnarodtelefon.R;

public class CountryFlagsActivity extends Activity
	implements
		FlagListAdapter.OnFlagImagePathRequestListener {

	private static final String currencyButtonState = "currency_button_enabled";
	private boolean loaderHasData;
	private TextViewToggleButton currencyButton;
	private View cellsCaptionPane;
	private int serviceState;
	private float usdRurRatio = 30f;
	public static final float DEFAULT_RATIO = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		itemList = new ArrayList<FlagItem>();
		setContentView(R.layout.country_flags_screen);

		cellsCaptionPane = findViewById(R.id.cells_caption_pane);
		flagsListView = (ListView) findViewById(android.R.id.list);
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
		adapter.setRatio(currencyButton.isOn() ? usdRurRatio : DEFAULT_RATIO);
	}

	private FlagListAdapter adapter;
	private List<FlagItem> itemList;
	private ResultReceiver serviceListener = new ResultReceiver(new Handler()) {

		@Override
		protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {

			// single flag image path
			if (resultCode == 15) {
				String imagePath = resultData.getString("flag_image_path");
				String flagCode = resultData.getString("flag_code");
				adapter.onImagePathReceived(flagCode, imagePath);
			}

			// whether the loader already has data
			else if (resultCode == 12) {
				loaderHasData = resultData.getBoolean("has_data");
			}

			// loader state change
			else if (resultCode == 11) {
				int state = resultData.getInt("data_processing_state");
				handleServiceState(state);
			}

			// USD exchange ratio
			else if (resultCode == 16) {
				
				usdRurRatio = resultData.getFloat("usd_ratio");
				updateAdapterRatio();
			}

			// flags list
			else if (resultCode == 13) {
				cellsCaptionPane.setVisibility(View.VISIBLE);
				List<FlagItem> items = resultData
						.getParcelableArrayList("flags_data");
				itemList.clear();
				itemList.addAll(items);
				adapter.notifyDataSetChanged();

			}

			// stored values are outdated
			else if (resultCode == 14) {
				if (serviceState == 6
						|| serviceState == 4) {
					return;
				}

				if (!isNetworkConnected()) {
					Toast.makeText(CountryFlagsActivity.this,
							getString(R.string.flag_values_expired), Toast.LENGTH_LONG).show();
				}
			}

			// flag images changed
			else if (resultCode == 10) {
				adapter.notifyFlagImagesUpdated();
			}
		};
	};

	private ListView flagsListView;;

	@Override
	public void onFlagImagePathRequest(FlagItem item) {
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction("retrieve_flag_path");
		intent.putExtra("receiver_id", FlagsLoaderServiceListenerId);
		intent.putExtra("flag_code", item.getFlagCode());
		startService(intent);
	}

	// states: 3 - no data yet, 4 - loading, 5 - loaded, 6 - error
	private void handleServiceState(int state) {
		serviceState = state;
		
		if (itemList.isEmpty() && state == 3) {
			if (!loaderHasData) {
				Toast.makeText(this, getString(R.string.need_network_connection), Toast.LENGTH_LONG)
						.show();
			}
		} else if (state == 4) {
			setProgressBarIndeterminateVisibility(true);
		} else if (state == 5) {
			setProgressBarIndeterminateVisibility(false);
		} else if(state == 6){
			Toast.makeText(this, getString(R.string.flags_loading_error), Toast.LENGTH_LONG)
			.show();
			setProgressBarIndeterminateVisibility(false);
		}
	}

	private static final int FlagsLoaderServiceListenerId = CountryFlagsActivity.class.hashCode();

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction("subscribe_receiver");
		intent.putExtra("receiver", serviceListener);
		intent.putExtra("receiver_id", FlagsLoaderServiceListenerId);
		startService(intent);

		adapter.setOnFlagImageRequestListener(CountryFlagsActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent(this, FlagsLoaderService.class);
		intent.setAction("remove_receiver");
		intent.putExtra("receiver_id", FlagsLoaderServiceListenerId);
		startService(intent);
		adapter.setOnFlagImageRequestListener(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(currencyButtonState, currencyButton.isOn());

	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currencyButton.setOn(savedInstanceState.getBoolean(currencyButtonState));
	};

	private boolean isNetworkConnected() {
		ConnectivityManager servicesManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = servicesManager.getActiveNetworkInfo();
		return network != null;
	}
}
