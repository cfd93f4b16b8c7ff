/*
 * Lists FlagItems sorted by caption, showing landing and mobile prices divided by a ratio, and
 * loads each flag's image lazily. Each bound row tags its ImageView with the flag code, keeps the
 * view weakly in a pending set and asks the listener for the image path. onImagePathReceived
 * stores the path and fills the matching pending view. Bitmaps are decoded from the file path and
 * held through soft references keyed by path, so memory pressure may drop them and they are
 * decoded again. The data list belongs to the caller and is sorted in place.
 */
package ru.e2.flags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.e2.flags.model.FlagItem;
import ru.e2.newnarodtelefon.R;

public class FlagListAdapter extends BaseAdapter {

	private List<FlagItem> data = Collections.emptyList();
	private Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Held weakly so views the list discards can be collected; dead references are pruned during
	 * lookups.
	 */
	private Set<WeakReference<ImageView>> pendingImageViews = new HashSet<WeakReference<ImageView>>();
	private OnFlagImagePathRequestListener mOnFlagImageRequestListener;
	/**
	 * Maps a flag code to its image file path; filled by onImagePathReceived and read when binding
	 * rows.
	 */
	private Map<String, String> imagePathCache = new HashMap<String, String>();
	private Context context;
	private float ratio;

	public FlagListAdapter(Context context, List<FlagItem> data, float ratio) {
		super();
		this.data = data;
		this.context = context;
		setRatio(ratio);
		// The setRatio call above has already sorted, since ratio starts at 0 and so differs from
		// any non-zero argument.
		sortData();

	}

	public OnFlagImagePathRequestListener getOnFlagImageRequestListener() {
		return mOnFlagImageRequestListener;
	}

	public void setOnFlagImageRequestListener(
			OnFlagImagePathRequestListener onFlagImageRequestListener) {
		this.mOnFlagImageRequestListener = onFlagImageRequestListener;
	}
	
	
	
	
	/**
	 * используется для сброса всех ранее полученных изображений флагов
	 */
	public void notifyFlagImagesUpdated() {
		// Paths for every item are requested again, then cached paths and bitmaps are dropped and
		// rows are redrawn without images; with no listener, only the clearing happens.
		if (mOnFlagImageRequestListener != null) {
			for (FlagItem flagItem : data) {
				mOnFlagImageRequestListener.onFlagImagePathRequest(flagItem);

			}
		}
		
		imagePathCache.clear();
		bitmapCache.clear();
		notifyDataSetChanged();
	}

	//TODO: нужен ли здесь код страны?
	public void onImagePathReceived(String flagCode, String imagePath) {
		imagePathCache.put(flagCode, imagePath);
		// Only the first pending view whose tag equals this code is filled; other rows pick the
		// path up from imagePathCache on their next bind.
		ImageView imageView = findPendingImageView(flagCode);
		
		
		//TODO: возможно здесь надо загонять картинку в кеш изображений и сбрасывать это дело в случае если пришла сбросить картинки
		//сделал уже через BitmapCache в getFlagBitmap
		if (imageView != null) {
			imageView.setImageBitmap(getFlagBitmap(imagePath));
		}
	}

	
	private Bitmap getFlagBitmap(String flagPath){
		Bitmap result = null;
		
		// A cached soft reference may have been cleared; the dead entry is removed and the file is
		// decoded again. A null decode result is stored the same way, so it is retried on the next
		// call.
		if(bitmapCache.containsKey(flagPath)){
			result = bitmapCache.get(flagPath).get();
			if(result != null){
				return result;
			}else {
				bitmapCache.remove(flagPath);
			}
		}

		
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(
					flagPath));

