/*
 * Implements a zoomable color-by-number board view: it loads a puzzle model off the main thread,
 * draws its bitmap with the numbers of unfilled cells on top, and fills cells of the selected
 * color when tapped. Loading is driven from onDraw in two stages, loadTask and then buildTask,
 * both posted to the worker handler that startFigure creates. Each stage shows a progress dialog
 * and sets busy, which blocks touches, drawing and buttons until the stage's main-thread part
 * clears it. Taps and the auto-fill update per-color counters through refreshCount, which moves
 * the selection to the next unfinished color; when every color is done it runs finishColoring, the
 * zoom-out animation, fireworks and the completion popup. Hints, rewarded ads and sharing hang off
 * buttons found in the host activity, and pause saves progress, stops the worker and releases the
 * model.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;

import anim.AnimationEndCallback;
import app.figure.CompletionStore;
import app.figure.FigureShareHelper;
import app.figure.FeatureFlags;
import app.video.PenVideoMaker;
import app.hint.HintOverlay;
import app.ads.RewardedAdManager;
import device.CameraCapability;
import popup.PopupDialog;
import storage.AppStorage;
import util.ShareMessenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Must be inflated inside an AppCompatActivity, because init casts the context. setParentActivity
 * and startFigure must run before the first draw: buildTask's button setup reads parentActivity,
 * and the loading tasks need the worker handler.
 */
public class Zoom_view_svg extends View{

	private ProgressDialog progressDialog;

	private AppCompatActivity host;


	private ScaleGestureDetector scaleDetector;
	private HandlerThread workerThread;
	/**
	 * Starts on the constructing thread; startFigure replaces it with a handler on a worker
	 * thread, which then runs loadTask, buildTask and, from the share button, shareVideoTask.
	 */
	private Handler handler = new Handler();
	/**
	 * Puzzle model. It is null until the first loadTask and is reused by later loads while it
	 * still holds a pixel bitmap.
	 */
	private FeatureFlags puzzle = null;
	private Paint fillPaint;
	private Paint numberPaint;
	private Paint strokePaint;
	private int pendingCount = 0;
	private float baseScale = 1;
	/**
	 * Zoom limits as multiples of fitZoom, applied in onDraw and in the scale listener, so zoom
	 * stays between 1 and 30 times fitZoom.
	 */
	private float minZoom = 1;
	private float maxZoom = 30;
	/**
	 * Factor from bitmap pixels to view pixels, viewWidth / bitmapSize while baseScale is 1; for
	 * example, a 1080 px wide view over a 720 bitmap gives 1.5.
	 */
	private float fitScale = 1;
	private String fileName;
	private int puzzleId;
	private String filePath;
	/**
	 * Refreshed from getWidth and getHeight on every onDraw; initBoard and setupButtons read them,
	 * so at least one draw must happen first.
	 */
	float viewWidth;
	float viewHeight;
	private float boardWidth = 0;
	private float boardHeight = 0;
	private Rect srcRect = null;
	private Rect dstRect = null;
	ArrayList countLabels;
	ArrayList colorButtons;
	private int selectedIndex = 0;
	private float fitZoom = 1;
	/**
	 * zoom is the factor for this frame; lastZoom is the previous frame's factor, which onDraw
	 * uses to keep the pinch focus fixed while zoom changes.
	 */
	private float zoom = 1;
	private float lastZoom = 1;
	private float touchOffsetX = 0;
	private float touchOffsetY = 0;
	/**
	 * panX and panY follow the finger; panXTarget and panYTarget hold the values actually drawn,
	 * after onDraw clamps them to the board edges.
	 */
	private float panX = 0;
	private float panY = 0;
	private boolean dragging = false;
	private float lastPanX = 0;
	private float lastPanY = 0;
	/**
	 * Holds the single-finger drag distance from the down point; ACTION_UP still treats a drag
	 * under 10 px as a tap.
	 */
	private double pinchDistance = 0;
	private AnimationDrawable fireworksDrawable;
	private boolean multiTouch = false;
	private Toast toast;
	private float touchX = 0;
	private float touchY = 0;
	private ColorByNumberActivity parentActivity = null;
	private boolean patternMode;
	private boolean vibrationEnabled = true;
	private boolean completed = false;
	/**
	 * Drag threshold in px; initBoard recomputes it to between 10 and 20 from the screen size.
	 */
	int touchSlop = 10;
	/**
	 * Hints left, persisted as toolCounter. It is -1 with no ads, and 0 means the next use of the
	 * hint button asks for a rewarded ad.
	 */
	private int hintCount;
	private int bitmapSize = 1080;
	/**
	 * Makes zoomRunnable pause for 700 ms once the zoom reaches fit, before it snaps and recenters
	 * the board.
	 */
	private boolean zoomSettled = false;

