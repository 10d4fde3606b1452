/*
 * Wraps one Play asset pack, named by packName, together with a path inside it, and turns the
 * pack's state updates into overridable hooks that do nothing by default. loadAssetPack must run
 * first: it creates the AssetPackManager, registers stateListener and requests a fetch while the
 * pack has no location. Until it runs, resolvePath returns null. When a pack completes but still
 * has no resolvable path, the listener removes it and fetches it again, at most three times per
 * object. Static helpers share class-wide fields: convertSvgToPng renders the SVG pack's figures
 * into PNGs beside the pixel pack's assets and counts progress in convertedCount, detectAssetType
 * sets assetType from leftover files, and the mark methods raise the missing-folder flags.
 */
package assetpack;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import app.figure.FeatureFlags;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.universalchardet.UniversalDetector;

import storage.AppStorage;


import app.video.ProgressTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Abstract although every hook has an empty body, so it is used through a subclass that overrides
 * only the hooks it needs.
 */
public abstract class AssetPackPaths {
    /**
     * Stays null until loadAssetPack runs; resolvePath and unregisterListener check it and fall
     * back instead of throwing.
     */
    private AssetPackManager assetPackManager;
    private String packName;
    /**
     * Path inside the pack's assets folder; loadAssetPack and the COMPLETED case both resolve it
     * to decide whether the pack is present.
     */
    public String basePath;
    private AppCompatActivity hostActivity;
    /**
     * Set only by detectAssetType: the tens digit is 2 when comp.txt or a non-empty fig folder
     * exists, the units digit is 2 when comp_svg.txt or a non-empty order folder exists, and each
     * digit is 1 otherwise.
     */
    public static int assetType;
    /**
     * The mark methods only ever set these static flags to true, and nothing in this class sets
     * them back to false.
     */
    public static boolean svgDirMissing;
    public static boolean pixelDirMissing;
    /**
     * Counts how many times the listener refetched a pack that completed with no path; the
     * listener caps it at three.
     */
    private int retryCount =0;
    /**
     * Shared by all instances. convertSvgToPng zeroes it and counts every SVG file it visits,
     * including skipped ones, for the progress message.
     */
    public static int convertedCount;

    /**
     * Only stores its arguments: no manager is created and no listener is registered until
     * loadAssetPack runs.
     */
    public AssetPackPaths(AppCompatActivity a, String packName, String basePath) {
        this.hostActivity = a;
        this.packName = packName;
        this.basePath = basePath;
    }

