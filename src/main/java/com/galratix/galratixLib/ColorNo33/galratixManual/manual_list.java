/*
 * Lists five manual topics, each with a thumbnail and a title. Tapping a row first clears any hint
 * views under rlRoot. It then acts on the row's position: it opens an ExplainDialog that pages
 * through a fixed list of drawable IDs, shows a HintOverlay message, or shows a license dialog
 * built from an asset HTML page. The most recent ExplainDialog is kept in imageDialog and returned
 * through ExplainDialogHost. Every tapped row's title is turned gray.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import explain.ExplainDialog;
import explain.ExplainDialogHost;
import app.hint.HintOverlay;
import manual.ManualAdapter;
import manual.ManualItem;

import java.util.ArrayList;
import java.util.List;

public class manual_list extends AppCompatActivity implements ExplainDialogHost {
	/**
	 * Decoded once in onCreate, one bitmap per row; aboutBitmap uses the nothing drawable.
	 */
	private Bitmap colorBitmap, makeBitmap, commentBitmap, noCommentBitmap,
			aboutBitmap;

	/**
	 * Keeps this activity so the anonymous click listener can hand it to HintOverlay.
	 */
	AppCompatActivity activity;
	/**
	 * Null until row 1 or 2 is tapped; each such tap replaces it with a new dialog.
	 */
	private ExplainDialog imageDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_list_item_single_choice);

		ListView myListView = (ListView) findViewById(R.id.listView);
		myListView.setClickable(true);

		colorBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp_btn_manual_color);
		makeBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp_btn_manual_make);
		commentBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.manual008_comment);
		noCommentBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.manual009_no_comment);

		aboutBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.nothing);

		// The order rows are added here fixes the position-to-action mapping in onItemClick, so
		// the two must change together.
		List<ManualItem> RowItems = new ArrayList<ManualItem>();

		ManualItem item = new ManualItem();
		item.setBitmap(colorBitmap);
		item.setTitle(this.getString(R.string.manual001_cloring_and_share));
		RowItems.add(item);

		item = new ManualItem();
		item.setBitmap(makeBitmap);
		item.setTitle(this.getString(R.string.manual002_make_and_share));

		RowItems.add(item);

		item = new ManualItem();
		item.setBitmap(commentBitmap);
		item.setTitle(this.getString(R.string.manual011_comment));

		RowItems.add(item);

		item = new ManualItem();
		item.setBitmap(noCommentBitmap);
		item.setTitle(this.getString(R.string.manual012_no_comment));

		RowItems.add(item);

		item = new ManualItem();
		item.setBitmap(aboutBitmap);
		item.setTitle(this.getString(R.string.manual013_about_this_app));
		RowItems.add(item);

		// The anonymous subclass only delegates to ManualAdapter.getView and changes no behaviour.
		ManualAdapter myListViewAdapter = new ManualAdapter(this, RowItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};
		activity = this;
		// Looks up the same ListView again; the earlier reference points to the same view.
		myListView = (ListView) findViewById(R.id.listView);
		myListView.setAdapter(myListViewAdapter);// ManualAdapter
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Runs before any new content is shown, so hints from an earlier tap do not stay
				// on screen.
				removeHints();

				ArrayList<Integer> images;

				// Converts the zero-based position to a 1-based choice: position 0 gives ch 1, the
				// coloring pages.
				int ch = position + 1;

				if (ch == 1) {
					imageDialog = new ExplainDialog();
					images = new ArrayList<Integer>();
					images.add(R.drawable.explain001_coloring1);
					images.add(R.drawable.explain001_coloring2);
					images.add(R.drawable.explain001_coloring3);
					images.add(R.drawable.explain006_coloring7);
					Bundle bundle = new Bundle();
					// The image IDs go to the dialog under the argument key imageIdArray, in the
					// order they were added.
					bundle.putIntegerArrayList("imageIdArray", images);
					imageDialog.setArguments(bundle);

					// Shown with an empty fragment tag.
					imageDialog.show(getSupportFragmentManager(), "");
				} else if (ch == 2) {

					imageDialog = new ExplainDialog();

					images = new ArrayList<Integer>();
					images.add(R.drawable.explain003_main3);
					images.add(R.drawable.explain004_create1);
					images.add(R.drawable.explain004_create2);
					images.add(R.drawable.explain004_create3);
					images.add(R.drawable.explain005_clean1);
					images.add(R.drawable.explain005_clean2);
					images.add(R.drawable.explain005_clean3);
					images.add(R.drawable.explain005_clean4);
					images.add(R.drawable.explain002_share2);
					images.add(R.drawable.explain003_main4);

					Bundle bundle = new Bundle();
					bundle.putIntegerArrayList("imageIdArray", images);
					imageDialog.setArguments(bundle);

					imageDialog.show(getSupportFragmentManager(), "");
				} else if (ch == 3) {
					HintOverlay hint = new HintOverlay(activity);
					// Passes 100 and rlRoot, the same values removeHints uses, so the next row tap
					// removes this hint.
					hint.showHint("4m", "center",
							manual_list.this.getString(R.string.manual011_comment1),
							R.id.rlRoot, R.id.rlRoot, 20, true, 100);

					// Rows 3 and 4 differ only in their message and in calling resetFlags here
					// versus dismissAllFlags.
					hint.resetFlags();
				} else if (ch == 4) {
					HintOverlay hint = new HintOverlay(activity);
					hint.showHint("4m", "center",
							manual_list.this.getString(R.string.manual012_comment1),
							R.id.rlRoot, R.id.rlRoot, 20, true, 100);

					hint.dismissAllFlags();
				} else if (ch == 5) {

					// Tagged with the dialog's simple class name.
					new LicenseDialog().show(getSupportFragmentManager(),
							LicenseDialog.class.getSimpleName());
				} 

				((TextView) view.findViewById(R.id.txt)).setTextColor(ContextCompat
						.getColor(getApplicationContext(), R.color.gray));

			}

		});
	}

	/**
	 * Returns the last ExplainDialog shown, or null if rows 1 and 2 have not been tapped in this
	 * activity instance.
	 */
	@Override
	public ExplainDialog getExplainDialog() {

		return imageDialog;
	}

	/**
	 * Static, so the framework can recreate the fragment without an outer manual_list instance.
	 */
	public static class LicenseDialog extends DialogFragment {

		private Dialog dialog;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns the already built dialog if onCreateDialog runs again on the same fragment;
			// onDestroy clears it.
			if (dialog != null)
				return dialog;

			// The WebView loads license.html from the app's assets folder.
			View view = View.inflate(getActivity(), R.layout.dialog_license,
					null);
			((WebView) view.findViewById(R.id.web))
					.loadUrl("file:///android_asset/license.html");

			dialog = (new AlertDialog.Builder(
					getActivity())).setTitle(getString(R.string.license))
					.setView(view).create();

			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Dropping the reference makes a later show build a new dialog instead of reusing a
			// destroyed one.
			dialog = null;
		}
	}

	/**
	 * Removes every hint view tagged 100 under rlRoot; it is run twice in a row.
	 */
	private void removeHints() {
		while (HintOverlay.removeTaggedView(this, R.id.rlRoot, 100)) ;
		while (HintOverlay.removeTaggedView(this, R.id.rlRoot, 100)) ;
	}

}