	private Runnable zoomRunnable = new Runnable() {
		@Override
		public void run() {
			// The step is applied on every pass, including the pass after the pause; in that pass,
			// zoom is then set to fitZoom, which overrides the step.
			zoom += zoomStep;
			invalidate();
			// Keeps stepping every 5 ms while zoom is more than 0.11 from fitZoom and the next
			// value stays positive. For example, from zoom 2 with fitZoom 1, the step is -0.1, and
			// nine passes reach 1.1, which stops the loop.
			if (!zoomSettled&& 0.11 < Math.abs(fitZoom - zoom) && 0 < (zoom + zoomStep)) {
				uiHandler.postDelayed(this, 5);
			} else {
				if (!zoomSettled){
					zoomSettled= true;
					uiHandler.postDelayed(this, 700);
					return;
				} 
				zoom = fitZoom;
				if(!multiTouch){
					touchX = 0;
					touchY = 0;
				}
				// Puts the board center at the view center with panX = -center * fitScale * zoom +
				// viewWidth / 2, and clears the offsets so onDraw starts from exactly this pan.
				float boardCenterX = puzzle.size / 2f;
				float boardCenterY = puzzle.size / 2f;
				panX = -boardCenterX * fitScale * zoom + viewWidth/2;
				panY = -boardCenterY * fitScale * zoom + viewHeight/2;
				offsetX = 0;
				offsetY = 0;
				panXTarget = panX;
				panYTarget = panY;
				lastPanX = panX;
				lastPanY = panY;
				lastZoom = zoom;
				invalidate();
				// Fireworks play only if a fill armed them, then the flag is cleared so they run
				// once.
				if(fireworksPending){
					fireworksPending=false;
					startFireworks();
				}
				// Cancels any earlier toast so that only one is on screen.
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(host, host.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
				toast.show();
				zoomSettled=false;

			}
		}
	};

	boolean fireworksPending = false;

	private float zoomStep;

	/**
	 * Runs on the worker thread from the share button, or on the main thread after a video reward.
	 * It writes progress text and a 480 preview, then builds the video dialog on the main thread
	 * and clears busy there.
	 */
	private Runnable shareVideoTask = new Runnable() {
		@Override
		public void run() {

			if (puzzle.pages != null) {
				// Saves the text only while fewer saves exist than pages.
				if (FeatureFlags.countSaved(fileName) < puzzle.pages.size()) {
					puzzle.saveText(fileName + ".txt");
				}
			}

			puzzle.exportPreview(fileName + ".svg", 480);


			uiHandler.post(new Runnable() {
				@Override
				public void run() {

							
					new PenVideoMaker() {

						@Override
						public void onPreviewReleased() {
							// Closing the video preview brings back the completion popup.
							showCompletePopup();
						}

					}.createTimedVideoDialog(host,puzzle.thumbnail,puzzle.regionMap,puzzle.coloredBitmap, fileName, puzzle.colorValues, puzzle.numberList);
					
					if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					busy = false;
				}

			});

		}
	};

	/**
	 * Restarts a finished picture after a long press on reset: it clears the stored completion,
	 * resets the cells and controls, and reselects the first color.
	 */
	private Runnable completeTask = new Runnable() {
		@Override
		public void run() {
			busy = true;
			CompletionStore.resetFigure(fileName, host);
			resetCells();
			completed = false;
			if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// busy must be cleared before selectButton, because selectButton ignores every call
			// while busy is set.
			busy = false;
			selectButton((View) colorButtons.get(0));
		}
	};

	private TextView videoLoadingText = null;
	/**
	 * Set when a rewarded ad is shown; while it is set, pause skips release so the model is still
	 * there for onRewardEarned.
	 */
	private boolean adRewardPending = false;
	/**
	 * The source of the current reward: 1 is the hint button with no hints left, 2 the progress
	 * button, 3 video sharing. onRewardEarned reads it and resets it to 0.
	 */
	private int rewardKind = 0;
	private FabButton progressFab;
	private float progressValue = 0;
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressValue == 0) {
				// On the first tick, slides the button in by 1.1 times its width and makes it
				// visible.
				progressFab.animate().translationX(0 - (progressFab.getWidth() * 1.1f)).start();
				progressFab.setVisibility(View.VISIBLE);
			}
			// Adds 100/70 per 100 ms tick, so the bar fills in about 70 ticks, roughly seven
			// seconds.
			progressValue += 100f / 70;
			progressFab.setProgress(progressValue);
			Log.i("hoge", "prog:" + progressValue);
			if (progressValue < 100) {
				uiHandler.postDelayed(this, 100);
			} else {
				// When full, slides the button back out and, with at most one hint left, rearms
				// the hint timer.
				progressFab.animate().translationX((progressFab.getWidth() * 1.1f)).start();
				if (hintCount <= 1) {
					// Picks a random delay of 5 to 9 minutes: nextInt(5) adds 0 to 4 minutes to
					// 300 s, so for example 3 gives 480 s.
					int ranTime = (new Random().nextInt(5) * 60) + (5 * 60);
					uiHandler.removeCallbacks(hintTimerTask);
					uiHandler.postDelayed(hintTimerTask, ranTime * 1000);

				}

			}
			// Bobs the button on every tick: while progress mod 20 is under 10 it sinks and
			// shrinks over 400 ms, otherwise it rises and grows over 200 ms.
			if ((progressValue % 20) < 10) {
				progressFab.animate().translationY(7).setDuration(400).start();
				progressFab.animate().scaleX(10f / 11).scaleY(10f / 11).setDuration(400).start();
			} else {
				progressFab.animate().translationY(-7).setDuration(200).start();
				progressFab.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();

			}

		}
	};
	/**
	 * Cells left for the auto-fill, each an int[] of {x band, y band, cell index}, sorted by y
	 * band and then x band. It is null whenever no auto-fill is running.
	 */
	private ArrayList sortedCells = null;
	private Runnable fillRunnable = new Runnable() {
		@Override
		public void run() {
			busy = true;


			Iterator itr = sortedCells.iterator();
			int counter = 0;
			// at most 30 cells per pass, the rest is filled in the next posts
			while (itr.hasNext() && 30 >= ++counter) {
				// Cells already filled, for example as a neighbor earlier in this pass, are
				// dropped but still count toward the 30.
				int cellNo = ((int[]) itr.next())[2];
				if (puzzle.filled[cellNo]) {
					itr.remove();
					continue;
				}

				fillCount++;
				puzzle.fillCell(cellNo);


				// Also fills the cell's listed neighbors, skipping any that are already filled.
				if (puzzle.neighbors.containsKey(cellNo)) {
					for (int index = 0; index < ((ArrayList) puzzle.neighbors.get(cellNo)).size(); index++) {
						int cellNo2 = (Integer) ((ArrayList) puzzle.neighbors.get(cellNo)).get(index);
						if (!puzzle.filled[cellNo2]) {
							puzzle.fillCell(cellNo2);
						}
					}

				}

				refreshCount(selectedIndex);
				itr.remove();
			}

			busy = false;

			if (sortedCells.size() > 0) {
				// Reposting instead of looping lets frames and input run between batches of 30.
				uiHandler.postDelayed(this, 0);
			} else {
				// When the list is empty, refreshes every color so the counters of colors other
				// than the selected one catch up. It then nulls the list so the next long press
				// rebuilds it.
				for (int i = 0; i < puzzle.colors.size(); i++) {
					refreshCount(i);
				}
				sortedCells.clear();
				sortedCells = null;
			}
			invalidate();
		}
	};
	private float panXTarget = 0;
	private float panYTarget = 0;
	int counterA = 0;
	int counterB = 0;
	float touchDeltaX = 0;
	float touchDeltaY = 0;
	int fillCount = 0;
	/**
	 * Screen shift that onDraw adds so the pinch focus stays put while zooming; it is cleared
	 * whenever the view recenters.
	 */
	float offsetX = 0;
	float offsetY = 0;
	boolean layerSet = false;
	/**
	 * Main-thread handler for animations, timers and the UI halves of the worker tasks.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Gate shared by touches, buttons and onDraw. It is set while a load, build, fill pass or
	 * share runs, and cleared by the part that finishes on the main thread.
	 */
	private boolean busy = false;
	float density;
	/**
	 * Side of the minimap, 70 dp. onDraw's vertical clamp also keeps this much space above the
	 * board.
	 */
	float layoutSize;

	public Zoom_view_svg(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	/**
	 * First load stage, posted by onDraw when there is no model or bitmap. busy stays set until
	 * the main-thread part of initBoard clears it.
	 */
	private Runnable loadTask = new Runnable() {
		public void run() {

			busy = true;


			initBoard();

		}
	};

	private boolean autoSave = false;
	/**
	 * Set once the cells are built. It enables the completion vibration in refreshCount and saving
	 * in pause.
	 */
	boolean dirty = false;
	/**
	 * Second load stage, posted by onDraw when the model has a bitmap but no cell map. prepare
	 * runs on the worker, then the main thread builds the color buttons, fills their counters and
	 * hides colors that are already complete.
	 */
	private Runnable buildTask = new Runnable() {
		public void run() {
			busy = true;

			puzzle.prepare();

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					setupButtons();

					// Hides colors finished in earlier sessions directly, without going through
					// the vibration path.
					for (int i2 = 0; i2 < puzzle.colors.size(); i2++) {
						((TextView) countLabels.get(i2)).setText(puzzle.cellCounts.get(i2) + "/" + puzzle.cellTotals.get(i2));
						if (((Integer) puzzle.cellCounts.get(i2)).intValue() == ((Integer) puzzle.cellTotals.get(i2)).intValue()) {
							((TextView) countLabels.get(i2)).setBackgroundColor(0xff000000);
							((TextView) countLabels.get(i2)).setTextColor(0xffffffff);
							((PushButton) colorButtons.get(i2)).setText("OK");
							((TextView) countLabels.get(i2)).setVisibility(View.GONE);
							((PushButton) colorButtons.get(i2)).setVisibility(View.GONE);

						}
					}
				
					if (patternMode) {
						puzzle.highlightColor(selectedIndex);
					}
					
					
					if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					busy = false;
					refreshCount(0);
						
					// Set only after refreshCount(0), so restoring finished colors does not
					// vibrate.
					dirty = true;
					invalidate();
				}
			});

		}
	};

	Bitmap previewBitmap = null;
	private Rect previewDst = null;
	private Rect previewSrc = null;
	private Rect thumbRect = null;


	/**
	 * Shares a PNG from the share folder, with the app name as subject and the share text plus a
	 * link built from the application id. From Android N it uses a FileProvider content URI with a
	 * read grant and starts the intent directly, without the chooser. Older versions attach a file
	 * URI, and if the file is missing only the text is shared.
	 */
	private void shareImage(String fileName) {
		String url = "https://play.google.com/store/apps/details?id=" + host.getString(R.string.APPLICATION_ID);

		String shareText = host.getString(R.string.app_name);

		String mailText = AppStorage.getShareText(host) + "\n" + url;

		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(host);
		builder.setChooserTitle(host.getString(R.string.setting_share) + ":" + host.getString(R.string.app_name));
		builder.setSubject(shareText);

		builder.setText(mailText);

		new ShareMessenger(host).send(null, mailText);


		File f = new File(AppStorage.getRootPath() + "share/" + fileName);
		if (f.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				Uri contentUri = FileProvider.getUriForFile(host, host.getString(R.string.APPLICATION_ID)
						+ ".fileprovider", f);

				builder.setStream(contentUri);
				builder.setType("image/png");

				Intent intent = builder.getIntent();
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				host.startActivity(intent);
				return;

			} else {
				Uri uri = Uri.fromFile(f);
				builder.setStream(uri);
				builder.setType("image/png");
			}
		} else {
			builder.setType("text/plain");
		}

		builder.startChooser();

	}


	/**
	 * Builds one label-over-button column per color into llBtn, then wires the progress button and
	 * the hint button. It must run on the main thread after a draw, because the sizes come from
	 * viewWidth and the row's height.
	 */
	private void setupButtons() {

		LinearLayout linearLayout1 = (LinearLayout) host.findViewById(R.id.llBtn);

		colorButtons = new ArrayList();
		countLabels = new ArrayList();

		// Column width fits five colors beside the tool button, for example (1080 - 180) / 5 = 180
		// px; the button height is the row height divided by 1.3.
		int tw = (int) ((viewWidth - host.findViewById(R.id.btnTool).getLayoutParams().width) / 5f);
		int th = (int) (linearLayout1.getHeight() / 1.3);
		for (int i = 0; i < puzzle.colors.size(); i++) {


			LinearLayout linearLayout2 = new LinearLayout(host);
			linearLayout2.setOrientation(LinearLayout.VERTICAL);

			TextView textView1 = new TextView(host);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, th / 5);
			textView1.setTextColor(0xff000000);
			textView1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
			textView1.setIncludeFontPadding(false);

			PushButton btn1 = new PushButton(host);
			if (i == selectedIndex) {
				btn1.setBackgroundResource(R.drawable.comp_btn_color_big);
			} else {
				btn1.setBackgroundResource(R.drawable.comp_btn_color_small);
			}
			// mutate gives each button its own drawable, so the multiply color filter does not
			// tint the shared resource used by the other buttons.
			btn1.getBackground().mutate();
			btn1.getBackground().setColorFilter(((Integer) puzzle.colors.get(i)).intValue(), PorterDuff.Mode.MULTIPLY);
			if((Boolean) puzzle.colorVisible.get(i)){
				btn1.setTextColor(0xffffffff);
			}else{
				btn1.setTextColor(0xff000000);
			}
			
			linearLayout2.addView(textView1);
			linearLayout2.addView(btn1);
			
			linearLayout1.addView(linearLayout2);


			countLabels.add(textView1);
			colorButtons.add(btn1);

			textView1.getLayoutParams().width = tw;
			textView1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			btn1.getLayoutParams().width = tw;
			btn1.getLayoutParams().height = th;
			btn1.setText(String.valueOf(i));
			btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, th / 2.5f);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (busy) {
						return;
					}

					selectButton(view);
				}
			});


			// refreshCount can already complete a color here; its check on the colorButtons size
			// returns before the selection and finishing logic until every button exists.
			refreshCount(i);
		}

			progressFab = (FabButton) host.findViewById(R.id.btnPopupToolProg);
		
			// Cancels the bar and the timer, puts the button back in place, then shows a rewarded
			// ad as kind 2, or shows an overlay message when no ad is loaded.
			progressFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					uiHandler.removeCallbacks(progressRunnable);
					uiHandler.removeCallbacks(hintTimerTask);
					progressFab.setVisibility(View.INVISIBLE);
					progressFab.animate().translationX(0).translationY(0).setDuration(0).start();
					progressValue = 0;
					progressFab.setProgress(progressValue);

					RewardedAdManager rw = parentActivity.getRewardedAd();
					if (rw != null && rw.isAdLoaded()) {
						adRewardPending = true;
						rewardKind = 2;
						rw.showRewardedAd();
					} else {

						HintOverlay hintOverlay = new HintOverlay(host);
						hintOverlay.showHint("4m", "center",host.getString(R.string.noVideoAds),R.id.rlRoot, R.id.rlRoot, 20, true, 100);

					}
				}
			});


		uiHandler.removeCallbacks(hintTimerTask);
		Button btnTool = (Button) host.findViewById(R.id.btnTool);
		Boolean hintState=parentActivity.isNoAds();
		if (hintState) {
			// With no ads, hintCount becomes -1 and hints are unlimited through the hintState
			// branch. startFigure later clamps a stored negative value back to 0.
			hintCount = -1;

			btnTool.setBackgroundResource(R.drawable.comp_btn_hint);
		} 
		// Backgrounds exist for 0 to 3 hints; any other count, including -1, keeps the background
		// set before.
		if (hintCount == 0) {
			btnTool.setBackgroundResource(R.drawable.comp_btn_hint_ad);
		} else if (hintCount == 1) {
			btnTool.setBackgroundResource(R.drawable.comp_btn_hint1);
		} else if (hintCount == 2) {
			btnTool.setBackgroundResource(R.drawable.comp_btn_hint2);
		} else if (hintCount == 3) {
			btnTool.setBackgroundResource(R.drawable.comp_btn_hint3);
		}
		btnTool.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (hintState) {
					focusNextCell(view);
					return;
				}
				// With no hints left, a loaded rewarded ad is shown as kind 1 after the progress
				// bar is stopped and reset; if no ad is loaded, an overlay message appears
				// instead.
				if (hintCount <= 0) {
					RewardedAdManager rw = parentActivity.getRewardedAd();
					if (rw != null && rw.isAdLoaded()) {
						adRewardPending = true;
						rewardKind = 1;
						progressFab.animate().translationX(0).translationY(0).setDuration(0).start();
						uiHandler.removeCallbacks(progressRunnable);
						progressValue = 0;
						progressFab.setProgress(progressValue);

						rw.showRewardedAd();

					} else {

						HintOverlay hintOverlay = new HintOverlay(host);
						hintOverlay.showHint("4m", "center",host.getString(R.string.noVideoAds),R.id.rlRoot, R.id.rlRoot, 20, true, 100);


					}
					return;
				}

				// Using the last hint starts the 5 to 9 minute timer that brings back the progress
				// button.
				hintCount--;
				if (hintCount == 0) {
					view.setBackgroundResource(R.drawable.comp_btn_hint_ad);

					int ranTime = (new Random().nextInt(5) * 60) + (5 * 60);
					uiHandler.removeCallbacks(hintTimerTask);
					uiHandler.postDelayed(hintTimerTask, ranTime * 1000);

				} else if (hintCount == 1) {
					view.setBackgroundResource(R.drawable.comp_btn_hint1);
				} else if (hintCount == 2) {
					view.setBackgroundResource(R.drawable.comp_btn_hint2);
				} else if (hintCount == 3) {
					view.setBackgroundResource(R.drawable.comp_btn_hint3);
				}
				focusNextCell(view);
			}
		});


		// Long press auto-fills every remaining cell, only when CameraCapability.isUnlocked
		// (the debug build's switch).
		btnTool.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (busy) {
					return true;
				}
				if (CameraCapability.isUnlocked()) {
					startFillAnimation(view);
				}
				return true;
			}

		});
	}

	/**
	 * Maps the tap to a board pixel, finds an open cell of the selected color near it, and fills
	 * that cell with its neighbors. For example, with the view and board both 1080 px wide,
	 * lastZoom 2, pan -540 and no offset, a tap at x 540 gives (540 + 540) / 2160 = 0.5, which is
	 * column size/2.
	 */
	private void handleTap(MotionEvent event) {


		if (busy)
			return;
		busy = true;
		fillCount++;

		float viewTranslationX = panX;
		float viewTranslationY = panY;

		touchX = event.getX();
		touchY = event.getY();


		float cellTouchX = (touchX - offsetX - viewTranslationX) / (boardWidth * lastZoom);
		float cellTouchY = (touchY - offsetY - viewTranslationY) / (boardHeight * lastZoom);

		if(puzzle.pixelBitmap==null){
			busy = false;
			return;

		}
		// Clamped to 0..size-1, so taps outside the board probe its nearest edge pixel.
		int cellX = Math.max(Math.min(puzzle.size - 1, (int) (puzzle.size * cellTouchX)), 0);
		int cellY = Math.max(Math.min(puzzle.size - 1, (int) (puzzle.size * cellTouchY)), 0);

		int cellIndex = findCellAt(cellX, cellY, puzzle.pixelBitmap.getWidth());
		if (cellIndex == -1) {
			busy = false;
			return;
		}

		puzzle.fillCell(cellIndex);



		if (puzzle.neighbors.containsKey(cellIndex)) {
			for (int index = 0; index < ((ArrayList) puzzle.neighbors.get(cellIndex)).size(); index++) {
				int cellNo2 = (Integer) ((ArrayList) puzzle.neighbors.get(cellIndex)).get(index);
				if (puzzle.filled[cellNo2]) {
					Log.i("hogehoge", "small:done error");
					continue;
				}
				puzzle.fillCell(cellNo2);
				Log.i("hogehoge", "small:" + cellNo2);


			}

		}

		// Every fill arms the fireworks, but they only play when zoomRunnable finishes, and that
		// runs only after completion.
		fireworksPending = true;
		busy = false;
		refreshCount(selectedIndex);
		invalidate();
	}


	// Looks for an open cell of the selected color at the touched pixel, then on
	// growing rings around it (up, up-right, right, down-right, down, down-left, left, up-left).
	private int findCellAt(int cellX, int cellY, int w) {

		if (puzzle.cellMap == null) {
			return -1;
		}

		// The search radius is a fourteenth of the shorter visible side in bitmap pixels, so it
		// shrinks as zoom grows. For example, a 1080 x 1920 view at fitScale 1 and zoom 2 sees 540
		// pixels, so loopMax is 38 and d runs from 1 to 37.
		float scale=fitScale*zoom;
		float minSize = Math.min(viewWidth/scale,viewHeight/scale);
		int loopMax = (int)((minSize/7f)/2);

		int cellNo = selectableCellAt(cellX, cellY, w);
		if (cellNo != -1) {
			return cellNo;
		}

		// Only eight points are probed per distance, along the eight rays, not every pixel on the
		// ring.
		for (int d = 1; d < loopMax; d++) {
			cellNo = selectableCellAt(cellX, cellY + d, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX + d, cellY + d, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX + d, cellY, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX + d, cellY - d, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX, cellY - d, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX - d, cellY - d, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX - d, cellY, w);
			if (cellNo != -1) {
				return cellNo;
			}
			cellNo = selectableCellAt(cellX - d, cellY + d, w);
			if (cellNo != -1) {
				return cellNo;
			}
		}

		return -1;
	}

	// Returns the cell at the pixel if it is open and of the selected color, else -1.
	private int selectableCellAt(int x, int y, int w) {
		int max = w - 1;
		// Both axes are bounded by w, so the cell map is read as w by w.
		if (x < 0 || x > max || y < 0 || y > max) {
			return -1;
		}
		int cellNo = puzzle.cellMap[y * w + x];
		// A map value of 0x00FFFFFF is treated as no cell; filled and skipped cells are not
		// selectable.
		if (cellNo == 0x00FFFFFF || puzzle.filled[cellNo] || puzzle.skipped[cellNo]) {
			return -1;
		}
		if (((Integer) puzzle.colorIndexByNumber.get(puzzle.cellNumbers[cellNo])).intValue() == selectedIndex) {
			return cellNo;
		}
		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the host unless busy; false is returned either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (busy) {
				return false;
			}
			host.finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resetting a button's background replaces its drawable, so mutate and the color filter are
	 * reapplied to every button in the loop. The whole call is ignored while busy.
	 */
	private void selectButton(View view) {

		if (busy)
			return;

		for (int i = 0; i < puzzle.colors.size(); i++) {
			Button btn = (Button) colorButtons.get(i);
			if (btn == view) {
				if (view.equals("OK")) {
					continue;
				}

				((PushButton) colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_big);

				selectedIndex = i;
				if (patternMode) {
					Log.i("hogehoge", "ppppattern:" + i);
					puzzle.highlightColor(i);

				}


			} else {
				((PushButton) colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_small);
			}
			((PushButton) colorButtons.get(i)).getBackground().mutate();
			((PushButton) colorButtons.get(i)).getBackground().setColorFilter(((Integer) puzzle.colors.get(i)).intValue(), PorterDuff.Mode.MULTIPLY);

		}
		invalidate();


	}

	/**
	 * Runs once per completion, with the completion button's visibility as the guard. It stops the
	 * hint timers, saves the SVG, shows the completion button, hides the grid toggle, records the
	 * completion and starts the zoom-out.
	 */
	private void finishColoring() {

		uiHandler.removeCallbacks(progressRunnable);
		uiHandler.removeCallbacks(hintTimerTask);
		Button btn = (Button) host.findViewById(R.id.btnComp);
		if (btn.getVisibility() == View.VISIBLE) {
			return;
		}

		puzzle.saveSvg(fileName + ".svg",host);

		Button completeButton = (Button) host.findViewById(R.id.btnComp);
		Log.i("hogehoge", "ccccomp");
		completeButton.setVisibility(View.VISIBLE);

		ToggleButton togGrid = (ToggleButton) host.findViewById(R.id.togGridShowHide);
		togGrid.setVisibility(View.INVISIBLE);
		CompletionStore.markSvgCompleted(fileName);

		startZoomAnimation();




	}

	private void updateTextSize(float scale) {
		// Base number size is half the scale; onDraw overrides it for each cell.
		numberPaint.setTextSize(scale * 0.5f);
		numberPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Draws the minimap: the frame image, the whole pixel bitmap shrunk into thumbRect, and then
	 * the viewport frame.
	 */
	private void drawPreview(Canvas canvas) {

		fillPaint.setAlpha(255);
		canvas.drawBitmap(previewBitmap, previewSrc, previewDst, fillPaint);
		canvas.drawBitmap(puzzle.pixelBitmap, srcRect, thumbRect, fillPaint);
		drawSelection(canvas);


	}

	private void drawSelection(Canvas canvas) {
		float scale = fitScale * zoom;
		float boardWidth1 = puzzle.size * scale;
		float boardHeight1 = puzzle.size * scale;
		// The visible area in board-canvas pixels, taken from the same offset and clamped pan that
		// onDraw draws with.
		float viewportLeft = -(offsetX + panXTarget);
		float viewportTop = -(offsetY + panYTarget);
		float viewportRight = viewportLeft + viewWidth;
		float viewportBottom = viewportTop + viewHeight;

		float margin = density * 5;
		float inset = 0.4f * margin;

		float left = margin + inset;
		float top = margin + inset;
		float right = margin + layoutSize - inset * 2.5f;
		float bottom = margin + layoutSize - inset * 2.5f;
		float layerWidth = right - left;
		float layerHeight = bottom - top;

		// Maps the viewport to the minimap and clamps it there. With density 3, margin is 15,
		// inset 6, and the layer runs from 21 to 210, so it is 189 wide; a viewport over the left
		// half spans x 21 to 115.5.
		float startX = Math.max(viewportLeft / boardWidth1 * layerWidth + left, left);
		float startY = Math.max(viewportTop / boardHeight1 * layerHeight + top, top);
		float endX = Math.min(layerWidth * (viewportRight / boardWidth1) + left, right);
		float endY = Math.min(layerHeight * (viewportBottom / boardHeight1) + top, bottom);

		strokePaint.setStrokeWidth(3f);
		strokePaint.setColor(Color.argb(0xff, 0xff, 0xc8, 0x00));

		// A colored 3 px frame, then two black 1 px frames 1.5 px outside and inside it.
		canvas.drawRect(startX, startY, endX, endY, strokePaint);

		strokePaint.setStrokeWidth(1f);
		strokePaint.setColor(Color.argb(0xff, 0x00, 0x00, 0x00));

		canvas.drawRect(startX - 1.5f, startY - 1.5f, endX + 1.5f, endY + 1.5f, strokePaint);
		canvas.drawRect(startX + 1.5f, startY + 1.5f, endX - 1.5f, endY - 1.5f, strokePaint);
	}

	private void drawNumber(Canvas canvas, int x, int y, String text) {
		canvas.drawText(text, x, y, numberPaint);
	}



	/**
	 * stop and selectDrawable(0) rewind the animation so every run starts at the first frame; the
	 * end callback hides the view and opens the completion popup.
	 */
	private void startFireworks() {
		ImageView fireworks = (ImageView) host.findViewById(R.id.iv_fireworks);
		fireworks.setVisibility(View.VISIBLE);
		fireworks.setBackgroundResource(R.drawable.animation_list);
		fireworksDrawable = (AnimationDrawable) fireworks.getBackground();

		fireworksDrawable.setCallback(new AnimationEndCallback(fireworksDrawable, fireworks) {

			@Override
			public void onAnimationEnd() {
				if(fireworksDrawable.isRunning()) {
					fireworksDrawable.stop();

				}
				fireworks.setVisibility(View.INVISIBLE);


				showCompletePopup();

			}
		});


		fireworksDrawable.stop();
		fireworksDrawable.selectDrawable(0);

		fireworksDrawable.start();

		Log.i("hogehoge", "firework:start");

	}

	private void init(Context context) {

		host = (AppCompatActivity) context;




		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

	}



	/**
	 * Runs on the worker thread. It chooses the bitmap size, loads the SVG into the model, then
	 * posts the paints, rects and zoom setup to the main thread.
	 */
	private void initBoard() {

		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(0xff, 0xff, 0x0, 0xff));
		fillPaint.setAntiAlias(true);
		fillPaint.setFilterBitmap(true);

		Log.i("hogehoge", "id:" + puzzleId + " path:" + filePath + " name:" + fileName);

		long mem = FeatureFlags.availableMemory(host);
		bitmapSize = 1080;
		// Falls back to 720 px when less memory is available than ten 1080 x 1080 ARGB bitmaps,
		// which is 46,656,000 bytes.
		if (mem < bitmapSize * bitmapSize * 4 * 10) {
			bitmapSize = 720;
		}

		fitScale = baseScale * viewWidth / bitmapSize;
		if (puzzle == null || puzzle.pixelBitmap == null) {

			puzzle = new FeatureFlags(host, bitmapSize, fitScale);
		}

		puzzle.loadSvg(fileName + ".svg");

		// A failed load finishes the host; the main-thread setup below is still posted.
		if (puzzle.pixelBitmap == null) {

			host.finish();

		}


		uiHandler.post(new Runnable() {

			@Override
			public void run() {

				LinearLayout linearLayout1 = (LinearLayout) Zoom_view_svg.this.host.findViewById(R.id.llBtn);
				linearLayout1.removeAllViews();


				srcRect = new Rect(0, 0, bitmapSize, bitmapSize);
				dstRect = new Rect(0, 0, (int) (bitmapSize * fitScale), (int) (bitmapSize * fitScale));
				boardWidth = bitmapSize * fitScale;
				boardHeight = bitmapSize * fitScale;

				numberPaint = new Paint();
				numberPaint.setStyle(Paint.Style.FILL);
				numberPaint.setAntiAlias(false);
				numberPaint.setColor(Color.argb(0xff, 0, 0, 0));

				strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(3f);
				strokePaint.setAntiAlias(false);
				strokePaint.setColor(Color.argb(0xff, 0, 0xc8, 0));

				// fitZoom = viewWidth / (bitmapSize * fitScale), which is 1 while baseScale is 1.
				fitZoom = viewWidth / boardWidth;
				zoom = fitZoom;
				updateTextSize(fitScale);

				density = host.getResources().getDisplayMetrics().density;
				layoutSize = 70 * density;
				computeRects();

				float tar = Math.min(viewWidth, viewHeight);

				// Grows 5 px per 240 dp above 360 dp on the shorter side and is clamped to 10..20.
				// For example, 360 dp gives 10, 600 dp gives 15, and 840 dp or more gives 20.
				touchSlop = (int) (10 + (((tar / density) - 360f) / 240f) * 5);
				touchSlop = Math.max(10, touchSlop);
				touchSlop = Math.min(20, touchSlop);


				if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				busy = false;
				invalidate();
			}
		});




	}

	private void computeRects() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes the frame at its file size, so previewSrc covers its real pixels.
		options.inScaled = false;
		previewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, options);
		previewSrc = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());

		float margin = density * 5;
		previewDst = new Rect((int) margin, (int) margin, (int) (layoutSize + margin), (int) (layoutSize + margin));
		float inset = 0.4f * margin;
		// The thumbnail uses a 2.5 x inset on the right and bottom, as drawSelection does.
		thumbRect = new Rect((int) (margin + inset), (int) (margin + inset), (int) (margin + layoutSize - inset * 2.5f), (int) (margin + layoutSize - inset * 2.5f));
	}



	/**
	 * Clears all fills in the model and restores every color label and button, the hidden
	 * completion button and the grid toggle.
	 */
	private void resetCells() {

		puzzle.reset();

		// Builds the buttons if none exist yet, as when a picture opened already complete never
		// ran buildTask; dirty then lets a later completion vibrate and lets pause save.
		if (countLabels == null) {
			setupButtons();
			dirty = true;
		}
		for (int i2 = 0; i2 < puzzle.colors.size(); i2++) {

			((TextView) countLabels.get(i2)).setVisibility(View.VISIBLE);
			((PushButton) colorButtons.get(i2)).setVisibility(View.VISIBLE);
			((TextView) countLabels.get(i2)).setBackgroundColor(0xffffffff);
			((TextView) countLabels.get(i2)).setTextColor(0xff000000);
			((PushButton) colorButtons.get(i2)).setText(String.valueOf(i2));
			refreshCount(i2);
		}
		refreshCount(0);
		Button completeButton = (Button) host.findViewById(R.id.btnComp);
		completeButton.setVisibility(View.INVISIBLE);

		ToggleButton togGrid = (ToggleButton) host.findViewById(R.id.togGridShowHide);
		togGrid.setVisibility(View.VISIBLE);
		invalidate();
	}

	private void startFillAnimation(View view) {

		final Button btn = (Button) host.findViewById(R.id.btnComp);
		// refreshCount(0) runs first and can itself finish the picture; the visibility check right
		// after catches that.
		refreshCount(0); 
		if (btn.getVisibility() == View.VISIBLE) {
			return;
		}


		// The list is built only when no fill is running; a second long press just restarts the
		// 100 ms delay on the existing list.
		if (sortedCells == null) {
			fireworksPending=true;
			sortedCells = new ArrayList();

			for (int index = 0; index < puzzle.filled.length; index++) {
				if (puzzle.filled[index]) {
					continue;
				} else if (puzzle.skipped[index]) {
					continue;
				}
				
				int [] array = new int[3];
	
				// Bands are the center times 10 divided by puzzle.size, truncated; for example, a
				// center of 540 with size 1080 gives 5.
				array[0] = (int) ((puzzle.cellCenters[index * 3] * 10) / puzzle.size);
				array[1] = (int) ((puzzle.cellCenters[index * 3 + 1] * 10) / puzzle.size);
				array[2] = index;
				sortedCells.add(array);

			}



			// Sorts by y band and then x band, so the auto-fill sweeps top to bottom and left to
			// right.
			Collections.sort(sortedCells, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {

					int[] val1 = (int[]) o1;
					int[] val2 = (int[]) o2;
					if (val1[1] < val2[1]) {
						return -1;
					} else if (val1[1] > val2[1]) {
						return 1;
					}
					if (val1[0] < val2[0]) {
						return -1;
					} else if (val1[0] > val2[0]) {
						return 1;
					}
					return 0;

				}
			});

		}

		uiHandler.removeCallbacks(fillRunnable);
		uiHandler.postDelayed(fillRunnable, 100);

	}

	/**
	 * Shows the completion popup with back, close, info, video, picture, download and reset
	 * actions. Most actions are ignored while busy.
	 */
	private void showCompletePopup() {

		Activity activity = host;
		PopupDialog popup = new PopupDialog(activity);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.popup_comp, null);

		View ll1 = popupView.findViewById(R.id.ll1);
		View info = popupView.findViewById(R.id.btnInfo);
		View shareVideo = popupView.findViewById(R.id.btnShareVideo);
		View sharePicture = popupView.findViewById(R.id.btnSharePicture);
		View downloadPicture = popupView.findViewById(R.id.btnDownloadPicture);
		View reset = popupView.findViewById(R.id.btnReset);
		View back = popupView.findViewById(R.id.btnBack);
		View popup_close2 = popupView.findViewById(R.id.btnClose);
		// The ll1 row shows only when the model has at least three pages.
		if(puzzle.pages==null||puzzle.pages.size()<3){
			ll1.setVisibility(View.GONE);
		}else{
			ll1.setVisibility(View.VISIBLE);
		}


		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				host.finish();
			}
		});

		popup_close2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
			}
		});

		// A puzzleId of -1 hides reset, and -2 hides info.
		if(puzzleId==-1){
			reset.setVisibility(View.INVISIBLE);
		}

		if (puzzleId != -2 && FigureShareHelper.hasInfo(fileName,activity)) {
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popup.getPopup().isShowing()) {
						popup.getPopup().dismiss();
					}
					FigureShareHelper.showInfo(fileName, activity);
				}
			});
		} else {
			info.setVisibility(View.GONE);
		}

		shareVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}

				Boolean isNoAds =  parentActivity.isNoAds();

				File videoFile = new File(AppStorage.getRootPath() + "share/" + fileName + ".mp4");
				RewardedAdManager rw = parentActivity.getRewardedAd();

				// Asks for an ad first only when ads are on, at least two pictures are completed,
				// no video file exists yet, and the ad manager has not failed to load. Otherwise
				// the video is built right away on the worker.
				if (!isNoAds && CompletionStore.loadCompletedSvg().size() >= 2 && !videoFile.exists() && rw != null && !rw.hasFailedToLoad()) {
					showAdPopup();
				}else{



		if (host != null && !host.isFinishing()) {
			if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(host);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("...");
			progressDialog.show();
			busy = true;
			handler.removeCallbacks(shareVideoTask);
			handler.postDelayed(shareVideoTask, 0);
		}
				}


			}
		});

		sharePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}

				// Exports the 720 px PNG first; shareImage relies on the resulting
				// fileName_720.png name.
				puzzle.exportPng(fileName + ".svg", 720, false);
				shareImage(fileName + "_720.png");


			}
		});

		downloadPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				puzzle.exportPng(fileName + ".svg", 720, true);
				// From Android R only a plain confirmation is shown; earlier versions name the
				// share folder path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();

				} else {
					String path = AppStorage.getRootPath()+"share";
					Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_downloaded_at, path), Toast.LENGTH_LONG).show();
				}


			}
		});


		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(busy){
					return;
				}

			// A short press only explains; the reset itself needs the long press below.
			Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();

			}
		});
		reset.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				if (host != null && !host.isFinishing()) {
					if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = new ProgressDialog(host);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(".");
					progressDialog.show();
					busy = true;
					uiHandler.removeCallbacks(completeTask);
					uiHandler.postDelayed(completeTask, 100);
				}
				return true;
			}
		});

		popup.setContentView(popupView);
		popup.setGravity(Gravity.CENTER);
		popup.setWidthRatio(-1.0);
		popup.show(R.id.rlRoot);
		popup.setCancelOnTouchOutside(true);

	}

	/**
	 * Called only from the video path, which has already checked that the ad manager is non-null.
	 */
	private void showAdPopup() {

		RewardedAdManager rw = parentActivity.getRewardedAd();

		PopupDialog popup = new PopupDialog(host);
		LayoutInflater layoutInflater = host.getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.popup_make_video_ad, null);

		View popup_btnVideo = popupView.findViewById(R.id.btnVideo);
		View popup_exit3 = popupView.findViewById(R.id.btnCancel);
		videoLoadingText = (TextView) popupView.findViewById(R.id.txtloading);

		// The loading text stays blank when online with an ad ready; otherwise it tells the user
		// the video is still loading.
		if (AppStorage.isOnline(host) && rw.isAdLoaded()) {


			videoLoadingText.setText(" ");
		} else {
			videoLoadingText.setText(host.getString(R.string.watchVideo_loading));
		}





		popup_btnVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}


				if (rw != null && rw.isAdLoaded()) {
					adRewardPending = true;
					rewardKind = 3;
					rw.showRewardedAd();

				} else {

					HintOverlay hintOverlay = new HintOverlay(host);
					hintOverlay.showHint("4m", "center",host.getString(R.string.noVideoAds),R.id.rlRoot, R.id.rlRoot, 20, true, 100);


				}

			}
		});

		popup_exit3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				// Cancel returns to the completion popup.
				showCompletePopup();
			}
		});

		popup.setContentView(popupView);
		popup.setGravity(Gravity.CENTER);
		popup.setWidthRatio(-1.0);
		popup.getPopup().setOutsideTouchable(true);
		popup.getPopup().setFocusable(true);
		popup.show(R.id.rlRoot);


	}


	private void startZoomAnimation() {
		if (puzzle.pixelBitmap == null) {
			return;
		}
		// The step is a thirtieth of the distance to fitZoom but always at least 0.1 downward. For
		// example, zoom 10 toward fit 1 gives -0.3, and zoom 2 gives -0.1.
		zoomStep = (fitZoom - zoom) / 30;
		zoomStep = Math.min(zoomStep, -0.1f);
		uiHandler.removeCallbacks(zoomRunnable);
		uiHandler.postDelayed(zoomRunnable, 10);


	}

	private void startProgressAnimation() {

		// The bar restarts from zero and its first tick comes after one second.
		progressValue = 0;
		progressFab.setProgress(progressValue);
		uiHandler.removeCallbacks(progressRunnable);
		uiHandler.postDelayed(progressRunnable, 1000);

	}




	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Switches to a hardware layer once, on the first draw.
		if (!layerSet) {
			layerSet = true;
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
		viewWidth = getWidth();
		viewHeight = getHeight();
		if (busy) {
			return;
		}
		// With no model or bitmap, starts load stage one and returns, because busy is now set.
		if (puzzle==null||puzzle.pixelBitmap == null) {
			if (host == null || host.isFinishing()) {
				return;
			}
			if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(host);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(".");
			progressDialog.show();
			busy = true;

			long allnow = Runtime.getRuntime().totalMemory();
			double su = ((double) allnow);
			double totalMemory = su / 1000000;
			long usedMemory2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			double su2 = ((double) usedMemory2);
			double usedMemory = su2 / 1000000;
			long freeMemory2 = Runtime.getRuntime().freeMemory();
			double su3 = ((double) freeMemory2);
			double freeMemory = su3 / 1000000;
			su = Runtime.getRuntime().maxMemory();
			double MaxMemory = su / 1000000;

			Log.i("hogehoge", ":" + String.format("java 1(MB) allnow:%.1f used:%.1f free:%.1f all:%.1f", totalMemory, usedMemory, freeMemory, MaxMemory));

			handler.removeCallbacks(loadTask);
			handler.postDelayed(loadTask, 0);

		}


		if (busy) {
			return;
		}

		// Clamps both factors to 1..30 times fitZoom before computing the offset.
		zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
		lastZoom = Math.max(minZoom * fitZoom, Math.min(lastZoom, maxZoom * fitZoom));

		// Keeps the board point under the pinch focus fixed as zoom goes from lastZoom to zoom.
		// For example, touch 500 with no pan, lastZoom 1 and zoom 2 gives offsetX = 500 - 1000 =
		// -500.
		float targetTouchX = -offsetX + touchX - panX;
		float targetTouchY = -offsetY + touchY - panY;


		offsetX = ((touchX) / viewWidth) * viewWidth - (targetTouchX / (boardWidth * lastZoom) * (boardWidth * zoom) + panX);
		offsetY = viewHeight * (touchY / viewHeight) - (targetTouchY / (boardHeight * lastZoom) * (boardHeight * zoom) + panY);

		panXTarget = panX;
		panYTarget = panY;


		// Stops the board's left edge from moving right of the view and its right edge from moving
		// left of it; when the board is narrower than the view, the margin centers it.
		float marginX = Math.max((viewWidth - boardWidth * zoom) / 2, 0);
		float spaceLeft = offsetX + panX;
		if (0 < spaceLeft) {
			panXTarget = -offsetX;
		}
		float spaceLeft2 = panX + offsetX + boardWidth * zoom;
		if (spaceLeft2 < viewWidth - marginX) {
			panXTarget = (viewWidth - offsetX - boardWidth * zoom - marginX);
		}

		float marginY = Math.max((viewHeight - boardHeight * zoom) / 2, 0);
		float spaceTop = offsetY + panY;
					// The top edge may not come below layoutSize, which keeps room for the
					// minimap.
					spaceTop -= layoutSize;
		if (0 < spaceTop) {
			panYTarget = -offsetY + layoutSize;
		}
		spaceTop = panY + offsetY + boardHeight * zoom;
		if (spaceTop <= viewHeight - marginY) {
			panYTarget = (viewHeight - offsetY - boardHeight * zoom - marginY	);
		}

		// Recorded here so the next frame starts the focus math from this zoom.
		lastZoom = zoom;





		canvas.save();
		canvas.translate(offsetX, offsetY);
		canvas.scale(zoom, zoom);
		// The net mapping is screen = offset + panTarget + zoom * point, so numbers below are
		// drawn in unzoomed board-canvas units.
		canvas.translate(panXTarget / zoom, panYTarget / zoom);

		// Visible area in bitmap pixels, padded by one pixel on each side.
		float wid = (viewWidth) / (fitScale * zoom);
		float hig = (viewHeight) / (fitScale * zoom);

		float sx = -(offsetX + panXTarget) / (fitScale * zoom);
		float sy = -(offsetY + panYTarget) / (fitScale * zoom);
		float top = sy - 1;
		float bottom = sy + hig + 1;
		float left = sx - 1;
		float right = sx + wid + 1;




		if (puzzle == null) {
			return;
		}
		else if (puzzle.pixelBitmap == null) {
			return;
		} else {
			canvas.drawBitmap(puzzle.pixelBitmap, srcRect, dstRect, fillPaint);
		}



		if (busy)
			return;
		// Once the bitmap exists but the cells do not, starts load stage two, unless the picture
		// was opened already complete.
		if (puzzle.cellMap == null) {
			if (completed) {
				return;
			}
			if (host == null || host.isFinishing()) {
				return;
			}
			if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(host);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("..");
			progressDialog.show();
			busy = true;
			handler.removeCallbacks(buildTask);
			handler.postDelayed(buildTask, 0);

		}

		if (busy)
			return;

		// Converts the visible bounds to cellCenters units, so only numbers inside the view are
		// drawn.
		left *= fitScale;
		right *= fitScale;
		top *= fitScale;
		bottom *= fitScale;

		// Caps the number's on-screen size at 199 px and never exceeds the cell's diameter;
		// numbers of the selected color are drawn red.
		float maxTextSize = 199f / zoom;
		for (int index = 0; index < puzzle.filled.length; index++) {

			if (puzzle.filled[index]) {
				continue;
			} else if (puzzle.skipped[index]) {
				continue;
			}
			if ((puzzle.cellCenters[index * 3] < left)) {
				continue;
			}
			if (right < (puzzle.cellCenters[index * 3])) {
				continue;
			}
			if (puzzle.cellCenters[index * 3 + 1] < top) {
				continue;
			}
			if (bottom < (puzzle.cellCenters[index * 3 + 1])) {
				continue;
			}



			float diameter = puzzle.cellCenters[index * 3 + 2];

			int color = puzzle.cellNumbers[index];
			float px = puzzle.cellCenters[index * 3];
			float py = puzzle.cellCenters[index * 3 + 1];

			int value = (Integer) puzzle.colorIndexByNumber.get(color);

			if (value == selectedIndex) {
				numberPaint.setColor(0xffff0000);
			} else {
				numberPaint.setColor(0xff000000);
			}

			numberPaint.setTextSize(Math.min(maxTextSize, diameter));


			drawNumber(canvas, (int) (px), (int) (py), String.valueOf(value));
		}

		canvas.restore();



		// The minimap shows while less than 90% of the board width is visible, which is zoom above
		// about 1.11 when fitZoom is 1. The back button is hidden while it is shown.
		if ((boardWidth / fitScale) * 0.9 > wid) {
			drawPreview(canvas);
			host.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);



		} else {
			host.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		}


	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (busy) {
			return true;
		}

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			// Syncs the pan with the drawn, clamped values and records the finger's offset from
			// them.
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				touchMode = modeNone;

				panX = panXTarget;
				panY = panYTarget;
				lastPanX = panX;
				lastPanY = panY;

				touchOffsetX = event.getX() - lastPanX;
				touchOffsetY = event.getY() - lastPanY;

				break;
			case MotionEvent.ACTION_MOVE:
				if (!multiTouch) {
					touchMode = modeDrag;
					panX = event.getX() - touchOffsetX;
					panY = event.getY() - touchOffsetY;
					// Moves only once the finger has traveled past touchSlop from the down point;
					// until then the pan is held.
					pinchDistance = Math.sqrt(Math.pow(event.getX() - (touchOffsetX + lastPanX), 2) + Math.pow(event.getY() - (touchOffsetY + lastPanY), 2));
					if (touchSlop < pinchDistance) {
						dragging = true;
					} else {
						panX = lastPanX;
						panY = lastPanY;
					}

				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				multiTouch = true;
				touchMode = modeZoom;

				// The midpoint of the first two pointers becomes the zoom focus used by onDraw.
				touchX = (event.getX(0) + event.getX(1)) / 2.0f;
				touchY = (event.getY(0) + event.getY(1)) / 2.0f;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (patternMode) {
					invalidate();
				}
				touchMode = modeNone;
				break;
			case MotionEvent.ACTION_UP:
				// A tap needs no second finger in the gesture and either no move or a drag under
				// 10 px.
				if ((touchMode == modeNone || (touchMode == modeDrag && pinchDistance < 10)) && !multiTouch) {
					handleTap(event);
				}
				touchMode = modeNone;
				dragging = false;

				lastPanX = panX;
				lastPanY = panY;
				touchDeltaX = 0;
				touchDeltaY = 0;
				break;
		}

		// The scale detector only receives events once a second pointer has set zoom mode.
		if (touchMode == modeZoom) {
			scaleDetector.onTouchEvent(event);
		}


		// Redraws during drag or pinch only while zoomed in. At exactly fitZoom the board is
		// recentered with all offsets cleared, so it cannot be panned at fit.
		if (((touchMode == modeDrag && dragging) || touchMode == modeZoom) && fitZoom < zoom) {
			invalidate();
		} else if (zoom == fitZoom) {

			if (!multiTouch) {
				touchX = 0;
				touchY = 0;
			}


			if (puzzle.pixelBitmap == null) {
				host.finish();
				return true;
			}

			float boardCenterX = puzzle.size / 2f;
			float boardCenterY = puzzle.size / 2f;
			panX = (-boardCenterX * fitScale * zoom + viewWidth / 2);
			panY = (-boardCenterY * fitScale * zoom + viewHeight / 2);
			offsetX = 0;
			offsetY = 0;
			panXTarget = panX;
			panYTarget = panY;
			lastPanX = panX;
			lastPanY = panY;
			lastZoom = zoom;
			invalidate();
		}
		return true;
	}

	public TextView getPopup_video_txt() {
		return videoLoadingText;
	}

	/**
	 * Centers the first open, unskipped cell whose cellNumbers value equals the selected entry of
	 * puzzle.colors, at the current zoom; nothing moves if no cell matches. Centers are already in
	 * canvas units, so only zoom scales them.
	 */
	private void focusNextCell(View view) {

		if (busy) {
			return;
		}

		if (puzzle.pixelBitmap == null) {
			return;
		}

		int targetNumber = (Integer) puzzle.colors.get(selectedIndex);

		for (int cellNo = 0; cellNo < puzzle.cellNumbers.length; cellNo++) {
			if (puzzle.filled[cellNo]) {
				continue;
			} else if (puzzle.skipped[cellNo]) {
				continue;
			}
			if (targetNumber != puzzle.cellNumbers[cellNo]) {
				continue;
			}

			float cx = puzzle.cellCenters[cellNo * 3];
			float cy = puzzle.cellCenters[cellNo * 3 + 1];


			touchX = 0;
			touchY = 0;



			panX = (-cx * zoom + viewWidth / 2);
			panY = (-cy * zoom + viewHeight / 2);
			offsetX = 0;
			offsetY = 0;
			panXTarget = panX;
			panYTarget = panY;
			lastPanX = panX;
			lastPanY = panY;
			lastZoom = zoom;
			invalidate();


			break;

		}

	}

	/**
	 * Does nothing with no ads; otherwise starts the progress bar, which offers a rewarded hint.
	 */
	private Runnable hintTimerTask = new Runnable() {
		@Override
		public void run() {

			Boolean hintState=parentActivity.isNoAds();
			if (hintState) {
				return;
			}

			startProgressAnimation();

		}
	};


	/**
	 * Writes "filled/total" for color i. When they match, for example 12/12, it inverts the label,
	 * shows OK, hides the column, and either selects the first unfinished color or finishes the
	 * picture.
	 */
	private void refreshCount(int i) {
		((TextView) countLabels.get(i)).setText(puzzle.cellCounts.get(i) + "/" + puzzle.cellTotals.get(i));
		updateTotalCount();
		if (((Integer) puzzle.cellCounts.get(i)).intValue() == ((Integer) puzzle.cellTotals.get(i)).intValue()) {
			((TextView) countLabels.get(i)).setBackgroundColor(0xff000000);
			((TextView) countLabels.get(i)).setTextColor(0xffffffff);
			((PushButton) colorButtons.get(i)).setText("OK");
			// Vibrates 300 ms only when the column was still visible and the cells have been
			// built, so a color vibrates once when it becomes complete.
			if (((TextView) countLabels.get(i)).getVisibility() == View.VISIBLE && dirty) {
				if (vibrationEnabled) {
					Vibrator vib = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(300);
				}
			}
			((TextView) countLabels.get(i)).setVisibility(View.GONE);
			((PushButton) colorButtons.get(i)).setVisibility(View.GONE);
			// Returns while the buttons are still being built, so selection and completion wait
			// for the full set.
			if (colorButtons.size() != puzzle.colors.size()) {
				return;
			}

			boolean isFinish=true;
			for(int index=0;index<puzzle.colors.size();index++){
				if(((Integer) puzzle.cellCounts.get(index)).intValue()!=((Integer) puzzle.cellTotals.get(index)).intValue()){
					isFinish=false;
					selectButton((View) colorButtons.get(index));
					break;
				}
			}
			if(isFinish){
				finishColoring();
			}

		}

	}

	/**
	 * Shows totals with a floored percentage, for example 37/120 gives 30%. With a total of 0 the
	 * division yields NaN, which casts to 0.
	 */
	private void updateTotalCount() {

		int counter = 0;
		int total = 0;
		for (int index = 0; index < puzzle.cellCounts.size(); index++) {
			counter += (Integer) puzzle.cellCounts.get(index);
			total += (Integer) puzzle.cellTotals.get(index);

		}
		TextView txt = (TextView) host.findViewById(R.id.txtTotalCount);
		txt.setText(counter + "/" + total + "(" + (int) Math.floor((double) counter * 100 / (double) total) + "%)");
		if (autoSave) {
			if (fillCount % 50 == 0) {
				if (10 < fillCount && FeatureFlags.countSaved(fileName) < puzzle.pages.size()) {
					puzzle.saveText(fileName + ".txt");
				}
			}
		}

		// Each update pushes back the 5 to 9 minute hint timer while at most one hint is left.
		if (hintCount <= 1) {
			int ranTime = (new Random().nextInt(5) * 60) + (5 * 60);
			uiHandler.removeCallbacks(hintTimerTask);
			uiHandler.postDelayed(hintTimerTask, ranTime * 1000);

		}

	}

	public void setParentActivity(ColorByNumberActivity colorByNumberActivity) {
		parentActivity = colorByNumberActivity;
	}

	/**
	 * Frees the model and the minimap frame and removes the color columns; callers must not draw
	 * the board afterwards without loading again.
	 */
	public void release() {

		if (puzzle != null)
			puzzle.release();
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		((LinearLayout)host.findViewById(R.id.llBtn)).removeAllViews();


	}

	public void pause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(host);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Persists the hint count before the state is torn down.
		editor.putInt("toolCounter", hintCount);
		editor.commit();

		uiHandler.removeCallbacks(completeTask);
		handler.removeCallbacks(loadTask);
		uiHandler.removeCallbacks(zoomRunnable);
		uiHandler.removeCallbacks(fillRunnable);
		handler.removeCallbacks(buildTask);
		handler.removeCallbacks(shareVideoTask);
		uiHandler.removeCallbacks(shareVideoTask);
		uiHandler.removeCallbacks(progressRunnable);
		uiHandler.removeCallbacks(hintTimerTask);

		if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The worker quits from its own queue, after tasks already posted to it. The task it is
		// running ends before the board is saved and released, and what that task posted back is
		// dropped with the board; the next draw loads it again.
		HandlerThread worker = workerThread;
		handler.post(new Runnable() {

			@Override
			public void run() {
				workerThread.quit();
				workerThread = null;
			}
		});
		try {
			// Blocks the main thread until the worker has run its queued tasks and quit.
			worker.join();
		} catch (InterruptedException e) {
		}
		// Drops everything still queued on the main thread, including UI halves posted by worker
		// tasks.
		uiHandler.removeCallbacksAndMessages(null);

		busy = false;


		// Saves progress and a 240 export with no color highlighted, and only after cells were
		// built.
		if (dirty) {
			if (puzzle.pages != null && FeatureFlags.countSaved(fileName) <= puzzle.pages.size()) {
				puzzle.saveText(fileName + ".txt");
				puzzle.highlightColor(-1);
				puzzle.exportVideo(fileName+".svg", host, 240);
			}
			dirty = false;
		}
		// Keeps the model while a rewarded ad is pending.
		if(!adRewardPending){
			release();
		}

	}


	public void startFigure(int id, String uniq_id, String url_or_dir) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(host);
		vibrationEnabled = sharedPref.getBoolean("flagVibration", true);
		// Defaults to 2 hints and clamps a stored -1 from the no-ads mode back to 0.
		hintCount = sharedPref.getInt("toolCounter", 2);
		hintCount = Math.max(0, hintCount);
		View fire=host.findViewById(R.id.iv_fireworks);
		fire.setVisibility(View.INVISIBLE);

		// A new worker per start; pause quits it, so startFigure must run again before the next
		// load.
		workerThread = new HandlerThread("other");
		workerThread.start();
		handler = new Handler(workerThread.getLooper());
		handler.removeCallbacks(loadTask);
		handler.removeCallbacks(buildTask);

		adRewardPending=false;
		puzzleId = id;
		fileName = uniq_id;
		filePath = url_or_dir;


		Button completeButton = (Button) host.findViewById(R.id.btnComp);
		completeButton.setVisibility(View.INVISIBLE);
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				showCompletePopup();
			}
		});
		((Button) host.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				host.finish();
			}
		});
		ToggleButton toggle = (ToggleButton) host.findViewById(R.id.togGridShowHide);


		toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Undoes the toggle while busy, so the checked state stays in step with
				// patternMode.
				if (busy) {
					((ToggleButton)view).toggle();
					return;
				}

				ToggleButton btn = (ToggleButton) view;
	if (puzzle==null) {
		return;
	}

				busy=true;
				if (btn.isChecked()) {
					patternMode = true;

					puzzle.highlightColor(selectedIndex);
				} else {
					patternMode = false;

					puzzle.highlightColor(-1);
				}
				busy=false;
				invalidate();
			}
		});

		toggle.setVisibility(View.VISIBLE);

		// Opens in pattern mode with the toggle checked.
		toggle.setChecked(true);
		patternMode = true;
		invalidate();


		// An already completed picture shows the completion button right away; completed also
		// stops onDraw from starting the build stage.
		if (CompletionStore.loadCompletedSvg().contains(uniq_id)) {


			completed =true;
			completeButton.setVisibility(View.VISIBLE);
			ToggleButton togGrid = (ToggleButton) host.findViewById(R.id.togGridShowHide);
			togGrid.setVisibility(View.INVISIBLE);
		}

	}

	public void onRewardEarned() {

		if (host != null && !host.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Kind 1 grants exactly one hint; kind 2 grants max(3, count + 2), so 0 becomes 3 and 2
		// becomes 4. Both save the new count.
		if (rewardKind == 1 || rewardKind == 2) {
			if (rewardKind == 1) {
				hintCount = 1;
			} else {
				hintCount = Math.max(3, hintCount + rewardKind);
			}
			Button btnTool = (Button) host.findViewById(R.id.btnTool);
			if (hintCount == 0) {
				btnTool.setBackgroundResource(R.drawable.comp_btn_hint_ad);
			} else if (hintCount == 1) {
				btnTool.setBackgroundResource(R.drawable.comp_btn_hint1);
			} else if (hintCount == 2) {
				btnTool.setBackgroundResource(R.drawable.comp_btn_hint2);
			} else if (hintCount == 3) {
				btnTool.setBackgroundResource(R.drawable.comp_btn_hint3);
			}


			rewardKind = 0;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(host);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("toolCounter", hintCount);
			editor.commit();

		} else if (rewardKind == 3) {

			progressDialog = new ProgressDialog(host);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("....");
			progressDialog.show();
			busy = true;
			handler.removeCallbacks(shareVideoTask);
			uiHandler.removeCallbacks(shareVideoTask);
			// Kind 3 builds the video on the main thread 300 ms later, with the progress dialog up
			// and busy set.
			uiHandler.postDelayed(shareVideoTask, 300);
			rewardKind = 0;
		}
	}



	/**
	 * Touch modes: none, one-finger drag, and pinch zoom.
	 */
	private final static int modeNone = 0;

	private final static int modeDrag = 1;

	private final static int modeZoom = 2;


	private int touchMode;


	/**
	 * Multiplies zoom by each frame's scale factor, clamped to 1..30 times fitZoom; onDraw then
	 * shifts the offsets around the pinch midpoint.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (busy) {
				return true;
			}

			zoom *= detector.getScaleFactor();

			zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));

			invalidate();
			return true;
		}
	}

}
