/*
 * Keeps three per-figure records in step: a mask PNG in the app's files directory, a colored image
 * in the fig folder under AppStorage's root, and CompletionStore's completion list. composeFigure
 * copies source pixels into fig/<name>.png wherever the mask's low byte is nonzero. renderFigure
 * works the other way and rewrites the mask as white where the source equals the fig image.
 * restoreFigures scans the files directory, marks figures whose mask has no zero low byte as
 * completed and saves the rest to restoreList.txt for loadRestoreList. The img code picks the
 * source: -5 pixel pack, -4 stored PNG or SVG, -3 none, -2 user file, otherwise a drawable id.
 */
package app.figure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import assetpack.AssetPackPaths;
import imageio.BitmapFileLoader;
import org.apache.commons.io.FileUtils;
import org.mozilla.universalchardet.UniversalDetector;

import storage.AppStorage;

/**
 * Abstract holder of static methods, with no fields, so nothing is kept between calls.
 */
public abstract class FigureImages {

    /**
     * Returns false when the PNG is missing or cannot be decoded, and true only when no pixel's
     * low byte is 0. The low byte of a packed Android color is blue, so a black and white mask
     * written by renderFigure passes only when every pixel is white: white has 0xff there and
     * black has 0.
     */
    public static boolean isFullyOpaque(String name, Context c) {
        boolean result = true;
        String path = c.getFilesDir().getPath() + "/" + name + ".png";
        File outed = new File(path);
        Bitmap bitmap = null;

        if (outed.exists()) {
            try {
                FileInputStream fis = new FileInputStream(outed.getAbsolutePath());
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {}
        }

        if (bitmap == null) return false;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One row buffer is reused, so memory stays at one row of ints whatever the height.
        int[] pixels = new int[width];

        y:
        for (int y = 0; y < height; y++)
        {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++)
            {
                //下位8ビットが0の画素があれば未完成とみなす
                int rgba = pixels[x];
                boolean transparent = (rgba & 0xff) == 0;
                if (transparent)
                {
                    result = false;
                    bitmap.recycle();
                    // The labeled break leaves both loops at the first failing pixel, after the
                    // bitmap has been recycled.
                    break y;
                }
            }
        }
        // The bitmap is recycled on one path only: on the early exit above, or here after every
        // pixel has passed.
        if (result) bitmap.recycle();
        return result;
    }

