package com.ironsource.mobilcore;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ironsource.mobilcore.ReportConstants.ReportType;

/**
 * Wrapper for a list view adapter that inserts native-ad items between the original items.
 */
public class NativeAdsAdapter extends BaseAdapter {

	/**
	 * The view types that the adapter adds for native-ad items.
	 */
	protected enum ItemType {
		BASIC_ITEM(0);

		ItemType(int value) {
		}
	}

	Activity activity;
	Handler handler;
	private int listItemLayoutId;
	private BaseAdapter originalAdapter;
	private NativeAdsSupport.NativeAdsAdapterFactory nativeAdsConnector;
	private HashMap<ItemType, Integer> viewTypeIndexes;
	private ArrayList<NativeAd> nativeAds;
	private NativeAdsSupport.AdPlacementConfig positionConfig;
	/**
	 * Number of rows exposed to the list, original items plus ads; 0 until rebuildAds maps at
	 * least one original item.
	 */
	private int totalCount;
	private ArrayList<Integer> adPositions;
	private ArrayList<Integer> fixedPositions;
	/**
	 * Maps a list row to its original-adapter position; only rows of original items have entries.
	 */
	private SparseIntArray positionMap;
	private LayoutInflater layoutInflater;
	private HashMap<Integer, View> pendingViews;
	private ArrayList<Integer> shownAdHashes;
	private JSONObject config;
	private int firstAdPosition;
	private int adFrequency;