			result = BitmapFactory.decodeStream(inputStream);
			bitmapCache.put(flagPath, new SoftReference<Bitmap>(result));
		} catch (FileNotFoundException e) {
			// A missing file leaves result null, so the row shows no image.
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	private void addPendingImageView(ImageView imageView, FlagItem flagItem) {
		// The tag is overwritten when a recycled row is rebound, so a late path for that row's
		// previous flag no longer matches this view.
		imageView.setTag(flagItem.getFlagCode());
		pendingImageViews.add(new WeakReference<ImageView>(imageView));
		if (mOnFlagImageRequestListener != null) {
			// A request goes out on every bind, even when the path is already cached.
			mOnFlagImageRequestListener.onFlagImagePathRequest(flagItem);
		}
	}

	private ImageView findPendingImageView(String flagCode) {
		// Returns the first live view tagged with flagCode, or null; HashSet iteration order
		// decides which one when several match.
		if (pendingImageViews.isEmpty()) {
			return null;
		}
		// create copy for prevent concurrent modification exception
		Set<WeakReference<ImageView>> weakRefCollection = new HashSet<WeakReference<ImageView>>(
				pendingImageViews);
		for (WeakReference<ImageView> weakReference : weakRefCollection) {
			ImageView imageView = weakReference.get();
			if (imageView == null) {
				pendingImageViews.remove(weakReference);
				continue;
			}
			Object tag = imageView.getTag();

			if (flagCode.equals(tag)) {
				return imageView;
			}
		}
		return null;

	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before notifying means every change, ratio updates included, reorders the shared
		// list by caption, ignoring case.
		sortData();
		super.notifyDataSetChanged();
	}
	
	private void sortData(){
		Collections.sort(data, new Comparator<FlagItem>() {

			@Override
			public int compare(FlagItem lhs, FlagItem rhs) {

				return lhs.getCaption().compareToIgnoreCase(rhs.getCaption());
			}
		});
	}

	@Override
	public int getCount() {

		return data.size();
	}

	@Override
	public FlagItem getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id comes from the item's hashCode, widened from int to long.
		return data.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.flag_item, parent, false);

		} else {
			row = convertView;
		}

		FlagItem flagItem = getItem(position);
		ViewHolder items = (ViewHolder) row.getTag();
		if (items == null) {
			items = new ViewHolder();
			items.flagImage = (ImageView) row.findViewById(android.R.id.icon);
			items.title = (TextView) row.findViewById(android.R.id.title);
			items.landPrice = (TextView) row.findViewById(R.id.landing_cell_caption);
			items.mobilePrice = (TextView) row.findViewById(R.id.mobile_cell_caption);
		}
		items.title.setText(flagItem.getCaption().toUpperCase());
		// Example: a landing price of 12.5 with ratio 1 formats as "12.50" and shows as 12,50; the
		// format uses the default locale, and the replace turns a dot separator into a comma.
		String landPrice = String.format("%.2f", flagItem.getLandingPrice() / getRatio());
		String mobilePrice = String.format("%.2f", flagItem.getMobilePrice() / getRatio());
		items.landPrice.setText(landPrice.replace('.', ','));
		items.mobilePrice.setText(mobilePrice.replace('.', ','));

		// resetting last bitmap
		items.flagImage.setImageDrawable(null);
		items.flagImage.setImageBitmap(null);

		// A cached path is drawn at once, but the row still registers as pending below and
		// requests the path again.
		if (imagePathCache.containsKey(flagItem.getFlagCode())) {
			items.flagImage.setImageBitmap(getFlagBitmap(imagePathCache.get(flagItem.getFlagCode())));
		}

		addPendingImageView(items.flagImage, flagItem);
		return row;

	}

	public float getRatio() {

		return ratio;
	}

	/** required UI thread */
	public void setRatio(float ratio) {
		// The list redraws only when the value changes by Float.compare; the first call compares
		// against the field default of 0.
		float oldValue = this.ratio;
		this.ratio = ratio;
		if (Float.compare(oldValue, ratio) != 0) {
			notifyDataSetChanged();
		}

	}

	/**
	 * Groups the four child views that one row binds.
	 */
	private static class ViewHolder {

		private ImageView flagImage;
		private TextView title;
		private TextView landPrice;
		private TextView mobilePrice;

	}

	/**
	 * In the activity shown, replies to these requests reach onImagePathReceived.
	 */
	public interface OnFlagImagePathRequestListener {

		public void onFlagImagePathRequest(FlagItem flagItem);
	}

}
