/*
 * Shows one category's figures in a two-column RecyclerView grid and keeps the activity's shared
 * toolbar and tab bar sliding in step with the grid's scroll. A long press on a figure opens a
 * popup to play, share, download, reset, delete or make a video of it. onCreateView reads the page
 * index, picks SVG or normal mode and loads the saved scroll offset, and onStart builds the grid,
 * its adapter and its scroll listener. onPause saves the offset, drops the posted video task,
 * frees the cached bitmaps and closes any popup. Scroll state lives in int fields (scrollOffset,
 * lastScrollOffset, savedOffset, toolbarOffset, savedScroll) that the scroll listener,
 * updateScrollOffset, updateToolbar and restoreScroll all read and write, with scrollOffset held
 * at 0 or below. ShareVideoClickListener reads and writes items, svgMode, pendingView,
 * pendingPosition, popupWindow and the two bitmaps directly.
 */
package app.figure.cache;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.MainActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixGridView.ImageView2;

import app.ads.RewardedAdManager;
import assetpack.AssetPackPaths;
import imageio.BitmapFileLoader;
import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import app.figure.FigureShareHelper;
import app.gallery.GalleryAdapter;
import app.hint.HintOverlay;
import storage.AppStorage;
import app.share.ImageShareHelper;
import util.ShareMessenger;
import popup.PopupDialog;
import app.video.PenVideoMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryFragment extends Fragment {
	// スクロールトラッカー
	private ScrollOffsetTracker scrollTracker;
	/**
	 * Assigned only when showVideoAdPopup inflates its layout, so getLoadingText returns null
	 * until that popup has been built once.
	 */
	private TextView loadingText = null;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private View rootView;
	// スクロール位置（上が0。下スクロールするとマイナス値）
	private int scrollOffset;
	// 前回のスクロール位置
	private int lastScrollOffset;
	// ツールバーのオフセット
	private int toolbarOffset;
	// 一つ前の lastScrollOffset の控え
	private int savedOffset;

	/**
	 * True only for the duration of the scrollBy call in restoreScroll, so the onScrolled
	 * callbacks that call triggers leave the toolbar where it is.
	 */
	private boolean ignoreScroll = false;
	/**
	 * Target offset to restore after setup; while it is nonzero onScrolled neither moves the
	 * toolbar nor lets scrollOffset drift from it, and the first user drag clears it.
	 */
	private int savedScroll = 0;
	/**
	 * Pager page of this fragment, taken from the "page" argument; it picks the category and is
	 * compared with the pager's current item to tell whether this grid is the visible one.
	 */
	private int pageIndex;
	/**
	 * Set in the runnable posted by setupGrid, after the first layout; until then
	 * updateScrollOffset does not resync the stored offsets.
	 */
	boolean scrollReady = false;
	/**
	 * Read from FeatureFlags in onCreateView; it selects the preference key, the saved file names
	 * and whether figures are rendered from SVG.
	 */
	boolean svgMode = false;
	/**
	 * Figures of this page's category; every position passed around by the adapter, popups and
	 * listeners indexes this list, and deleteItem removes entries from it.
	 */
	List<FigureManager.FigureItem> items;
	/**
	 * Set in loadPreferences; the value "user" switches the long-click popup to its user layout
	 * and enables the worksheet share button.
	 */
	String category;
	int variant;
	/**
	 * Last popup or video dialog shown, assigned here and by ShareVideoClickListener; onPause
	 * dismisses it if it is still showing.
	 */
	public PopupDialog popupWindow;
	/**
	 * Both bitmaps are filled by ShareVideoClickListener for the video dialog and recycled either
	 * there before a reload or in onPause.
	 */
	public Bitmap fullBitmap = null;
	public Bitmap thumbnailBitmap = null;
	/**
	 * -1 when no popup is up, 1 while the long-click popup is set up, 2 for the rewarded-ad popup;
	 * each popup's onDismissed sets it back to -1.
	 */
	private int popupState = -1;
    /**
     * Set by ShareVideoClickListener right before it posts svgVideoRunnable, which reads them when
     * it runs.
     */
    View pendingView;
    int pendingPosition;

	/**
	 * Posted with a delay on the activity's uiHandler by ShareVideoClickListener and removed in
	 * onPause; it loads the SVG at 480, opens the timed video dialog and then closes the spinner
	 * shown while waiting.
	 */
	Runnable svgVideoRunnable = new Runnable() {
		@Override
		public void run() {
			// オーバーライドして実装
			PenVideoMaker penVideoMaker = new PenVideoMaker() {
				@Override
				public void onPreviewReleased() {
					// When the video preview is released, the long-click popup reopens for the
					// same view and position.
					showLongClickPopup(pendingView, pendingPosition,
							(MainActivity)getActivity());
				}
			};
			MainActivity activity = (MainActivity)getActivity();
			// Any renderer the activity still holds is released before a new SVG is loaded.
			if (activity.figureRenderer != null) {
				activity.figureRenderer.release();
			}
			FeatureFlags svgLoader = new FeatureFlags(getActivity(), 480, 1);
			svgLoader.loadSvg(items.get(pendingPosition).name + ".svg", 480);
			popupWindow = penVideoMaker.createTimedVideoDialog(
					(AppCompatActivity)getActivity(),
					svgLoader.thumbnail, svgLoader.regionMap, svgLoader.coloredBitmap,
					items.get(pendingPosition).name, svgLoader.colorValues, svgLoader.numberList);
			// プログレスダイアログを閉じます
			if (getActivity() != null && !getActivity().isFinishing()
					&& ((MainActivity) getActivity()).progressDialog != null
					&& ((MainActivity) getActivity()).progressDialog.isShowing()) {
				((MainActivity) getActivity()).progressDialog.dismiss();
			}
		}
	};

	// 共有インテントを作成してシェアする
	private void shareImage(String path) {
		// URL
		String appUrl =  "https://play.google.com/store/apps/details?id="+getString(R.string.APPLICATION_ID);
		String subject =  getString(R.string.app_name);
		// データ本体
		String strShareHeader = AppStorage.getShareText(getActivity()) + "\n" + appUrl;
		// The builder collects chooser title, subject and text; the text is the stored share text
		// followed by a link built from the application id.
		final ShareCompat.IntentBuilder wrapper = ShareCompat.IntentBuilder.from(getActivity());
		wrapper.setChooserTitle( getString(R.string.setting_share)+ ":" + getString(R.string.app_name));
        wrapper.setSubject(subject);
        wrapper.setText(strShareHeader);
        // The same header text goes to ShareMessenger before any image is looked at, so this call
        // happens for text-only shares too.
        new ShareMessenger((MainActivity)getActivity()).send(null, strShareHeader);

        // tmp.png in the share folder is what writeTempPng or makeShareThumbnail just wrote; if it
        // is missing the share falls back to text/plain with no stream.
        File imageFile = new File(AppStorage.getRootPath() + "share/" + "tmp.png");
        if (imageFile.exists()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wrapper.setStream( FileProvider.getUriForFile(getActivity(),
                        getString(R.string.APPLICATION_ID) + ".fileprovider",
                        imageFile));
                wrapper.setType("image/png");
                if (path != null && !path.isEmpty()) {
                    // A second image is attached only when the given path ends in "_colBN33" and
                    // that file exists; shareImage(null) from the picture button attaches tmp.png
                    // alone.
                    if (path.endsWith("_colBN33")) {
                        imageFile = new File(path);
                        if (imageFile.exists()) wrapper.addStream( FileProvider.getUriForFile(getActivity(),
                                getString(R.string.APPLICATION_ID) + ".fileprovider",
                                imageFile));
                    }
                }
                Intent intent = wrapper.createChooserIntent();
                // setFlags replaces every other flag with the read grant, so the chosen app can
                // open the content URIs.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                // This branch starts the activity itself and returns, so the wrapper.startChooser() call at
                // the end runs only on older API levels or for text-only shares.
                return;
            } else {
                // Below Android N plain file URIs are still accepted, so no provider or permission
                // grant is needed.
                wrapper.setStream(Uri.fromFile(imageFile));
                wrapper.setType("image/png");
                if (path != null && !path.isEmpty()) {
                    if (path.endsWith("_colBN33")) {
                        imageFile = new File(path);
                        if (imageFile.exists()) wrapper.addStream(Uri.fromFile(imageFile));
                    }
                }
            }
        } else {
            wrapper.setType("text/plain");
        }
        wrapper.startChooser();

	}

	// 上限のみ守る（下限はなし）
	private void clampScroll() {
		// Offsets are 0 at the top and negative further down, so only a positive value is pulled
		// back: 12 becomes 0, while -300 stays -300.
		if (0 < scrollOffset) {
			scrollOffset = 0;
		}
	}

	/**
	 * Runs only while the adapter position reported by findFirstVisibleItemPosition() is 0, which means the first row is on
	 * screen. Then the real top of that row, minus padding, is the exact offset. If the
	 * accumulated offset has drifted below it, all three stored offsets are resynced to it, each
	 * capped at 0.
	 */
	private void updateScrollOffset() {
		if (0 == layoutManager.findFirstVisibleItemPosition()) {
			View firstChildView = recyclerView.getChildAt(0);
			int expectedOffset;
			if (null == firstChildView) {
				expectedOffset = 0;
			} else {
				// Example: padding 40 and first row top at 40 gives 0; scrolled 25 px into that
				// row, the top is 15 and the offset is -25.
				expectedOffset = recyclerView.getChildAt(0).getTop() - recyclerView.getPaddingTop();
			}
			// Resync happens only when the accumulated value is further down than the measured
			// one, e.g. a drifted -310 with a measured -25 becomes -25.
			if (scrollReady && scrollOffset < expectedOffset) {
				scrollOffset = expectedOffset;
				if (0 < scrollOffset) {
					scrollOffset = 0;
				}
				lastScrollOffset = expectedOffset;
				if (0 < lastScrollOffset) {
					lastScrollOffset = 0;
				}
				savedOffset = expectedOffset;
				if (0 < savedOffset) {
					savedOffset = 0;
				}
				// The pending restore target follows the resync so a later onScrolled does not pin
				// scrollOffset back to a stale value.
				savedScroll = scrollOffset;
			}
		}
		// Clamping runs even when the first row is off screen, where no measurement is possible.
		clampScroll();
	}

	/**
	 * When the content has scrolled less than the toolbar is hidden, the visible page shows the
	 * toolbar and tabs fully again, while another page instead scrolls its grid to the toolbar's
	 * hidden amount; e.g. scrollOffset -30 and translation -120 give 0 on the current page, or a
	 * grid scrolled to -120 elsewhere.
	 */
	private void updateToolbar() {
		MainActivity activity = (MainActivity)getActivity();
		boolean selectedPage = true;
		// The toolbar and tabs belong to the activity and are shared by every page's fragment, so
		// only the current page may move them.
		if (activity.getPager().getCurrentItem() != pageIndex) {
			selectedPage = false;
		}
		clampScroll();
		View tabs = getActivity().findViewById(R.id.tabs);
		View rlToolBar = getActivity().findViewById(R.id.rlToolBar);
		if (Math.abs(scrollOffset) < Math.abs(rlToolBar.getTranslationY())) {
			if (selectedPage) {
				toolbarOffset = 0;
				rlToolBar.setTranslationY(toolbarOffset);
				tabs.setTranslationY(toolbarOffset);
			} else {
				scrollOffset = (int)rlToolBar.getTranslationY();
				layoutManager.scrollToPositionWithOffset(0, scrollOffset);
			}
		}
	}
    /**
     * Deletes the item's image file, removes the adapter row only if that file existed, then drops
     * the cached figure copy and the list entry.
     */
    private void deleteItem(final int position) {
        File imageFile = new  File(items.get(position).path);
		if (imageFile.exists()) {
            imageFile.delete();
            Toast.makeText(getActivity(),
					getString(R.string.view_popup_long_click_deleteDone),
					Toast.LENGTH_LONG).show();
            ((GalleryAdapter)recyclerView.getAdapter()).removeItem(position);
        }
        // removeFigure reads the name from items, so it must run before the entry is removed from
        // the list.
        removeFigure(position);
        items.remove(position);
		View tabs = getActivity().findViewById(R.id.tabs);
		View rlToolBar = getActivity().findViewById(R.id.rlToolBar);
		// スクロール不要な枚数になった場合は
		// ツールバーを表示
		if (recyclerView.computeVerticalScrollRange() == recyclerView.computeVerticalScrollExtent()) {
			scrollOffset = 0;
			lastScrollOffset = 0;
			savedOffset = 0;
			toolbarOffset = 0;
			rlToolBar.setTranslationY(toolbarOffset);
			tabs.setTranslationY(toolbarOffset);
		}
	}

    /**
     * Deletes the cached fig/<name>.png copy of the item if present and has the adapter rebind row
     * position + 2; callers must still have the entry in items.
     */
    private void removeFigure( int position) {
		File imageFile = new  File(AppStorage.getRootPath()
				+ "fig/" + items.get(position).name +  ".png");
		if (imageFile.exists()) imageFile.delete();
		recyclerView.getAdapter().notifyItemChanged( position + 2);
	}

    /**
     * In normal mode the drawn view is saved without its shadow and outline. In SVG mode the
     * figure is re-rendered at 720 and saved as <name>_s.png; false when that cannot be written.
     */
    private boolean savePicture( View posView, int position) {
	   	boolean saved = true;
	   	String fileName = items.get(position).name + ".png";
	   	if (svgMode) {
	   		fileName = items.get(position).name + "_s.png";
	    }
	   	// 通常モードでは ImageView の描画内容を保存
	   	if (!svgMode) {
			ImageView2 imageView2 = (ImageView2)posView;
			// The dimmed and highlighted flags are cleared for the capture and restored
			// afterwards, so the grid cell looks unchanged once the save is done.
			boolean tmpShadowFlag = imageView2.dimmed;
			boolean tmpOutlineFlag = imageView2.highlighted;
			imageView2.dimmed = false;
			imageView2.highlighted = false;
			imageView2.invalidate();// 再描画
	               //シェア用ファイルに保存
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				imageView2.setDrawingCacheEnabled(true);

				// imageView2からBitmapを取得して保存
				Bitmap bitmap = imageView2.getDrawingCache();
				ImageShareHelper.saveToGallery(bitmap, items.get(position).name + ".png", getContext());
			} else {
				imageView2.saveDrawingCache(AppStorage.getRootPath() + "share/" + fileName);
			}
			imageView2.dimmed = tmpShadowFlag;
			imageView2.highlighted = tmpOutlineFlag;
		}
		// In normal mode on Android R and later nothing is written to this share path by this
		// method, so the media scan below only runs if a file of that name already exists.
		File imageFile = new  File(AppStorage.getRootPath() + "share/" + fileName);
		if (svgMode) {
			// Completed figures and legacy figures are saved in color; any other figure is
			// converted with toGray first.
			boolean done = CompletionStore.loadCompletedSvg().contains(items.get(position).name);
			Bitmap src = FeatureFlags.renderSvg(
					items.get(position).name + ".svg", getActivity(), false, 720, svgMode, done);
			try (OutputStream fOut = new FileOutputStream(imageFile)) {
				if (done || FeatureFlags.isLegacyFigure(items.get(position).name)) {
					src.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} else {
					GalleryAdapter.toGray(src).compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}
				fOut.flush();
			} catch (Exception e) {
				// Any failure, including a null render that makes compress throw, deletes the
				// partial file and returns false, which stops the Download button's toast.
				imageFile.delete();
				saved = false;
			} finally {
				// The rendered bitmap is recycled in every case once it has been written or has
				// failed.
				if (src != null) {
					src.recycle();
				}
			}

		}

		// スキャンする（ギャラリーで表示）
	    if (imageFile.exists()) {
			// 指定したファイルだけスキャン
			MediaScannerConnection.scanFile(getActivity(),
					new String[]{imageFile.getAbsolutePath()}, null, null);
	    }
		// True in normal mode whatever the capture did; only the SVG branch can report false.
		return saved;
    }

    // シェア用の一時PNG(tmp.png)を書き出す
    private void writeTempPng( View posView, int position) {

		// Same capture as savePicture, but the output is always share/tmp.png, the file shareImage
		// attaches; each call overwrites the previous one.
		if (!svgMode) {
	        //描画を画像(png)で保存するImageView
			ImageView2 imageView2 = (ImageView2)posView;
			boolean tmpShadowFlag = imageView2.dimmed;
			boolean tmpOutlineFlag = imageView2.highlighted;
			imageView2.dimmed = false;
			imageView2.highlighted = false;
			imageView2.invalidate();// 再描画
			//シェア用ファイルに保存
			imageView2.saveDrawingCache(AppStorage.getRootPath() + "share/" + "tmp.png");
			imageView2.dimmed = tmpShadowFlag;
			imageView2.highlighted = tmpOutlineFlag;
		} else {
			boolean done = CompletionStore.loadCompletedSvg().contains(items.get(position).name);
			File imageFile = new  File(AppStorage.getRootPath()
					+ "share/" + "tmp.png");
			Bitmap src = FeatureFlags.renderSvg(
					items.get(position).name + ".svg", getActivity(), false, 720, svgMode, done);
			try (OutputStream fOut = new FileOutputStream(imageFile)) {
				if (done || FeatureFlags.isLegacyFigure(items.get(position).name)) {
					src.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} else {
					GalleryAdapter.toGray(src).compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}
				fOut.flush();
			} catch (Exception e) {
				// no tmp.png, so shareImage sends the text alone rather than an older picture
				imageFile.delete();
			} finally {
				if (src != null) {
					src.recycle();
				}
			}
		}
    }

    // thumbナイルを作成（縦横比を保持したまま横320へスケール）
    private boolean makeShareThumbnail(String path) {
    	// Turns the image at path into a grayscale 320 px wide share/tmp.png; false when loading,
    	// scaling or writing throws.
    	boolean result = false;
		Bitmap srcBitmap = null;
		Bitmap scaledBitmap = null;
		try {
			//Bitmapを読み込み
			srcBitmap = GalleryAdapter.toGray(BitmapFileLoader.load(path));
			//スケール後の高さを取得(基準横幅 320px/画像 横サイズ * 画像 縦サイズ)
			int scaledWidth = 320;
			// The height keeps the aspect ratio with integer math, e.g. 1000x1500 gives 320 * 1500
			// / 1000 = 480; a zero width throws and ends in false.
			int scaledHeight = 320 * srcBitmap.getHeight() / srcBitmap.getWidth();

			//srcBitmapをスケーリング
			scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);
	        //シェア用ファイルに保存
			File imageFile = new  File(AppStorage.getRootPath() + "share/" + "tmp.png");
			try (OutputStream fOut = new FileOutputStream(imageFile)) {
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			}
			result = true;
		} catch (Exception e) {
		} finally {
			// Both bitmaps are recycled whether or not the write succeeded.
			if (srcBitmap != null) {
				srcBitmap.recycle();
			}
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
			}
		}
		return result;
	}

	/**
	 * Reads the offset stored under <category>_<variant>, with "_svg" appended in SVG mode, so
	 * each category, mode and variant keeps its own position; the default is 0.
	 */
	private void loadPreferences() {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		category = FigureManager.getCategoryName(pageIndex);
		variant = FigureManager.getMode();
		if (svgMode) {
			scrollOffset = shared.getInt(category + "_" + variant + "_svg", 0);
		} else {
			scrollOffset = shared.getInt(category + "_" + variant, 0);
		}
		clampScroll();
	}

	/**
	 * The page index travels as the "page" argument so onCreateView can read it after the fragment
	 * is recreated.
	 */
	public static GalleryFragment newInstance(int pageIndex) {
		// フォトギャラリーの内容をGridViewで表示するフラグメントのインスタンス
		GalleryFragment galleryFragment = new GalleryFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("page", pageIndex);
		// フラグメントに対してページ番号を引数として渡す
	    galleryFragment.setArguments(bundle);
	    return galleryFragment;
	}

	/**
	 * popupState 2 marks this popup as shown; dismissing it sets the state back to -1. The loading
	 * text stays blank only when the device is online and an ad is already loaded.
	 */
	final void showVideoAdPopup(View posView, int position, final AppCompatActivity context) {

		popupState = 2;
		// The rewarded-ad manager is taken from the activity once and shared by the text check and
		// the click handler below.
		final RewardedAdManager rewardedAdManager = ((MainActivity)getActivity()).getRewardedAd();
		// ポップアップの設定
		final PopupDialog popupWindowLocal = new PopupDialog((MainActivity)getActivity()) {
			@Override
			public void onDismissed() {
				popupState = -1;
			};
		};
		popupWindow = popupWindowLocal;

		View view = getActivity().getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
		// ボタン
		Button btnVideo = (Button)view.findViewById(R.id.btnVideo);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		loadingText = (TextView)view.findViewById(R.id.txtloading);
		// isOnline is checked before rewardedAdManager is used, but here the manager is not
		// null-checked the way it is in the click handler.
		if (AppStorage.isOnline(getActivity()) && rewardedAdManager.isAdLoaded()) loadingText.setText(" ");
		else loadingText.setText(getActivity().getString(R.string.watchVideo_loading));

		// The popup is dismissed before the ad or the hint is shown; without a loaded ad only a
		// hint appears and nothing is played.
		btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (popupWindowLocal.getPopup().isShowing()) {
					popupWindowLocal.getPopup().dismiss();
				}
				if (rewardedAdManager != null && rewardedAdManager.isAdLoaded()) {
					// 広告が読み込み済みなら表示
					rewardedAdManager.showRewardedAd();
				} else {
					new HintOverlay((MainActivity)
							getActivity()).showHint("4m", "center",
							getActivity().getString(R.string.noVideoAds),
							R.id.rlRoot, R.id.rlRoot,
							20, true, 100);
				}
			}
		});

		// Cancel goes back to the long-click popup for the same item rather than just closing.
		btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (popupWindowLocal.getPopup().isShowing()) {
								popupWindowLocal.getPopup().dismiss();
							}
							showLongClickPopup(posView, position, context);
						}
		});

		popupWindow.setContentView(view);
		popupWindow.setGravity(Gravity.CENTER);
		popupWindow.setWidthRatio(ViewGroup.LayoutParams.MATCH_PARENT);
		// 画面外タッチで消える
		popupWindow.getPopup().setOutsideTouchable(true);
		// タッチで消える
		popupWindow.getPopup().setFocusable(true);
		popupWindow.show(R.id.rlRoot);

	}

	/**
	 * The no-scroll reset is checked only while the fragment still has an activity.
	 */
	private void savePreferences() {
		if (getActivity() == null) {
		} else {
			// if no scroll need. so reset scroll position.
			if (recyclerView.computeVerticalScrollRange()
					== recyclerView.computeVerticalScrollExtent()) {
				scrollOffset = 0;
			}
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		if (svgMode) {
			editor.putInt(category + "_" + variant + "_svg", scrollOffset);
		} else {
			editor.putInt(category + "_" + variant, scrollOffset);
		}
		// commit writes synchronously, so the offset is stored before onPause continues.
		editor.commit();
	}


	/**
	 * The adapter gets its own list of copied items, so deleteItem has to remove an entry from
	 * both that list and items.
	 */
	private void setupGrid() {
		// 取得したアイテムのリスト
		ArrayList galleryItems = new ArrayList();
		for (int i=0; i<items.size(); i++) {
			FigureManager.FigureItem item = new FigureManager.FigureItem();
			item.type = items.get(i)
						.type;
			item.name = items.get(i)
					.name;
			item.path = items.get(i)
					.path;
			galleryItems.add(item);
		}
		// グリッド表示の設定
		recyclerView = (RecyclerView) rootView.findViewById(R.id.gridview);
		recyclerView.setHasFixedSize(false);

		// Two columns; items.get(i) is shown at adapter position i in the click handlers below.
		layoutManager = new GridLayoutManager(getActivity(), 2);

		recyclerView.setLayoutManager(layoutManager);

		// Click and long click both store the item's type, name and path under imageId, imageName
		// and imagePath before opening it or showing the popup.
		GalleryAdapter adapter = new GalleryAdapter(getActivity(), R.layout.row_data, galleryItems) {
				@Override
				public void onItemClick(View v, int position) {
					// 選択したアイテムのタイプを記憶
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putInt("imageId", items.get(position).type);
					editor.putString("imageName", items.get(position).name);
					editor.putString("imagePath", items.get(position).path);
					editor.commit();
					openItem(v, position);
				}

			@Override
			public void onItemLongClick(View v, int position) {
				// 選択したアイテムのタイプを記憶
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putInt("imageId", items.get(position).type);
					editor.putString("imageName", items.get(position).name);
					editor.putString("imagePath", items.get(position).path);
					editor.commit();
					showLongClickPopup(v, position, (MainActivity)getActivity());
				}
		};
		// The adapter receives the same toolbar and tabs this fragment translates.
		adapter.attachToolbar(
				getActivity().findViewById(R.id.rlToolBar),
				getActivity().findViewById(R.id.tabs));
		recyclerView.setAdapter(adapter);
		// Posted so it runs after the first layout, when the grid can be scrolled; from then on
		// updateScrollOffset may resync.
		recyclerView.post(new Runnable(){
			@Override
			public void run() {
				scrollReady = true;
				savedScroll = scrollOffset;
				if (getActivity() == null) return;
				View rlToolBar = getActivity().findViewById(R.id.rlToolBar);
				// If the toolbar is hidden further than the saved offset, the target moves down by
				// the gap: savedScroll -40 with translation -120 gives 80 and a target of -120.
				if (Math.abs(savedScroll) < Math.abs(rlToolBar.getTranslationY())) {
					int scrollHeight = (int)(Math.abs(rlToolBar.getTranslationY())
							- Math.abs(savedScroll));
					savedScroll -= scrollHeight;
				}
				((GridLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, savedScroll);
			}
		});
		scrollTracker = new ScrollOffsetTracker(recyclerView);


		// A start on the same view replaces the listener of the start before
		recyclerView.clearOnScrollListeners();
		// clearOnScrollListeners above drops every scroll listener on this view, including any
		// added outside this method.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// When a drag starts, a pending saved scroll is applied and cleared
				// at that point so user scrolling takes over.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					// ユーザーがスクロールを開始したら savedScroll を無効にする
					if (savedScroll != 0) {
						scrollOffset = savedScroll;
						savedScroll = 0;
					}
				}

			}
			@Override
			public void onScrolled(RecyclerView gridView, int dx, int dy) {
				super.onScrolled(gridView, dx, dy);
				// スクロール量に応じてツールバーを移動
				GridLayoutManager layoutManager = (GridLayoutManager) gridView.getLayoutManager();
				// 現在の最上部の位置を取得
				final int adapterPos = layoutManager.findFirstVisibleItemPosition();
				// The visible child count lets the tracker map child i to adapter position
				// adapterPos + i.
				int visibleCount = layoutManager.getChildCount();
				Rect gridViewVisibleRect = new Rect();
				View firstChild = gridView.getChildAt(0);
				if (firstChild == null) return;
				firstChild.getHitRect(gridViewVisibleRect);
				// ツールバーとタブを取得
				View rlToolBar = getActivity().findViewById(R.id.rlToolBar);
				View tabs = getActivity().findViewById(R.id.tabs);

				// The tracker's pixel delta is added on top, so scrollOffset is an accumulated
				// value that updateScrollOffset corrects near the top.
				scrollOffset += scrollTracker.computeScrollDelta( adapterPos, visibleCount);
				// 前回からの変化量
				int diffOffset = scrollOffset - lastScrollOffset;
				// 何も変化してなかったら
				if (scrollOffset == 0 && diffOffset == 0 && adapterPos == 0 ) {
					// At the top with nothing changed, lastScrollOffset is rolled back to the
					// value saved before the previous event.
					lastScrollOffset = savedOffset;
					return;
				}
				// The previous lastScrollOffset is kept; the toolbar then moves by the difference
				// and is clamped between minus its height and 0, e.g. Y -50, height 120, diff -100
				// gives max(-150, -120) = -120, diff +80 gives min(30, 0) = 0.
				savedOffset = lastScrollOffset;
				// scrollOffset(画面上の位置)からスクロールオフセットを更新
				updateScrollOffset();
				// 差分からツールバーオフセットを更新
				toolbarOffset = diffOffset < 0 ?
						Math.max((int)rlToolBar.getY() + diffOffset, -rlToolBar.getHeight()) :
						Math.min((int)rlToolBar.getY() + diffOffset, 0);
				// 現在のスクロール位置を更新
				lastScrollOffset = scrollOffset;
				// The shared toolbar moves only outside a programmatic scroll, with no restore
				// pending and while this page is the pager's current item.
				if ( !ignoreScroll && savedScroll == 0
						&& ((MainActivity)getActivity()).getPager().getCurrentItem() == pageIndex) {
					rlToolBar.setTranslationY(toolbarOffset);
					tabs.setTranslationY(toolbarOffset);
				}
				updateToolbar();
				// While a restore is pending, scrollOffset is pinned to that target after each
				// event.
				if (savedScroll != 0) {
					scrollOffset = savedScroll;
				}
			}
			});
	}

	/**
	 * Called from onDestroyView; the next onStart builds a new tracker and looks the RecyclerView
	 * up again.
	 */
	public void releaseGrid() {
		if (scrollTracker != null) scrollTracker.clear();
		recyclerView = null;
	}

	public TextView getLoadingText() {
		return loadingText;
	}

	/**
	 * Inner class, so computeScrollDelta also reads the fragment's lastScrollOffset.
	 */
	public class ScrollOffsetTracker {
		private RecyclerView recyclerView;
		/**
		 * Map from adapter position to child top, replaced on every computeScrollDelta call.
		 */
		public android.util.SparseArray childTops;	public ScrollOffsetTracker(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		/**
		 * Returns the top change of the first position present in both the previous and the
		 * current snapshot, e.g. position 6 at 200 then 170 gives -30; 0 on the first call or when
		 * no position is shared, as after a long jump.
		 */
		public int computeScrollDelta(int adapterPos, int visibleCount) {
			SparseArray lastChildTops = childTops;
			// 新しい childTops マップを作成し、adapterPos の Y ジオメトリ値を格納します
			childTops = new SparseArray();
			for (int i = 0; i < visibleCount; ++i) {
				View view = recyclerView.getChildAt(i);
				childTops.put(adapterPos + i, view.getTop());
			}
			if (lastChildTops != null) {
				// childTops マップとlastChildTops マップの間で adapterPos の変化量を算出
				for (int i = 0; i < lastChildTops.size(); ++i) {
					int adapterPosKey = lastChildTops.keyAt(i);
					int lastChildGeom = (int)lastChildTops.get(adapterPosKey);
					Integer newChildGeom = (Integer)childTops.get(adapterPosKey);
					if (newChildGeom != null) {
						int delta = newChildGeom - lastChildGeom;
						int lastDiff = lastScrollOffset - delta;
						// 何も変化してなかったら
						if (delta == 0 && lastDiff == 0 && adapterPos == 0 ) {
							// childTopsを復旧してから帰る
							childTops = lastChildTops;
						}
						// At the top with no movement the old snapshot is kept, so the next delta
						// is measured against it.
						return newChildGeom - lastChildGeom;
					}
				}
			}
			// 計算不可
			return 0;
		}
		/**
		 * The next computeScrollDelta after clear returns 0, since there is no earlier snapshot.
		 */
		public void clear() {
			childTops = null;
		}
	}

	/**
	 * The activity decides how to open the item and calls back into this fragment with the
	 * position.
	 */
	public void openItem(View v, int position) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).requestColorByNumber(this, position);
		}
	}

	public void openColorByNumber(int position) {
    	// Out-of-range positions are ignored, e.g. -1 or items.size(), so a stale position after a
    	// delete opens nothing.
    	if (position < 0) return;
		if (items.size() <= position) return;
        Intent intent;
		intent = new Intent(getContext(), ColorByNumberActivity.class);
		intent.putExtra("imageId", items.get(position).type);
		intent.putExtra("imageName", items.get(position).name);
		intent.putExtra("imagePath", items.get(position).path);
		startActivity(intent);
	}

	/**
	 * Builds the long-click popup for items.get(position); which buttons appear depends on
	 * category, item type, completion and SVG mode.
	 */
	public void showLongClickPopup(final View posView, final int position, final AppCompatActivity context) {
		// ポップアップの設定
		final PopupDialog popupWindowLocal = new PopupDialog(context) {
			@Override
			public void onDismissed() {
				popupState = -1; // 明示的にリセット
			}
		};
		popupWindow = popupWindowLocal;
		// The activity is handed this popup and item before the buttons are wired up.
		if (getActivity() != null) {
			((MainActivity) getActivity()).prepareRewardedView(this, posView, position, context, popupWindowLocal);
		}
		popupState = 1;

		// The "user" category gets a layout that also has the worksheet share button used below.
		View view = category.equals("user") ?
				context.getLayoutInflater().inflate(R.layout.popup_long_click_user, null)
				:
				context.getLayoutInflater().inflate(R.layout.popup_long_click, null);

		Button btnInfo = (Button)view.findViewById(R.id.btnInfo);
		Button btnPlay = (Button)view.findViewById(R.id.btnPlay);
		Button btnShareVideo = (Button)view.findViewById(R.id.btnShareVideo);
		Button btnSharePicture = (Button)view.findViewById(R.id.btnSharePicture);
		Button btnDownload = (Button)view.findViewById(R.id.btnDownload);
		Button btnReset = (Button)view.findViewById(R.id.btnReset);
		Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
		// 完成後のみ
		if (( !svgMode && CompletionStore.loadCompleted().contains(items.get(position).name)
				&& 10 <= PenVideoMaker.countFrames(items.get(position).name + ".png", context))
				|| (svgMode && CompletionStore.loadCompletedSvg().contains(items.get(position).name)
				&& 1 < FeatureFlags.countSaved(items.get(position).name))) {
			// Video share shows only for completed figures with enough recorded material: in
			// normal mode at least 10 frames (9 hides it), in SVG mode a countSaved above 1.
			btnShareVideo.setVisibility(Button.VISIBLE);
			btnShareVideo.setOnClickListener(new ShareVideoClickListener(
					GalleryFragment.this, popupWindowLocal, context, position, posView));
		} else {
			btnShareVideo.setVisibility(Button.GONE);
		}
		if (category.equals("user")) {
			// The worksheet share passes the item's own path to shareImage, so a path ending in
			// "_colBN33" is attached after the grayscale tmp.png.
			Button btnShareWorkSheet = (Button)view.findViewById(R.id.btnShareWorkSheet);
			btnShareWorkSheet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (popupWindowLocal.getPopup().isShowing()) {
						popupWindowLocal.getPopup().dismiss();
					}
					// 共有フォルダ shareのファイルをワークシートとして共有に
					String imagePath = items.get(position).path;
					if (makeShareThumbnail(imagePath)) shareImage(imagePath);
				}
			});
		}

		// Delete is offered only for types -1 and -2; every other type hides the button.
		if (items.get(position).type != -1 && items.get(position).type != -2) {
			btnDelete.setVisibility(Button.GONE);
		}
		// INVISIBLE rather than GONE keeps the reset button's space in the layout for type -1
		// items.
		if (items.get(position).type == -1) {
			btnReset.setVisibility(Button.INVISIBLE);
		}
		// 情報ボタン表示
		if (!category.equals("user")) {

			final boolean showInfo = FigureShareHelper.hasInfo(items.get(position).name, context);

			if (showInfo) {
				btnInfo.setVisibility(Button.VISIBLE);
				btnInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ポップアップを閉じてからシェア
						if (popupWindowLocal.getPopup().isShowing()) {
							popupWindowLocal.getPopup().dismiss();
						}
						FigureShareHelper.showInfo(items.get(position).name, context);
					}
				});
			} else {
				btnInfo.setVisibility(Button.GONE);
			}
			// svgパックから直接読み込む場合の処理
			if (((MainActivity)getActivity()).svgPack != null && !showInfo) {
				// With no info under the plain name, the asset pack's map is searched for
				// "z_fig_<name>.svg" and the info of the mapped name is shown instead.
				final HashMap<String, String> map = AssetPackPaths.readSvgPngMap(((MainActivity)getActivity()).svgPack);
				// 情報ボタン表示
				if (map.containsKey("z_fig_" + items.get(position).name + ".svg")
						&& FigureShareHelper.hasInfo(map.get("z_fig_" + items.get(position).name + ".svg"), context)) {
					btnInfo.setVisibility(Button.VISIBLE);
					btnInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// ポップアップを閉じてからシェア
							if (popupWindowLocal.getPopup().isShowing()) {
								popupWindowLocal.getPopup().dismiss();
							}
							FigureShareHelper.showInfo(map.get("z_fig_" + items.get(position).name + ".svg")
									, context);
						}
					});
				}
			}


		}

		// Every button handler dismisses this popup first, if it is still showing, before doing
		// its own work.
		btnPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (popupWindowLocal.getPopup().isShowing()) {
								popupWindowLocal.getPopup().dismiss();
							}
							openItem(posView, position);
						}
		});
		// The temp PNG is written first because shareImage only attaches share/tmp.png when it
		// exists.
		btnSharePicture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (popupWindowLocal.getPopup().isShowing()) {
								popupWindowLocal.getPopup().dismiss();
							}
							// 共有用の一時PNGを書き出す
							writeTempPng(posView, position);
							shareImage(null);
						}
		});
		// The toast appears only when savePicture returns true; before Android R it names the
		// share folder the file was written to.
		btnDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (popupWindowLocal.getPopup().isShowing()) {
								popupWindowLocal.getPopup().dismiss();
							}
							if (!savePicture(posView, position)) return;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								Toast.makeText(context, context.getString(
										R.string.alertDialog_common_ok),  Toast.LENGTH_LONG).show();
							} else {
								final String path = AppStorage.getRootPath() + "share";
								Toast.makeText(context, context.getString(
												R.string.view_popup_long_click_downloaded_at,
												path),
										Toast.LENGTH_LONG).show();
							}
						}
		});
		// A single tap on reset only shows a toast; the reset itself runs on long press.
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(context,
						getString(R.string.view_popup_long_click_short_reset),
						Toast.LENGTH_LONG).show();
			}
		});
		// SVG figures are reset through resetFigure, others are only unmarked as completed; then
		// the adapter is notified and the cached figure copy removed.
		btnReset.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (popupWindowLocal.getPopup().isShowing()) {
					popupWindowLocal.getPopup().dismiss();
				}
				if (svgMode) {
					CompletionStore.resetFigure(items.get(position).name, getActivity());
				} else {
					CompletionStore.unmarkCompleted(items.get(position).name);
				}
				// アダプタに変更を通知
				((GalleryAdapter)recyclerView.getAdapter()).notifyDataChanged();
				removeFigure(position);
				return true;
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(context,
						getString(R.string.view_popup_long_click_short_delete),
						Toast.LENGTH_LONG).show();
			}
		});
		// Long press unmarks the figure, notifies the adapter, then deletes its file and list
		// entry through deleteItem.
		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (popupWindowLocal.getPopup().isShowing()) {
					popupWindowLocal.getPopup().dismiss();
				}
				if (svgMode) {
					CompletionStore.unmarkCompleted(items.get(position).name);
				} else {
					CompletionStore.unmarkCompleted(items.get(position).name);
				}
				// アダプタに変更を通知
				((GalleryAdapter)recyclerView.getAdapter()).notifyDataChanged();
				deleteItem(position);
				return true;
			}
		});

		// Content, gravity and width are set before show; setAnimated is called after it.
		popupWindowLocal.setContentView(view);
		popupWindowLocal.setGravity(Gravity.CENTER);
		popupWindowLocal.setWidthRatio(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindowLocal.show(R.id.rlRoot);
		popupWindowLocal.setAnimated(true);

	}


	public void resetScroll() {
		scrollOffset = 0;
	}


	/**
	 * When the content fits, every offset and the toolbar are reset; otherwise the offsets are
	 * resynced and the grid is scrolled to line up with a toolbar hidden further than the content
	 * has moved.
	 */
	public void restoreScroll() {
		if (getActivity() == null) return;
		View tabs = getActivity().findViewById(R.id.tabs);
		View rlToolBar = getActivity().findViewById(R.id.rlToolBar);
		if (recyclerView.computeVerticalScrollRange() == recyclerView.computeVerticalScrollExtent()) {
			// if no scroll need. so reset scroll position.
			scrollOffset = 0;
			lastScrollOffset = 0;
			savedOffset = 0;
			toolbarOffset = 0;
			rlToolBar.setTranslationY(toolbarOffset);
			tabs.setTranslationY(toolbarOffset);
		} else {
			// scrollBy inside restore scroll.
			updateScrollOffset();
			if (Math.abs(scrollOffset) < Math.abs(rlToolBar.getTranslationY())) {
				// Example: translation -120 and toolbarOffset -40 give a scrollBy of 80 px.
				int scrollHeight = (int)(Math.abs(rlToolBar.getTranslationY())
						- Math.abs(toolbarOffset));
				// scrollBy fires onScrolled during the call, so the flag makes those callbacks
				// leave the toolbar alone.
				ignoreScroll = true;
				recyclerView.scrollBy(0, scrollHeight);
				ignoreScroll = false;
				toolbarOffset = (int)rlToolBar.getTranslationY();
			}
			updateToolbar();
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		// The page index and SVG mode are set before loadPreferences, because its key depends on
		// both.
		pageIndex = getArguments().getInt("page", 0);
		rootView = layoutinflater.inflate(R.layout.fragment, viewgroup, false);
		svgMode = FeatureFlags.isSvgMode(getContext());
		String category = FigureManager.getCategoryName(pageIndex);
		// The local category above shadows the field; loadPreferences sets the field from the same
		// page index.
		items = FigureManager.getFiguresFor(category);
		loadPreferences();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The grid's view is gone, so the tracker snapshot and the RecyclerView reference are
		// dropped.
		releaseGrid();
	}
	@Override
	public void onPause() {
			super.onPause();
				savePreferences();
			((MainActivity)getActivity()).uiHandler.removeCallbacks(svgVideoRunnable);
			// With the pending SVG video task removed above, the bitmaps are recycled and nulled
			// so the next video share reloads them.
			if (thumbnailBitmap != null) {
				thumbnailBitmap.recycle();
				thumbnailBitmap = null;
			}
			if (fullBitmap != null) {
				fullBitmap.recycle();
				fullBitmap = null;
			}

		// A popup still showing is closed so it does not outlive the paused fragment.
		if (popupWindow != null && popupWindow.getPopup().isShowing()) {
			popupWindow.getPopup().dismiss();
		}
	}

	@Override
	public void onStart() {
			super.onStart();
			// The grid, adapter, tracker and scroll listener are rebuilt on every start.
			setupGrid();
			}

}