    /**
     * Parses the same way as CompletionStore.loadSet: detected charset with UTF-8 fallback, blank
     * lines dropped, untrimmed lines kept. Returns an empty set when storage is not ready or
     * restoreList.txt is missing from the files directory.
     */
    public static HashSet loadRestoreList(Context con) {
        String line = "";
        HashSet singleSet = new HashSet();

        if (!AppStorage.isStorageReady())
        {
            return singleSet;
        }

        try {
            String path = con.getFilesDir().getPath() + "/";
            File file = new File(path + "restoreList.txt");
            if (file.exists()) {
                String n = UniversalDetector.detectCharset(file);

                if (n == null) n = "UTF-8";
                line = FileUtils.readFileToString(file, n);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        String[] s = line.split("\n");

        if (s.length < 1) return singleSet;

        for (int i = 0; i < s.length; i++) {
            String buf = s[i].trim();
            if (!buf.isEmpty()) {
                singleSet.add(s[i]);
            }
        }

        return singleSet;
    }

    /**
     * <p>アプリ内のpng一覧を読み込んで、
     * restoreList.txt（復元が必要なファイル一覧）を作り直す作業です。
     * </p>
     */
    public static boolean restoreFigures(Context con, boolean userFiguresOnly) {

        // Names already in comp.txt are skipped in the scan below, so only unfinished masks are
        // checked. Each one either joins comp.txt, when its mask is fully set, or is queued in
        // restoreList.
        HashSet<String> hash = CompletionStore.loadCompleted();
        String png = con.getFilesDir().getPath();
        File dir = new File(png);
        File[] f = dir.listFiles();
        List<String> restoreList = new ArrayList<>();

        // If the files directory cannot be listed, it returns false before restoreList.txt is
        // touched; the other paths rewrite that file and return true.
        if (f == null) {
            return false;
        }

        // Both flags are read once before the scan; pixelPack makes a pixel pack file count as a
        // built-in figure.
        boolean skipSvg = FeatureFlags.skipsSvgPack();
        boolean pixelPack = FeatureFlags.usesPixelPack(con);

        try {
            String normalPath = "";
            HashSet<String> svgNames = new HashSet<>();

            // SVG names are gathered only when all figures are in scope, the pixel pack is not
            // used and SVG is not skipped. z_fig_ and .svg are stripped so the names match the PNG
            // base names, e.g. z_fig_cat.svg gives cat.
            if (!userFiguresOnly && !pixelPack && !skipSvg) {
                normalPath = AssetPackPaths.resolveAbsolutePath("svg", "OnDemandPack_svg", con);
                File svgFiles[] = new File(normalPath).listFiles();
                if (svgFiles != null) {
                    for (int i = 0; i < svgFiles.length; i++) {
                        File fi = svgFiles[i];
                        //拡張子がsvgのファイルの時だけ実行
                        String s = fi.getName();
                        if (s.endsWith(".svg")) {
                            svgNames.add(s.replace("z_fig_", "").replace(".svg", ""));
                        }
                    }
                }
            }

            //png内のファイルを検索してくる
            for (int i = 0; i < f.length; i++) {
                if (f[i].isFile()) {
                    if (f[i].getName().endsWith(".png")) {
                        //ファイル名から「.png」を除いて名前を抽出する
                        String name = f[i].getName().replace(".png", "");
                        //コンプリートしてないものだった場合
                        if (!hash.contains(name)) {
                            //ユーザー作品以外も対象の場合
                            if (!userFiguresOnly) {
                                // getIdentifier returns 0 when no drawable z_fig_<name> exists, so
                                // res works as a built-in-figure flag.
                                int res =
                                    con.getResources().getIdentifier(
                                        "z_fig_" + name,
                                        "drawable",
                                        con.getPackageName()
                                    );

                                boolean pixelFile = false;
                                if (pixelPack)
                                {
                                    String pixelFigPath =
                                        AssetPackPaths.resolveAbsolutePath(
                                            "pixel/z_fig_" + name + ".png",
                                            "OnDemandPack_pixel",
                                            con
                                        );
                                File pixelFigFile = new File(pixelFigPath);
                                pixelFile = pixelFigFile.exists();
                                }

                                // Any nonzero value makes the check below pass, so a pixel pack
                                // file counts as built in even without a drawable.
                                if (pixelFile) res = 777;
                                if (
                                    res != 0
                                    || (!skipSvg && svgNames.contains(name))
                                ) {
                                    // continue skips the user-figure test for built-in figures.
                                    if (isFullyOpaque(name, con)) CompletionStore.markCompleted(name);
                                    else restoreList.add(name);
                                    continue;
                                }
                            }

                            //ユーザー作品の場合
                            String[] array = name.split("099_user__100_");
                            if (array.length == 2) {
                                File file =
                                    new File(
                                        AppStorage.getRootPath()
                                            + "user/"
                                            + array[1]
                                    );
                                if (file.exists()) {
                                    if (isFullyOpaque(name, con)) CompletionStore.markCompleted(name);
                                    else restoreList.add(name);
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException ne) {}

        saveRestoreList(restoreList, con);
        return true;
    }

    /**
     * <p>未完成画像の色素がある部分だけ元画像を切り出し、fig内に保存する。</p>
     */
    public static boolean composeFigure(
        int img, String name, String tag, Context con
    ) {
        if (name.equals("header space")) return false;
        String path = con.getFilesDir().getPath() + "/";
        File outedimg = new File(path + name + ".png");
        Bitmap pixel = null;
        Bitmap outed = null;
        Bitmap dst = null;

        if (outedimg.exists()) {
            try {
                FileInputStream fis = new FileInputStream(outedimg.getAbsolutePath());
                pixel = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {}
        }

        if (pixel == null) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes a drawable at its stored pixel size, without density scaling, so
        // its size can match the mask.
        options.inScaled = false;

        if (img == -5) {
            // Loads z_fig_<name>.png from the pixel folder of the pixel asset pack.
            String piPath =
                AssetPackPaths.resolveAbsolutePath(
                    "pixel/z_fig_" + name + ".png",
                    "OnDemandPack_pixel",
                    con
                );

            dst = AssetPackPaths.decodeBitmapFile(piPath);
        }
        else if (img == -4)
        {
            // A stored PNG is tried first, and the SVG of the same name is rendered through
            // FeatureFlags only when that gives null.
            dst = FeatureFlags.loadPng(name + ".png", con);
            if (dst == null) dst = FeatureFlags.renderSvg(
                name + ".svg",
                con,
                false,
                240,
                false,
                true
            );
        }
        else if (img == -3) {
        }
        else if (img == -2) {
            //ユーザー作品の場合
            String[] array = name.split("099_user__100_");
            if (array.length == 2) {
                File file =
                    new File(
                        AppStorage.getRootPath()
                            + "user/"
                            + array[1]
                    );
                try {
                    // Any exception from the loader leaves dst null, which ends the method with
                    // false below.
                    dst = BitmapFileLoader.load(file.getAbsolutePath());
                } catch (Exception e) {}
            }
        } else dst =
            BitmapFactory.decodeResource(
                con.getResources(),
                img,
                options
            );

        int dw;
        int dh;

        //dstが読み込み失敗すればアウト
        if (dst != null) {
            dw = dst.getWidth();
            dh = dst.getHeight();
        }
        else
        {
            if (pixel != null)
            {
                pixel.recycle();
            }
            return false;
        }

        //二値化画像と元画像の大きさがおなじかチェック
        boolean sizeNotMatch = (dw != pixel.getWidth() || dh != pixel.getHeight());
        if (sizeNotMatch) {
            pixel.recycle();
            if (dst != null) dst.recycle();
            return false;
        }

        //fig内に同名の二値化画像があるかチェック
        boolean binarized = false;
        try {
            path = AppStorage.getRootPath() + "fig/";
            File fig_png = new File(path + name + ".png");
            if (fig_png.exists()) {
                FileInputStream fis = new FileInputStream(fig_png.getAbsolutePath());
                outed = BitmapFactory.decodeStream(fis);
                fis.close();
                binarized = outed != null;
            }
        } catch (Exception e) {
        }

        //既に二値化画像があれば同じか調べる
        if (binarized) {
            if (dw != outed.getWidth() || dh != outed.getHeight()) {
                dst.recycle();
                pixel.recycle();
                outed.recycle();
                return false;
            }

            // With a fig image present, src counts positions where it equals the source and fig
            // counts mask pixels with a nonzero low byte. The rewrite goes on only when fig > src.
            // Example: in a 10x10 image, 60 set mask pixels against 70 matching positions returns
            // false and keeps the existing fig image.
            int src = 0;
            int fig = 0;
            int srcaPix[] = new int[dw];
            int figaPix[] = new int[dw];

            for (int y = 0; y < dh; y++) {
                //SRC
                dst.getPixels(figaPix, 0, dw, 0, y, dw, 1);
                // figaPix receives the source row and srcaPix the fig row; only their equality is
                // counted.
                outed.getPixels(srcaPix, 0, dw, 0, y, dw, 1);

                for (int x = 0; x < dw; x++) {
                    if (srcaPix[x] == figaPix[x]) src++;;
                }
            }

            // The figaPix buffer is reused here for the mask rows.
            for (int y = 0; y < dh; y++) {
                //FIG
                pixel.getPixels(figaPix, 0, dw, 0, y, dw, 1);

                for (int x = 0; x < dw; x++) {
                    int px = figaPix[x];
                    if ((px & 0xff) != 0) fig++;
                }
            }

            //色素のある画素数が一致画素数以下なら失敗させる
            if (fig <= src) {
                pixel.recycle();
                dst.recycle();
                outed.recycle();
                return false;
            }
        }

        //二値画像と元画像の差分を取り、fig内に書き込む
        int[] pixelPix = new int[dw];
        int[] dstPix = new int[dw];

        int outInt = android.graphics.Color.argb(0, 0, 0, 0);

        // ARGB_8888 lets unset positions be fully transparent. Each row is built in dstPix,
        // overwriting the source row in place, and then copied in with setPixels.
        Bitmap fig = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < dh; y++) {
            pixel.getPixels(pixelPix, 0, dw, 0, y, dw, 1);
            dst.getPixels(dstPix, 0, dw, 0, y, dw, 1);

            for (int x = 0; x < dw; x++) {
                //二値化画像に色素があれば
                if ((pixelPix[x] & 0xff) != 0)
                {
                    //書き込む
                    outInt = dstPix[x];
                }
                else
                {
                    //無ければ透明
                    outInt = android.graphics.Color.argb(0, 0, 0, 0);
                }
                dstPix[x] = outInt;
            }

            fig.setPixels(dstPix, 0, dw, 0, y, dw, 1);
        }

        Zoom_view.saveBitmap(fig, name + ".png", "fig", con);
        if (fig != null)
        {
            fig.recycle();
        }

        //画像をrecycle
        pixel.recycle();
        dst.recycle();
        if (outed != null) outed.recycle();
        return true;
    }

    /**
     * <p>元画像とfig内画像の一致箇所を白、それ以外を黒にした画像を作り、
     * 未完成画像より白が多ければアプリ内のpngに上書きする。</p>
     */
    public static boolean
        renderFigure(
            int img,
            String name,
            String tag,
            Context con,
            boolean onlyIfMissing,
            boolean rebuildExisting
    ) {
        // Decides first whether to run. A name of header space returns false, onlyIfMissing stops
        // when a mask already exists, and a name found in comp.txt forces rebuildExisting, which
        // is checked only when onlyIfMissing is false. Without rebuildExisting a fig image must
        // exist.
        if (name.equals("header space")) return false;
        File figFile = new File(AppStorage.getRootPath() + "fig/" + name + ".png");
        boolean isFigure = figFile.exists();
        String path = con.getFilesDir().getPath() + "/";
        File outedimg = new File(path + name + ".png");
        boolean figExisted = outedimg.exists();
        if (figExisted && onlyIfMissing) return false;
        if (!onlyIfMissing)
        {
            //一旦コンプファイルを読み込む
            HashSet<String> completed = CompletionStore.loadCompleted();
            //作品名がコンプファイルに記述されていたら
            if (completed.contains(name)) rebuildExisting = true;
        }

        //書き直し指定がなく、fig内画像もなければ中止
        if (!rebuildExisting && !isFigure) return false;
        Bitmap onpixel = null;
        Bitmap outed = null;
        Bitmap dst = null;

        // A missing or undecodable mask leaves onpixel null, which later lets the new mask be
        // written without comparison.
        if (outedimg.exists()) {
            try {
                FileInputStream fis = new FileInputStream(outedimg.getAbsolutePath());
                onpixel = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {}
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        if (img == -5) {
            String piPath =
                AssetPackPaths.resolveAbsolutePath(
                    "pixel/z_fig_" + name + ".png",
                    "OnDemandPack_pixel",
                    con
                );

            dst = AssetPackPaths.decodeBitmapFile(piPath);
        }
        else if (img == -4)
        {
            dst = FeatureFlags.loadPng(name + ".png", con);
            if (dst == null) dst = FeatureFlags.renderSvg(
                name + ".svg",
                con,
                false,
                240,
                false,
                true
            );
        }
        else if (img == -3) {
        }
        else if (img == -2) {
            //ユーザー作品の場合
            String[] array = name.split("099_user__100_");
            if (array.length == 2) {
                File file =
                    new File(
                        AppStorage.getRootPath()
                            + "user/"
                            + array[1]
                    );
                try {
                    dst = BitmapFileLoader.load(file.getAbsolutePath());
                } catch (Exception e) {}
            }
        } else dst =
            BitmapFactory.decodeResource(
                con.getResources(),
                img,
                options
            );

        int dw;
        int dh;

        //dstが読み込み失敗すればアウト
        if (dst != null) {
            dw = dst.getWidth();
            dh = dst.getHeight();
        }
        else
        {
            if (onpixel != null)
            {
                onpixel.recycle();
            }
            return false;
        }

        //未完成画像と元画像の大きさが違えば未完成画像は使わない
        if (onpixel != null && (dw != onpixel.getWidth() || dh != onpixel.getHeight()))
        {
            // A mask of the wrong size is dropped, so it no longer blocks the overwrite below.
            onpixel.recycle();
            onpixel = null;
        }

        //fig内に同名の二値化画像があるかチェック
        if (!rebuildExisting)
        {
            // In rebuild mode the fig image is not loaded, since every position becomes white
            // anyway.
            try {
                File fig_png = new File(AppStorage.getRootPath() + "fig/" + name + ".png");
                if (fig_png.exists()) {
                    FileInputStream fis = new FileInputStream(fig_png.getAbsolutePath());
                    outed = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            } catch (Exception e) {
            }
        }

        //rebuildExistingがfalseなのにoutedがnullの時
        if ((!rebuildExisting) && (outed == null))
        {
            if (onpixel != null) onpixel.recycle();
            dst.recycle();
            return false;
        }

        //fig内画像と元画像の大きさが違えば失敗
        if (outed != null && (dw != outed.getWidth() || dh != outed.getHeight()))
        {
            if (onpixel != null) onpixel.recycle();
            dst.recycle();
            outed.recycle();
            return false;
        }

        int[] dstPix = new int[dw];
        int[] maskPix = new int[dw];
        // RGB_565 has no alpha, so the mask is opaque white or black.
        Bitmap mask = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
        int black = Color.rgb(0, 0, 0);
        // matched counts white mask pixels; in rebuild mode it equals dw*dh, e.g. 100*80 = 8000.
        int matched = 0;

        //一致箇所を白、それ以外を黒にする。書き直し時は全て白
        for (int y = 0; y < dh; y++) {
            if (rebuildExisting) {
                for (int x = 0; x < dw; x++) {
                    maskPix[x] = Color.WHITE;
                    matched++;
                }
            } else {
                dst.getPixels(dstPix, 0, dw, 0, y, dw, 1);
                // The fig row is read into maskPix and overwritten in place with white or black at
                // each position.
                outed.getPixels(maskPix, 0, dw, 0, y, dw, 1);
                for (int x = 0; x < dw; x++) {
                    if (dstPix[x] == maskPix[x]) {
                        maskPix[x] = Color.WHITE;
                        matched++;
                    } else {
                        maskPix[x] = black;
                    }
                }
            }
            mask.setPixels(maskPix, 0, dw, 0, y, dw, 1);
        }

        //未完成画像の色素がある画素数を数える
        int colored = 0;
        // colored counts old mask pixels with a nonzero low byte, the same test isFullyOpaque
        // uses.
        if (onpixel != null) {
            for (int y = 0; y < dh; y++) {
                onpixel.getPixels(dstPix, 0, dw, 0, y, dw, 1);
                for (int x = 0; x < dw; x++) {
                    if ((dstPix[x] & 0xff) != 0) colored++;
                }
            }
        }

        // The new mask replaces the old one only when there is no usable old mask or it has
        // strictly more white than the old mask has set pixels. Example: 5000 colored against 5000
        // matched keeps the old file.
        if (onpixel == null || colored < matched) {
            // path still names the files directory, so this overwrites the mask read at the start.
            // An exception while writing is caught, and the method still returns true.
            File outbmpf = new File(path + name + ".png");
            try {
                OutputStream fos2 = new FileOutputStream(outbmpf);
                mask.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                fos2.flush();
                fos2.close();
            } catch (Exception e) {
            }
        }

        //画像をrecycle
        dst.recycle();
        if (onpixel != null) onpixel.recycle();
        if (outed != null) outed.recycle();
        if (mask != null) mask.recycle();
        return true;
    }

    /**
     * Truncates restoreList.txt in the files directory and writes one name per line in list order,
     * so an empty list leaves an empty file. Returns false when storage is not ready or an
     * IOException occurs.
     */
    public static boolean saveRestoreList(List list, Context con) {
        boolean success = false;

        if (!AppStorage.isStorageReady())
        {
            return success;
        }

        try
        {
            String path = con.getFilesDir().getPath() + "/";
            File file = new File(path + "restoreList.txt");
            FileOutputStream out = new FileOutputStream(file, false);

            OutputStreamWriter writer = new OutputStreamWriter(out);
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < list.size(); i++)
            {
                buf.append((String) list.get(i)).append("\n");
            }
            writer.write(buf.toString());
            writer.flush();
            writer.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }
}
