// Stand-in for Play Asset Delivery's AssetPackManager (com.google.android.play:asset-delivery is not
// served here). Fetching a pack copies the folder <source>/<pack name> into the app's files folder, where
// <source> is the system property "assetpacks.dir" (default: the sample packs in stubs/assetpacks), and
// reports its progress file by file, each report a main-thread message of its own, then its completion.
// The Tasks it returns are the real gms Tasks of play-services-tasks.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    public static final String SOURCE_PROPERTY = "assetpacks.dir";
    // The error code Play gives for a pack that it does not have.
    private static final int PACK_UNAVAILABLE = -2;

    final Context context;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Packs whose copy is under way (touched on the main thread only).
    private final Set<String> copying = new HashSet<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File dir = installedDir(packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public Task<Void> fetch(List<String> packNames) {
        for (final String packName : packNames) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    install(packName);
                }
            });
        }
        // Play's fetch task gives the packs' states; this one completes at once with null, before
        // any copy starts.
        return Tasks.forResult(null);
    }

    public Task<Void> removePack(String packName) {
        FileUtils.deleteQuietly(installedDir(packName));
        return Tasks.forResult(null);
    }

    // No mobile data is used here, so there is nothing to confirm.
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(Activity.RESULT_OK);
    }

    private File installedDir(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName);
    }

    private void install(String packName) {
        File target = installedDir(packName);
        if (target.isDirectory()) {
            report(AssetPackStatus.COMPLETED, 0, 0, 0);
            return;
        }
        File source = new File(System.getProperty(SOURCE_PROPERTY, "stubs/assetpacks"), packName);
        if (!source.isDirectory()) {
            report(AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0);
            return;
        }
        // A fetch of a pack that is being copied lets that copy go on; it reports to every listener.
        if (!copying.add(packName)) return;
        Collection<File> files = FileUtils.listFiles(source, null, true);
        long total = 0;
        for (File file : files) total += file.length();
        // The copy is made beside the target and renamed at the end, so a broken copy is never found.
        File part = new File(target.getPath() + ".part");
        FileUtils.deleteQuietly(part);
        copyNext(packName, source, files.iterator(), part, 0, total);
    }

    /**
     * Copies one file and reports the progress, each file in a main-thread message of its own, as a
     * real download's updates arrive; after the last one the pack is moved into place.
     */
    private void copyNext(final String packName, final File source, final Iterator<File> files, final File part,
                          final long done, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (files.hasNext()) {
                        File file = files.next();
                        FileUtils.copyFile(file, new File(part, source.toURI().relativize(file.toURI()).getPath()));
                        long copied = done + file.length();
                        report(AssetPackStatus.DOWNLOADING, 0, copied, total);
                        copyNext(packName, source, files, part, copied, total);
                        return;
                    }
                    copying.remove(packName);
                    FileUtils.moveDirectory(part, installedDir(packName));
                } catch (IOException e) {
                    copying.remove(packName);
                    FileUtils.deleteQuietly(part);
                    report(AssetPackStatus.FAILED, PACK_UNAVAILABLE, done, total);
                    return;
                }
                report(AssetPackStatus.COMPLETED, 0, total, total);
            }
        });
    }

    private void report(int status, int errorCode, long downloaded, long total) {
        // Unlike Play's, the state carries no pack name, so a listener cannot tell packs apart.
        AssetPackState state = new AssetPackState(status, errorCode, downloaded, total);
        for (AssetPackStateUpdateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }
}
