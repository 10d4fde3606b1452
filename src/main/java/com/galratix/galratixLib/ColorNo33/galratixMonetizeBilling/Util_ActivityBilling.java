/*
 * Shows whether the user owns the ad-removal purchase and lets them buy it. onCreate blanks the
 * option views, then starts an AdBannerHelper. Its state callback posts to a handler to show
 * either the purchased text or the free option with its price and buy controls. When purchased, it
 * also shows a hint and clears the WebView cache. Pause, resume and destroy are forwarded to the
 * helper.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galratix.ColorNo33_roma.R;

import billing.AdBannerHelper;
import app.hint.HintOverlay;

public class Util_ActivityBilling extends AppCompatActivity {
	AdBannerHelper billing;

	/**
	 * Created in onCreate, so it posts to the main thread's looper.
	 */
	private Handler handler;
	private TextView optionListText, priceText, noAdsOptionText;
	private LinearLayout noAdsLayout;
	private AppCompatActivity hostActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_billing);
		hostActivity = this;
		handler = new Handler();
		
		optionListText = (TextView) findViewById(R.id.txYourOptionList);
		priceText = (TextView) findViewById(R.id.txPriceNoAds);

		noAdsOptionText = (TextView) findViewById(R.id.txOptionNoAds);
		noAdsLayout = (LinearLayout) findViewById(R.id.ll1);

		// Keeps the option and price views empty and hidden until the billing state is known.
		hideOptions();

		billing = new AdBannerHelper(this) {

			@Override
			public void onStateUpdated() {
				// Posting makes the view changes run on the main thread, whatever thread the
				// callback arrives on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isPurchased()) {
							showNoAdsOption();
						} else {
							showFreeOption();
						}

						if (isPurchased()) {
							// The overlay subclass ignores dismissal.
							new HintOverlay(hostActivity) {
								@Override
								public void onHintDismissed() {
								}
							}.showHint("4m", "left",
									getString(R.string.view_billing_youAreNoAds),
									R.id.rlRoot, R.id.rlRoot, 20, true, 100);

							// A throwaway WebView is created only to call clearCache(true), which
							// also removes cached files on disk.
							new WebView(hostActivity).clearCache(true);
						}

					}
				});
			}
		};
		billing.start();
	}

	private void hideOptions() {
		optionListText.setText("");
		priceText.setText("");
		noAdsOptionText.setVisibility(View.INVISIBLE);
		noAdsLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Leaves priceText as it was and hides the buy section.
	 */
	private void showNoAdsOption() {
		optionListText
				.setText(getString(R.string.view_billing_yourOption_noAds));
		noAdsOptionText.setVisibility(View.INVISIBLE);
		noAdsLayout.setVisibility(View.INVISIBLE);
	}

	private void showFreeOption() {
		optionListText
				.setText(getString(R.string.view_billing_yourOption_free));
		noAdsOptionText.setVisibility(View.VISIBLE);
		noAdsLayout.setVisibility(View.VISIBLE);
		// The price text comes straight from the helper.
		priceText.setText(billing.getPrice());
	}

	public void btnClick_detailNoAds(View v) {
		new HintOverlay(this).showHint("4m", "left",
				getString(R.string.view_billing_detail_noAds), R.id.rlRoot,
				R.id.rlRoot, 20, true, 100);
	}

	/**
	 * Starts a purchase of the helper's own product ID, run by the buy button.
	 */
	public void btnClick_buyNoAds(View v) {

		billing.purchase(billing
				.getProductId());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// store Destroy
		if (billing != null)
			billing.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (billing != null)
			billing.pause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (billing != null)
			billing.resume();

	}

}