	/**
	 * Create a wrapper for any {@link BaseAdapter} and will inject it's returned data with
	 * native-ad view instances
	 *
	 * @param activity                the parent activity, can not be null
	 * @param originalAdapter         the original adapter, can not be null
	 * @param listItemLayoutId        list item layout resource id for the ad view it self
	 * @param nativeAdsConnector      the connector providing the native-ads data and handling ad events
	 */
	NativeAdsAdapter(Activity activity,
	                 BaseAdapter originalAdapter,
	                 int listItemLayoutId,
	                 NativeAdsSupport.NativeAdsAdapterFactory nativeAdsConnector) {
		this.activity = activity;
		this.originalAdapter = originalAdapter;
		this.listItemLayoutId = listItemLayoutId;
		this.nativeAdsConnector = nativeAdsConnector;
		this.layoutInflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		this.handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message code is the hash of the ad's JSON data, so one pending view and one
				// delayed message exist per ad.
				int hashCode = msg.what;
				try {
					synchronized (pendingViews) {
						if (pendingViews.containsKey(hashCode)) {
							View view = pendingViews.get(hashCode);
							if (view != null &&
									view.getViewTreeObserver().isAlive() &&
									view.getParent() != null) {
								NativeAdViews holder = getHolder(view);
								// The recycled view may now show a different ad; only count the
								// impression if it still holds the ad that was scheduled.
								if (holder != null && holder.getNativeAd() != null && hashCode == holder.getNativeAd().getData().hashCode()) {
									Rect visibleRect = new Rect();
									// the ad counts as shown once at least half of it is visible
									boolean isVisible = view.getGlobalVisibleRect(visibleRect) &&
											visibleRect.height() * visibleRect.width() >= view.getHeight() * view.getWidth() / 2L;
									if (isVisible) {
										// Impressions are reported once per ad hash until the
										// config changes and shownAdHashes is cleared.
										if (!shownAdHashes.contains(hashCode)) {
											nativeAdsConnector.reportImpression(holder.getNativeAd().getData());
											shownAdHashes.add(hashCode);
											pendingViews.remove(hashCode);
										}
									} else {
										ViewTreeObserver vto = view.getViewTreeObserver();
										// Not visible yet: wait for the next draw, which schedules
										// another check one second later.
										vto.addOnPreDrawListener(new PreDrawRetrigger(NativeAdsAdapter.this, vto, hashCode));
									}
								}
							}
						}
					}
				} catch (Exception e) {
					ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
				}
			}
		};

		this.viewTypeIndexes = new HashMap<>();
		this.shownAdHashes = new ArrayList<>();
		this.pendingViews = new HashMap<>();
		this.nativeAds = new ArrayList<>();
		this.adPositions = new ArrayList<>();
		this.positionMap = new SparseIntArray();
		this.adFrequency = 0;
		this.firstAdPosition = 0;

		// Builds the initial ad layout so getCount is valid before the list first asks.
		rebuildAds();

		originalAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public final void onChanged() {
				// Ad positions depend on the original count, so they must be rebuilt before
				// listeners are told of the change.
				rebuildAds();
				notifyDataSetChanged();
				super.onChanged();
			}
		});
	}

	public BaseAdapter getOriginalAdapter() {
		return originalAdapter;
	}

	/**
	 * Set an integer <b>frequency</b> to indicate the distance, in list positions, between each two
	 * native-ad items.<br>
	 * Setting <b>frequency</b> to a value of <b>4</b> will result in:<br>
	 * Row #0: An Ad<br>
	 * Row #1: The original list content<br>
	 * Row #2: The original list content<br>
	 * Row #3: The original list content<br>
	 * Row #4: An Ad<br>
	 * ....
	 *
	 * @param frequency distance between two native-ad items
	 */
	public void setAdsFrequency(int frequency) {
		setAdsFrequency(0, frequency);
	}

	/**
	 * Set an integer <b>firstPosition</b> to indicate what position is the first to be dedicated to a native-ad item<br>
	 * and an integer <b>frequency</b> to indicate the distance, in list positions, between each two
	 * native-ad items.<br>
	 * <p/>
	 * Setting <b>firstPosition</b> to <b>2</b> and <b>frequency</b> to <b>4</b> will result in:<br>
	 * Row #0: The original list content<br>
	 * Row #1: The original list content<br>
	 * Row #2: An Ad<br>
	 * Row #3: The original list content<br>
	 * Row #4: The original list content<br>
	 * Row #5: The original list content<br>
	 * Row #6: An Ad<br>
	 * ....
	 * <p/>
	 * <b>firstPosition</b> must be non-negative and <b>frequency</b> must be positive
	 *
	 * @param firstPosition position for the first occurrence of a native-ad item
	 * @param frequency     distance between two native-ad items
	 */
	public void setAdsFrequency(int firstPosition, int frequency) {
		if (firstPosition < 0 || frequency <= 0) {
			Logger.log("Invalid frequency configuration", 3);
			return;
		}
		this.firstAdPosition = firstPosition;
		this.adFrequency = frequency;
		// Clearing fixed positions lets the frequency branch in rebuildAds take effect.
		this.fixedPositions = null;
		rebuildAds();
		notifyDataSetChanged();
	}

	/**
	 * Setting preset positions in which a native-ad item would appear.
	 *
	 * @param positions list positions for the native-ad items
	 */
	public void setAdsPositions(int... positions) {
		if (positions != null && positions.length > 0) {
			// Fixed positions override frequency and random placement; duplicates are dropped and
			// the list is sorted because binarySearch on adPositions needs ascending order.
			adFrequency = 0;
			firstAdPosition = 0;
			fixedPositions = new ArrayList<>();
			for (int i = 0; i < positions.length; i++) {
				if (!fixedPositions.contains(positions[i])) {
					fixedPositions.add(positions[i]);
				}
			}
			Collections.sort(fixedPositions, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					return lhs.compareTo(rhs);
				}
			});
		} else {
			// Null or empty input falls back to frequency or random placement.
			fixedPositions = null;
		}
		rebuildAds();
		notifyDataSetChanged();
	}

	public void disableGooglePlayBadge() {
		NativeAdViews.disableGooglePlayBadge();
	}

	private void rebuildAds() {
		// destroy old ads
		nativeAds.clear();
		adPositions.clear();
		positionMap.clear();
		totalCount = 0;

		boolean validNativeAdsLayout = NativeAdViews.isValidLayout(activity, layoutInflater, listItemLayoutId);
		JSONObject config = null;
		if (validNativeAdsLayout && (config = nativeAdsConnector.getAdsConfig()) != null) {
			// Ads use the last view type, after all the original adapter's types (getViewTypeCount
			// adds one per ItemType).
			int basicItemViewType = getViewTypeCount() - 1;
			viewTypeIndexes.put(ItemType.BASIC_ITEM, basicItemViewType);
			try {
				JSONArray adsData = config.getJSONArray("ads");
				positionConfig = nativeAdsConnector.getPlacementConfig();
				if (positionConfig != null && positionConfig.isValid()) {

					// get position and build ad objects
					int originalListCount = originalAdapter.getCount();
					boolean isFirstAd = true;
					// Positions are rows in the combined list. With random placement each gap is
					// min..max interval plus one row, starting from -1; e.g. min 2, max 4 puts the
					// first ad at row 2 to 4.
					for (int i = 0, position = -1; i < adsData.length(); i++) {
						if (fixedPositions != null) {
							if (i >= fixedPositions.size()) break;
							else position = fixedPositions.get(i);
						} else if (adFrequency > 0) {
							if (isFirstAd) position = firstAdPosition;
							else position = position + adFrequency;
						} else {
							position += (int) (Math.floor(Math.random() * (positionConfig.getMaxInterval() - positionConfig.getMinInterval() + 1) + positionConfig.getMinInterval())) + 1;
						}
						isFirstAd = false;
						// Stops once a position would fall past the end of the combined list,
						// which grows by one with each ad added.
						if (position > originalListCount - 1) break;
						JSONObject adData = adsData.getJSONObject(i);
						// An invalid ad is skipped without taking a slot, but its index still uses
						// up a fixed position or a frequency step.
						NativeAd ad = new NativeAd(basicItemViewType, adData, positionConfig);
						if (ad.isValid()) {
							nativeAds.add(ad);
							adPositions.add(position);
							originalListCount++;
							adData.put("index", position);
						}
					}

					// A new config means new ads, so previous impressions no longer apply.
					if (this.config == null || config.hashCode() != this.config.hashCode()) {
						shownAdHashes.clear();
						this.config = config;
					}
				} else {
					ErrorReporter.report(ReportType.REPORT_TYPE_ERROR)
							.setExceptionDetail("Failed due to not having a valid config data").send();
				}
			} catch (JSONException e) {
				ErrorReporter.report(ReportType.REPORT_TYPE_ERROR).setException(e).send();
			}
		}

		// build a position map for the original items
		for (int originalPos = 0, offset = 0, size = originalAdapter.getCount(); originalPos < size; originalPos++) {
			int internalPos = originalPos + offset;
			// Skips every ad row at or before the current row, so each original item lands on the
			// next free row. Example: ads at rows 0 and 2 put original items 0 and 1 at rows 1 and
			// 3.
			for (int i = offset; i < adPositions.size() && internalPos >= adPositions.get(i); i++) {
				internalPos++;
				offset++;
			}
			positionMap.put(internalPos, originalPos);
			// Ads after the last original item are never counted, so they are not shown.
			totalCount = internalPos + 1;
		}
	}

	private boolean isAdPosition(int position) {
		// Relies on adPositions being ascending, which holds because positions are added in
		// increasing order.
		return Collections.binarySearch(adPositions, position) >= 0;
	}

	private NativeAd getAdAt(int position) {
		int index = Collections.binarySearch(adPositions, position);
		if (index >= 0) {
			return nativeAds.get(index);
		}
		return null;
	}

	private int toOriginalPosition(int position) {
		// Returns 0 for a row with no entry, such as an ad row.
		return positionMap.get(position);
	}

	private static NativeAdViews getHolder(View view) {
		if (view == null) {
			return null;
		}
		return ((NativeAdViews) view.getTag());
	}

	public int getCount() {
		return totalCount;
	}

	public Object getItem(int position) {
		NativeAd ad = getAdAt(position);
		if (ad != null) {
			return ad;
		} else {
			return originalAdapter.getItem(toOriginalPosition(position));
		}
	}

	public long getItemId(int position) {
		// Ad rows all share id 0.
		return isAdPosition(position) ? 0 : originalAdapter.getItemId(toOriginalPosition(position));
	}

	public int getItemViewType(int position) {
		NativeAd ad = getAdAt(position);
		if (ad != null) {
			return ad.getViewType();
		} else {
			return originalAdapter.getItemViewType(toOriginalPosition(position));
		}
	}

	public int getViewTypeCount() {
		return ItemType.values().length + originalAdapter.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		if (isAdPosition(position)) {
			nativeAdsConnector.onAdsListShown(config);

			NativeAdViews holder = getHolder(convertView);
			final NativeAd ad = (NativeAd) item;
			// A convert view with no holder tag came from the original adapter and cannot be
			// reused for an ad.
			if (holder == null) {
				if (ad.getViewType() == viewTypeIndexes.get(ItemType.BASIC_ITEM)) {
					holder = new NativeAdViews();
					convertView = layoutInflater.inflate(listItemLayoutId, parent, false);
					if (!NativeAdViews.hasComplianceViews(activity, convertView)) {
						convertView = NativeAdViews.addComplianceLayout(activity, convertView, positionConfig.getComplianceSettings());
					}
				}
				holder.findViews(convertView);
				convertView.setTag(holder);
			}
			holder.bind(convertView, ad, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final JSONObject data = ad.getData();
					nativeAdsConnector.handleClick(activity, data, new ImageOverlay(NativeAdsAdapter.this, v));
					int adHash = data.hashCode();
					if (!shownAdHashes.contains(adHash)) {
						nativeAdsConnector.reportImpression(data);
						shownAdHashes.add(adHash);
					}
				}
			});

			JSONObject adData = ad.getData();
			int adHash = adData.hashCode();
			// Schedules a visibility check one second later; a view scrolled away in that time is
			// not counted.
			if (!shownAdHashes.contains(adHash)) {
				pendingViews.put(adHash, convertView);
				handler.sendEmptyMessageDelayed(adHash, 1000);
			}

			return convertView;
		} else {
			return originalAdapter.getView(toOriginalPosition(position), convertView, parent);
		}
	}

	public AdapterView.OnItemClickListener createOnItemClickListener(final AdapterView.OnItemClickListener originalListener) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Listeners get original positions, and ad rows are not passed on.
				if (originalListener == null || isAdPosition(position)) return;
				originalListener.onItemClick(parent, view, toOriginalPosition(position), id);
			}
		};
	}

	public AdapterView.OnItemLongClickListener createOnItemLongClickListener(final AdapterView.OnItemLongClickListener originalListener) {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press on ad rows.
				if (isAdPosition(position)) return true;
				return originalListener.onItemLongClick(parent, view, toOriginalPosition(position), id);
			}
		};
	}

	public AdapterView.OnItemSelectedListener createOnItemSelectedListener(final AdapterView.OnItemSelectedListener originalListener) {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isAdPosition(position)) return;
				originalListener.onItemSelected(parent, view, toOriginalPosition(position), id);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
				originalListener.onNothingSelected(parent);
			}
		};
	}
}
