/*
 * Lets the user take a photo or pick an image from the gallery, loads it into the zoomable
 * preview, and switches between mesh and mask editing views. onCreate starts the camera or the
 * gallery from the "REQUEST_IMAGE" extra, and the result comes back in onActivityResult, which
 * loads and rotates the bitmap and hands it to previewView. photoUri is state shared by
 * startCameraCapture, onActivityResult, onSaveInstanceState and onCreate, so a pending capture
 * survives re-creation without starting the camera again. onPause and onResume stop and start both
 * views' workers, and onResume also wires the help button and the mesh/mask toggle.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.galratix.ColorNo33_roma.R;

import java.io.File;
import java.util.ArrayList;

import device.CameraCapability;
import explain.ExplainDialog;
import explain.ExplainDialogHost;
import image.BitmapLoader;

/**
 * カメラまたはギャラリーから画像を取得し、プレビューに表示する
 */
public class CameraFolderActivity extends AppCompatActivity
        implements ExplainDialogHost {

    private Zoom_preview previewView;
    private Zoom_view_mask maskView;

    /**
     * Uri the camera writes the full photo to; set before the camera starts, saved across
     * re-creation, and set back to null after a successful result.
     */
    private Uri photoUri;

    /**
     * Null until the help button is first pressed; each press replaces it with a new dialog, and
     * getExplainDialog returns it.
     */
    private ExplainDialog explainDialog;

    /**
     * The target file sits in the public DCIM folder and is named by the current time in
     * milliseconds plus ".jpg", so each launch gets a fresh name; the result comes back with
     * request code 100.
     */
    private void startCameraCapture() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(folder, filename);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // カメラで写真撮影終わったらロードへ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, getString(R.string.APPLICATION_ID) + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(file);
        }
        // With EXTRA_OUTPUT the camera writes the full-size image to photoUri rather than
        // returning only a small thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 100);
    }

    /**
     * The picker is wrapped in a chooser and answers with request code 101; photoUri is left
     * unchanged, so the picked Uri arrives only in the result data.
     */
    private void startGalleryPick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // ギャラリーから選択して戻ってきたらロードへ
        startActivityForResult(
                Intent.createChooser(intent, "Select picture"),
                101);
    }

    /**
     * Null-checked because maskView is set only in onCreate.
     */
    public void resetMask() {
        if (maskView != null) {
            maskView.reset();
        }
    }

    @Override
    public ExplainDialog getExplainDialog() {
        return explainDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled capture or pick, closes this screen
        // in the else branch.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null && data.getData() != null) {
                // ギャラリーで選択した画像のUri
                uri = data.getData();
            } else {
                // カメラで作った写真のUri
                uri = photoUri;
            }
            Bitmap bmpArt = null;
            // photoUri is null only when no camera was launched (by this instance or the one it was
            // re-created from), so here the small thumbnail in the "data" extra is the only image
            // available.
            if (uri == null) {
                if (requestCode == 100) {
                    bmpArt = (Bitmap) data.getExtras().get("data");
                }
            } else {
                // Asks the media scanner to index the file at this path so the new photo shows up
                // in the gallery; the camera's Uri may be a content Uri, whose path is no file path.
                MediaScannerConnection.scanFile(this,
                        new String[]{uri != photoUri ? uri.getPath() : new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM), uri.getLastPathSegment()).getPath()},
                        new String[]{"image/jpeg"},
                        null);
                bmpArt = BitmapLoader.loadBitmap(this, uri);
                // When the image is stored rotated, for example at 90 degrees, the bitmap is
                // redrawn through a rotation matrix, which swaps its width and height; true turns
                // on filtering for smoother pixels.
                int rotateDegree = BitmapLoader.getRotationDegree(uri);
                if (rotateDegree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateDegree);
                    bmpArt = Bitmap.createBitmap(
                            bmpArt, 0, 0,
                            bmpArt.getWidth(), bmpArt.getHeight(), matrix, true);
                }
            }
            // A null bitmap leaves the preview showing whatever it had before.
            if (bmpArt != null) {
                previewView.setBmpArt_org(bmpArt);
                previewView.sourceUri = uri;
            }
            // The capture is done, so a later re-creation starts the camera again.
            photoUri = null;
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_folder);
        previewView = (Zoom_preview) findViewById(R.id.iv);
        maskView = (Zoom_view_mask) findViewById(R.id.ivMask);
        // A capture still under way when this screen was re-created (its process may have been
        // killed) keeps its file, and the camera is not started again.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");
        if (photoUri != null)
            return;
        // The extra defaults to 101, so a missing extra opens the gallery; any other value, such
        // as 100, starts the camera.
        if (101 == getIntent().getIntExtra(
                "REQUEST_IMAGE", 101))
            startGalleryPick();
        else
            startCameraCapture();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null photoUri is saved as well, so onCreate starts a new capture or pick after
        // re-creation.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            previewView.onKeyDown(keyCode, event);
            maskView.onKeyDown(keyCode, event);
            // Back is passed to both views and then to the default handling, which tracks the
            // key and runs the default Back action.
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Workers stop in onPause and restart in onResume, so they run only while the screen is
        // in the foreground.
        previewView.releaseWorker();
        // The mask view stops through release(), while the preview uses releaseWorker().
        maskView.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        previewView.startWorker();
        maskView.startWorker();

        ((Button) findViewById(R.id.btnHatena)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help is ignored while the preview reports it is running.
                if (previewView.getFlagrunning())
                    return;
                explainDialog = new ExplainDialog();
                ArrayList<Integer> imageList = new ArrayList<Integer>();
                // Mesh mode shows three help images; the other mode shows four.
                if (previewView.getFlagModeMesh()) {
                    imageList.add(R.drawable.explain004_create1);
                    imageList.add(R.drawable.explain004_create2);
                    imageList.add(R.drawable.explain004_create3);
                } else {
                    imageList.add(R.drawable.explain005_clean1);
                    imageList.add(R.drawable.explain005_clean2);
                    imageList.add(R.drawable.explain005_clean3);
                    imageList.add(R.drawable.explain005_clean4);
                }
                Bundle arg = new Bundle();
                arg.putIntegerArrayList("imageIdArray", imageList);
                explainDialog.setArguments(arg);
                explainDialog.show(getSupportFragmentManager(), "");
            }
        });

        // 端末の条件によってメッシュ/マスク切替のトグルを出すかどうかを決める
        if (CameraCapability.isSupported()) {
            ((TableLayout) findViewById(R.id.tl11)).setVisibility(View.INVISIBLE);
            ((Zoom_view_mask) findViewById(R.id.ivMask)).setVisibility(View.INVISIBLE);
            ((TableLayout) findViewById(R.id.tl10)).setVisibility(View.VISIBLE);
            ((TableLayout) findViewById(R.id.tl0)).setVisibility(View.VISIBLE);
            ((TableLayout) findViewById(R.id.tl1)).setVisibility(View.VISIBLE);
            ((TableLayout) findViewById(R.id.tl2)).setVisibility(View.VISIBLE);
            ((Zoom_preview) findViewById(R.id.iv)).setVisibility(View.VISIBLE);
            // On supported devices the preview starts visible and the mask hidden; tl10 stays
            // visible only while the preview is in mesh mode.
            if (!previewView.getFlagModeMesh())
                ((TableLayout) findViewById(R.id.tl10)).setVisibility(View.INVISIBLE);
            ((ToggleButton) findViewById(R.id.togModeMeshMask)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While the preview is running, toggle() undoes the change this click
                            // made, so the button keeps its earlier state.
                            if (previewView.getFlagrunning()) {
                                ((ToggleButton) v).toggle();
                                return;
                            }
                            if (((ToggleButton) v).isChecked() == true) {
                                ((TableLayout) findViewById(R.id.tl11)).setVisibility(View.VISIBLE);
                                ((TableLayout) findViewById(R.id.tl10)).setVisibility(View.VISIBLE);
                                ((Zoom_view_mask) findViewById(R.id.ivMask)).setVisibility(View.VISIBLE);
                                ((TableLayout) findViewById(R.id.tl0)).setVisibility(View.INVISIBLE);
                                ((TableLayout) findViewById(R.id.tl1)).setVisibility(View.INVISIBLE);
                                ((TableLayout) findViewById(R.id.tl2)).setVisibility(View.INVISIBLE);
                                ((Zoom_preview) findViewById(R.id.iv)).setVisibility(View.INVISIBLE);
                                // Entering mask mode hands the mask view the preview's current
                                // bitmap, so the mask works on the latest image.
                                maskView.setBmpArt_org(previewView.getBmpArt());
                            } else {
                                ((TableLayout) findViewById(R.id.tl11)).setVisibility(View.INVISIBLE);
                                ((TableLayout) findViewById(R.id.tl10)).setVisibility(View.VISIBLE);
                                ((Zoom_view_mask) findViewById(R.id.ivMask)).setVisibility(View.INVISIBLE);
                                ((TableLayout) findViewById(R.id.tl0)).setVisibility(View.VISIBLE);
                                ((TableLayout) findViewById(R.id.tl1)).setVisibility(View.VISIBLE);
                                ((TableLayout) findViewById(R.id.tl2)).setVisibility(View.VISIBLE);
                                ((Zoom_preview) findViewById(R.id.iv)).setVisibility(View.VISIBLE);
                                // Leaving mask mode copies the mask view's colored flags back into
                                // the preview.
                                previewView.setArrIsColored(maskView.getArrIsColored());
                            }
                        }
                    });
        } else {
            ((TableLayout) findViewById(R.id.tl11)).setVisibility(View.INVISIBLE);
            ((TableLayout) findViewById(R.id.tl10)).setVisibility(View.INVISIBLE);
            ((Zoom_view_mask) findViewById(R.id.ivMask)).setVisibility(View.INVISIBLE);
        }
    }

}