    // Renders each SVG of svgPaths into a PNG in pixelPaths' pixel directory unless one is already there
    public static void convertSvgToPng(Context context, final AssetPackPaths pixelPaths, AssetPackPaths svgPaths, final ProgressDialog dialog, Handler handler) {
        if(pixelPaths == null || svgPaths == null) return;
        // Loading both packs registers their listeners and starts a fetch for any pack that has no
        // location. If a path is still unresolved, the checks below return at once, so a
        // conversion started while a pack is downloading writes nothing.
        pixelPaths.loadAssetPack();
        svgPaths.loadAssetPack();

        String pixelBase = pixelPaths.resolvePath(pixelPaths.basePath);
        if (pixelBase == null) return;

        File fd = new File(pixelBase);
        if (fd.exists() == false) {
            return;
        }

        String pixelDirBase = pixelPaths.resolvePath(".");
        String svgDirBase = svgPaths.resolvePath(".");
        if(pixelDirBase==null || svgDirBase==null) return;

        // PNGs go into a pixel folder under the pixel pack's assets root, which is created if
        // missing; the folder's current contents decide which SVGs are skipped.
        File pixelDir = new File(pixelDirBase + "pixel");
        if (!pixelDir.exists()) pixelDir.mkdir();
        File[] pixelList = pixelDir.listFiles();
        HashSet<String> pixelHash = new HashSet<>();
        // Names are stored in SVG form so each SVG can be looked up directly: an existing
        // z_fig_cat.png marks z_fig_cat.svg as done.
        for (final File item : pixelList) {
            String svgFileName = item.getName().replace(".png", ".svg");
            pixelHash.add(svgFileName);
        }

        File svgDir = new File(svgDirBase + "svg");
        final File[] svgList = svgDir.listFiles();
        // A missing svg folder, for which listFiles gives null, or an empty one leaves nothing to
        // convert.
        if (svgList == null) return;
        if (svgList.length == 0) return;

        Log.i("hoge:::svg", "len2:" + svgDir.listFiles().length);

        // Maps SVG file names to custom PNG output names read from svg2png.csv; the map is empty
        // when that file is absent.
        HashMap<String, String> svgToPngMap = readSvgPngMap(svgPaths);
        Bitmap b = null;
        convertedCount=0;

        for (final File svgItem : svgList) {
            // The Runnable reads the static counter when the handler runs it, not when it is
            // posted, so the count shown can already be ahead of this iteration.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(dialog!=null){
                        dialog.setMessage("Loading..."+convertedCount+"/"+svgList.length);
                    }
                }
            });

            convertedCount++;
            boolean isFilled = pixelHash.contains(svgItem.getName());
            // Only the name without the prefix is passed to the renderer; for example
            // z_fig_cat.svg becomes cat.svg.
            String pngTag = svgItem.getName().replace("z_fig_", "");

            if (isFilled == false) {
                // With a mapping, the figure counts as done when the mapped PNG exists. For a line
                // of z_fig_cat.svg, a tab and cat_big.png, an existing cat_big.png skips
                // z_fig_cat.svg even though z_fig_cat.png is absent.
                if (svgToPngMap.containsKey(svgItem.getName())) {
                    String tempPngname = svgToPngMap.get(svgItem.getName());
                    if (pixelHash.contains(tempPngname.replace(".png", ".svg"))) {
                        continue;
                    }
                }

                b = FeatureFlags.renderSvg(pngTag, context, false, 240, false, true);
                File imageFile;
                // The output name follows the same rule as the skip check: the mapped name when
                // there is one, otherwise the SVG name with .svg changed to .png.
                if (svgToPngMap.containsKey(svgItem.getName())) {
                    //変換形式を指定あり
                    String exportFilename = svgToPngMap.get(svgItem.getName());
                    imageFile = new File(pixelDir, exportFilename);
                } else {
                    imageFile = new File(pixelDir, svgItem.getName().replace(".svg", ".png"));
                }

                try (OutputStream outputStream = new FileOutputStream(imageFile)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                } catch (Exception e) {
                    // No empty PNG is left to stand for the figure; the next conversion tries it again
                    e.printStackTrace();
                    imageFile.delete();
                }
            }
        }
        if (b != null) b.recycle();
    }

    /**
     * Looks at the pixel folder beside pixelBase, not inside it: for /x/assets/fig it checks
     * /x/assets/pixel. The flag is set when pixelBase exists and that folder is absent or lists no
     * files; if pixelBase does not exist, nothing changes.
     */
    public static void markPixelDirMissing(String pixelBase) {
        File fd = new File(pixelBase);
        File pixelDir = new File(fd.getParent() + "/pixel");
        if (fd.exists() == true) {
            if (pixelDir.exists() == false) {
                pixelDirMissing = true;
            } else {
                if (pixelDir.listFiles() == null || pixelDir.listFiles().length < 1) {
                    pixelDirMissing = true;
                }
            }
        }
    }

    /**
     * Same rule as markPixelDirMissing, applied to the sibling svg folder.
     */
    public static void markSvgDirMissing(String svgBase) {
        File fd = new File(svgBase);
        File svgDir = new File(fd.getParent() + "/svg");
        if (fd.exists() == true) {
            if (svgDir.exists() == false) {
                svgDirMissing = true;
            } else {
                if (svgDir.listFiles() == null || svgDir.listFiles().length < 1) {
                    svgDirMissing = true;
                }
            }
        }
    }

    /**
     * Each marker is checked under both the root path and the external app directory, so a marker
     * in either place sets the flag.
     */
    public static void detectAssetType() {
        boolean oldUserFlgA = false;
        File f = new File(AppStorage.getRootPath() + "comp/comp.txt");
        if (f.exists() == true) oldUserFlgA = true;

        File f2 = new File(AppStorage.getExternalAppDirectory() + "comp/comp.txt");
        if (f2.exists() == true) oldUserFlgA = true;

        //Check existence of FIG dir
        File figDir = new File(AppStorage.getRootPath() + "fig");
        File[] fl = figDir.listFiles();
        if (fl != null && fl.length > 0) {
            oldUserFlgA = true;
        }
        //Check existence of FIG dir
        File figDir2 = new File(AppStorage.getExternalAppDirectory() + "fig");
        File[] fl2 = figDir2.listFiles();
        if (fl2 != null && fl2.length > 0) {
            oldUserFlgA = true;
        }

        boolean oldUserFlgB = false;
        File ff = new File(AppStorage.getRootPath() + "comp/comp_svg.txt");
        if (ff.exists() == true) oldUserFlgB = true;
        File ff2 = new File(AppStorage.getExternalAppDirectory() + "comp/comp_svg.txt");
        if (ff2.exists() == true) oldUserFlgB = true;

        //Check existence of order dir
        File orderDir = new File(AppStorage.getRootPath() + "order");
        File[] ol = orderDir.listFiles();
        if (ol != null && ol.length > 0) {
            oldUserFlgB = true;
        }
        //Check existence of order dir
        File orderDir2 = new File(AppStorage.getExternalAppDirectory() + "order");
        File[] ol2 = orderDir2.listFiles();
        if (ol2 != null && ol2.length > 0) {
            oldUserFlgB = true;
        }

        // The four branches cover every pair of flags, so each call sets assetType exactly once.
        // For example, comp.txt present with no comp_svg.txt and no order files gives 21.
        if (oldUserFlgA == false && oldUserFlgB == false) {
            //新規インストール
            assetType = 11;
            Log.i("hoge::", "type:new:"+assetType);
        }
        if (oldUserFlgA == true && oldUserFlgB == false) {
            assetType = 21;
            Log.i("hoge::", "type:old user:"+assetType);
        }
        if (oldUserFlgA == false && oldUserFlgB == true) {
            assetType = 12;
            Log.i("hoge::", "type:only svg:"+assetType);
        }
        if (oldUserFlgA == true && oldUserFlgB == true) {
            assetType = 22;
            Log.i("hoge::", "type:boty:"+assetType);
        }
    }

    /**
     * Unlike resolvePath, this gets its manager from the factory instead of using the instance's,
     * so it does not depend on loadAssetPack. On failure it returns the string
     * assetPackManager=NULL instead of null, both when there is no manager and when the pack has
     * no location, so callers must compare against that string.
     */
    public static String resolveAbsolutePath(String basePath, String packName, Context context) {
        AssetPackManager asetPackManager = AssetPackManagerFactory.getInstance(context);
        if (asetPackManager == null) {
            Log.i("hoge getAbsAssetPath", packName + ": b:1");
            return "assetPackManager=NULL";
        }

        AssetPackLocation location = asetPackManager.getPackLocation(packName);
        if (location == null) {
            Log.i("hoge getAbsAssetPath", packName + ": b:2");
            return "assetPackManager=NULL";
        } else {
            Log.i("hoge getAbsAssetPath", packName + ": b:3");
            return FilenameUtils.concat(location.assetsPath(), basePath);
        }
    }

    /**
     * Returns null for a null path, for any exception while opening or reading (the exception is
     * logged), and when BitmapFactory cannot decode the data.
     */
    public static Bitmap decodeBitmapFile(String absPath) {
        if (absPath == null) return null;
        File f = new File(absPath);
        Bitmap b = null;
        try (FileInputStream in = new FileInputStream(f)) {
            b = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.i("hogehoge","e:"+e.toString());
        }
        return b;
    }

    /**
     * Reads svg2png.csv from the SVG pack's assets root, using the charset detected from the file,
     * or UTF-8 when detection gives null. Only non-empty lines that split on tabs into exactly two
     * fields are kept, so a line with three fields is dropped, and a repeated SVG name keeps its
     * last mapping. A missing file gives an empty map, and an IOException returns whatever was
     * read before it.
     */
    public static HashMap readSvgPngMap(AssetPackPaths svgPaths){
        HashMap<String, String> m = new HashMap<>();
        FileInputStream ins = null;

        String svgDirBase = svgPaths.resolvePath(".");
        File csv = new File(svgDirBase+"svg2png.csv");
        if(csv.exists()) {
            try {
                ins = new FileInputStream(csv);
                String charSet = UniversalDetector.detectCharset(csv);

                BufferedReader br = null;
                if (charSet == null) {
                    br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
                } else {
                    br = new BufferedReader(new InputStreamReader(ins, charSet));
                }

                String line = "";
                while ((line = br.readLine()) != null) {
                    if (!line.equals("")) {
                        String[] parts = line.split("\t");
                        if(parts.length==2){
                            m.put(parts[0], parts[1]);
                        }
                    }
                }
                ins.close();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return m;
    }

    /**
     * The task's doInBackground runs the conversion with the task's own dialog, whose message is
     * updated through handler. When it returns, onPostExecute dismisses the dialog if it is
     * showing and then calls onLoadComplete. pixelPaths and svgPaths need not be this object.
     */
    public void runConversionTask(final AssetPackPaths pixelPaths, final AssetPackPaths svgPaths, final Handler handler) {
        new ProgressTask<String, Integer, Long>(hostActivity, "Loading ...") {
            @Override
            public void setupDialog() {
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            protected void onPostExecute(Long result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                onLoadComplete();
            }

            protected Long doInBackground(String... paras) {
                convertSvgToPng(hostActivity, pixelPaths, svgPaths, dialog, handler);
                return 0L;
            }
        }.execute();
    }

    /**
     * Registered with the manager by loadAssetPack. Each update first calls onStateUpdateStart and
     * then at most one status hook; statuses missing from the switch get no further hook.
     */
    AssetPackStateUpdateListener stateListener = new AssetPackStateUpdateListener() {
        // Belongs to this listener instance and is never reset, so the cellular-data confirmation
        // under WAITING_FOR_WIFI is shown at most once.
        Boolean confirmationShown = false;

        @Override
        public void onStateUpdate(AssetPackState state) {
            onStateUpdateStart();

            Log.i("hogeUUU onStateUpdate", "mAssetPackStateUpdateListener onStateUpdate state: " + state.status());

            switch (state.status()) {
                case AssetPackStatus.PENDING:
                    onPending();
                    Log.i("hogeUUU onStateUpdate", "Pending");
                    break;
                case AssetPackStatus.DOWNLOADING:
                    long downloaded = state.bytesDownloaded();
                    long total = state.totalBytesToDownload();
                    // Computed in double, so 5,000,000 of 20,000,000 bytes gives 25.0, and a total
                    // of 0 gives NaN or Infinity instead of an exception.
                    double percentDone = 100.0 * downloaded / total;
                    onDownloadProgress(downloaded,total,percentDone);
                    Log.i("hogeUUU onStateUpdate", "PercentDone=" + String.format("%.2f", percentDone));
                    break;
                case AssetPackStatus.TRANSFERRING:
                    onTransferring();
                    Log.i("hogeUUU onStateUpdate", "TRANSFERRING: " + packName);
                    break;
                case AssetPackStatus.COMPLETED:
                    Log.i("hogeUUU onStateUpdate", "COMPLETED: " + packName);

                    //Get path
                    String returnPath=resolvePath(basePath);
                    // onPathReady is called even when the path is null, and before the removal
                    // below, so overrides must accept null.
                    onPathReady(returnPath);

                    //Error handling
                    if(returnPath==null){
                        // A completed pack whose location is still unknown is removed, and only a
                        // successful removal leads to a new fetch.
                        Log.i("hogeUUU onStateUpdate", "NULL");
                        Log.i("hogeUUU onStateUpdate", "remove2: " + packName);
                       //3回までretry
                        assetPackManager.removePack(packName)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The hook gets the count before it is incremented.
                                        // retryCount belongs to this object and is never reset, so
                                        // fetch is called from here at most three times over its life.
                                        onRemoveSucceeded(retryCount);
                                        Log.i("hogeUUU onStateUpdate", "remove2SUCCESS:" + retryCount + " : " + packName);
                                        if(retryCount<3){
                                            retryCount++;
                                            assetPackManager.fetch(Collections.singletonList(packName));
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // A failed removal requests no fetch, so no retry follows
                                        // from this update.
                                        onRemoveFailed(retryCount);
                                        Log.i("hogeUUU onStateUpdate", "remove2FAILURE:" + retryCount);
                                    }
                                });
                        Log.i("hogeUUU onStateUpdate", "path::" + returnPath);
                    }
                    break;
                case AssetPackStatus.FAILED:
                    // The pack's error code is passed to onError unchanged.
                    onError(state.errorCode());
                    Log.i("hogeUUU onStateUpdate", "" + state.errorCode());
                    break;
                case AssetPackStatus.CANCELED:
                    onCanceled();
                    Log.i("hogeUUU onStateUpdate", "CANCELED");
                    break;
                case AssetPackStatus.WAITING_FOR_WIFI:
                    if (confirmationShown == false) {
                        // Only the first WAITING_FOR_WIFI update opens the dialog. Its result code
                        // goes unchanged to onCellularDataConfirmationResult, and a failed task
                        // calls no hook.
                        assetPackManager.showCellularDataConfirmation(hostActivity).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer resultCode) {
                                        onCellularDataConfirmationResult(resultCode);
                                    }
                                }
                        );
                        confirmationShown = true;
                    }
                    break;
                case AssetPackStatus.NOT_INSTALLED:
                    onNotInstalled();
                    Log.i("hogeUUU onStateUpdate", "NOT_INSTALLED");
                    break;
            }
        }
    };

    /**
     * Does nothing if loadAssetPack never created a manager.
     */
    public void unregisterListener(){
        if(assetPackManager!=null){
            assetPackManager.unregisterListener(stateListener);
        }
    }

    /**
     * Returns null both before loadAssetPack and while the pack has no location, so null means
     * either not loaded or not yet installed. Otherwise FilenameUtils.concat joins relPath to the
     * pack's assetsPath; for example, fig under /p/assets gives /p/assets/fig.
     */
    public String resolvePath(String relPath){
        final AssetPackLocation location;
        if (assetPackManager == null) {
            Log.i("hoge getAbsAssetPath", packName + ": a:1");
            return null;
        }

        location = assetPackManager.getPackLocation(packName);
        if (location == null) {
            Log.i("hoge getAbsAssetPath", packName + ": a:2");
            return null;
        } else {
            Log.i("hoge getAbsAssetPath", packName + ": a:3");
            return FilenameUtils.concat(location.assetsPath(), relPath);
        }
    }

    /**
     * Returns 1 when this call created the manager and 2 when it already existed, plus 10 when the
     * path was unresolved and a fetch was requested; so 11 means a first call on an absent pack.
     * Because the manager is created only once, repeated calls do not register the listener twice.
     */
    public int loadAssetPack(){
        int r=0;

        if (assetPackManager == null) {
            assetPackManager = AssetPackManagerFactory.getInstance(hostActivity);
            assetPackManager.registerListener(stateListener);
            Log.i("hoge load", packName + ": make assetPackManager instance, set listener");
            r=1;
        } else {
            Log.i("hoge load", packName + ": already have assetPackManager instance");
            r=2;
        }

        String path = resolvePath(basePath);
        if (path == null) {
            assetPackManager.fetch(Collections.singletonList(packName));
            r=r+10;
            Log.i("hoge load", packName + ": path is NULL so try to fetch : " + basePath);
        }
        return r;
    }

    //Override
    public void onLoadComplete(){}
    /**
     * Receives null when the pack completed without a resolvable path.
     */
    public void onPathReady(String returnPath){}
    public void onDownloadProgress(long downloaded, long total, double percentDone){}
    /**
     * Both removal hooks receive retryCount before any increment from the same attempt.
     */
    public void onRemoveFailed(int retryCount){}
    public void onRemoveSucceeded(int retryCouunt){}

    public void onCellularDataConfirmationResult(Integer resultCode){}
    public void onCanceled(){}
    public void onStateUpdateStart(){}
    public void onPending(){}
    public void onTransferring(){};
    public void onError(int reason){}
    public void onNotInstalled(){}
}
