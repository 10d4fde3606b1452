/*
 * Click handler for the long-click popup's video share button, holding the fragment, popup,
 * activity, position and view given at construction. It closes the popup and decides from the
 * no-ads preference, CameraCapability overrides, completion counts, an existing mp4 and ad state
 * whether to offer a rewarded ad first. Otherwise SVG mode shows a spinner and posts the
 * fragment's svgVideoRunnable, while normal mode loads the figure bitmap and a grayscale copy into
 * the fragment and opens a video dialog. ShareVideoAdCallback reads the stored fields to reopen
 * the popup afterwards.
 */
package app.figure.cache;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galratix.galratixLib.ColorNo33.MainActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;

import app.ads.RewardedAdManager;
import assetpack.AssetPackPaths;
import device.CameraCapability;
import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import storage.AppStorage;
import popup.PopupDialog;
import app.video.PenVideoMaker;

import java.io.File;

class ShareVideoClickListener implements View.OnClickListener {

	final GalleryFragment fragment;
	final PopupDialog popup;
	final AppCompatActivity activity;
	final int position;
	final View view;

	ShareVideoClickListener(GalleryFragment fragment, PopupDialog popup, AppCompatActivity activity, int position, View view) {
		this.fragment = fragment;
		this.popup = popup;
		this.activity = activity;
		this.position = position;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		if (popup.getPopup().isShowing()) {
			popup.getPopup().dismiss();
		}

		// The stored preference is the starting value; the two CameraCapability checks below
		// override it in order, so isUnlocked wins when both hold.
		Boolean isNoAds = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNoAds", false);

		if (CameraCapability.isAdsForced()) {
			isNoAds = false;
		}

		if (CameraCapability.isUnlocked()) {
			isNoAds = true;
		}

		// An mp4 already in the share folder for this figure skips the ad.
		File shareFile = new File(AppStorage.getRootPath()
				+ "share/" + fragment.items.get(position).name + ".mp4");

		RewardedAdManager rewardedAd = null;
		if (fragment.getActivity() != null) {
			rewardedAd = ((MainActivity) fragment.getActivity()).getRewardedAd();
		}


		// The ad is offered only with ads on, at least 2 completed figures of the current mode (1
		// is not enough), no existing mp4, and an ad manager that has not failed to load.
		final boolean shouldPlayAld = !isNoAds
				&& (fragment.svgMode || (CompletionStore.loadCompleted().size() >= 2))
				&& (!fragment.svgMode || (CompletionStore.loadCompletedSvg().size() >= 2))
				&& !shareFile.exists()
				&& (rewardedAd != null)
				&& !rewardedAd.hasFailedToLoad();

		if ( shouldPlayAld ) {
			fragment.showVideoAdPopup(view, position, activity);

		} else {
			// The SVG path shows a spinner and hands off to the fragment's svgVideoRunnable. Any
			// earlier post is removed first, so only one runs.
			if (fragment.svgMode) {
				// The fragment's runnable reads these two fields when it runs, so they are set
				// before it is posted.
				fragment.pendingView = view;
				fragment.pendingPosition = position;
				if (fragment.getActivity() == null) return;
				if (!fragment.getActivity().isFinishing()
						&& ((MainActivity) fragment.getActivity()).progressDialog != null
						&& ((MainActivity) fragment.getActivity()).progressDialog.isShowing()) {
					((MainActivity) fragment.getActivity()).progressDialog.dismiss();
				}
				((MainActivity) fragment.getActivity()).progressDialog = new ProgressDialog(fragment.getActivity());
				((MainActivity) fragment.getActivity()).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				((MainActivity) fragment.getActivity()).progressDialog.setCancelable(false);
				((MainActivity) fragment.getActivity()).progressDialog.setMessage("....");
				((MainActivity) fragment.getActivity()).progressDialog.show();
				((MainActivity) fragment.getActivity()).uiHandler.removeCallbacks(fragment.svgVideoRunnable);
				((MainActivity) fragment.getActivity()).uiHandler.postDelayed(fragment.svgVideoRunnable, 300);
			} else {
				// Any bitmaps from an earlier video are recycled before new ones are loaded into
				// the same fragment fields.
				PenVideoMaker penVideoMaker = new ShareVideoAdCallback(ShareVideoClickListener.this);
				if (fragment.thumbnailBitmap != null) {
					fragment.thumbnailBitmap.recycle();
					fragment.thumbnailBitmap = null;
				}
				if (fragment.fullBitmap != null) {
					fragment.fullBitmap.recycle();
					fragment.fullBitmap = null;
				}
				// fullBitmap is null at this point because of the recycle just above.
				if (fragment.fullBitmap == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inTargetDensityの影響を受けずにresマネージャにおかれたリソース（View以外）を取得する
					options.inScaled = false;
					final FigureManager.FigureItem item
							= fragment.items.get(position);

					// Type -5 figures come from the pixel asset pack; other types are decoded as a
					// resource id, unscaled by density.
					if (item.type == -5) {
						String packPath = AssetPackPaths.resolveAbsolutePath("pixel/z_fig_" + item.name + ".png"
								, "OnDemandPack_pixel", activity);
						fragment.fullBitmap = AssetPackPaths.decodeBitmapFile(packPath);
					} else {
							fragment.fullBitmap
									= BitmapFactory.decodeResource(fragment
									.getResources(), item.type, options);
						}
				}
				// When decoding gave nothing, Zoom_view's loader is tried next, then for type -4 a
				// stored PNG and finally an SVG render at 240.
				if (fragment.fullBitmap == null) {
					fragment.fullBitmap = Zoom_view.loadFigureBitmap(
							fragment.items
									.get(position).type,
							fragment.items.get(position).path,
							fragment.items.get(position).name);
				}

				final FigureManager.FigureItem item
						= fragment.items.get(position);

				if (fragment.fullBitmap == null && item.type == -4) {
					fragment.fullBitmap = FeatureFlags.loadPng(item.name + ".png", fragment.getActivity());
					if (fragment.fullBitmap == null) {
						fragment.fullBitmap = FeatureFlags.renderSvg(item.name + ".svg",
									fragment.getActivity(), false, 240, fragment.svgMode, true);
					}
				}
				if (fragment.thumbnailBitmap == null) {
					// The grayscale copy of fullBitmap serves as the dialog's thumbnail.
					fragment.thumbnailBitmap = Zoom_view.toGrayscale(fragment.fullBitmap);
				}
				// The dialog is stored in the fragment's popupWindow so the fragment's onPause can
				// dismiss it.
				fragment.popupWindow = penVideoMaker.createVideoDialog(
						(AppCompatActivity) fragment.getActivity(),
						fragment.thumbnailBitmap,
						null,
						fragment.fullBitmap,
						item.name);
			}
		}
	}
}
