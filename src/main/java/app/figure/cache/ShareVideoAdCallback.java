/*
 * Video maker for non-SVG video sharing that, once its preview is released, reopens the same
 * item's long-click popup.
 */
package app.figure.cache;

import app.video.PenVideoMaker;

class ShareVideoAdCallback extends PenVideoMaker {
	final ShareVideoClickListener listener;
	ShareVideoAdCallback(ShareVideoClickListener ref) { listener = ref; }

	@Override
	public void onPreviewReleased() {
		listener.fragment.showLongClickPopup(listener.view, listener.position, listener.activity);
	}
}
