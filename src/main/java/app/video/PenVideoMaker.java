/*
 * Builds the make-video popup, renders the numbered PNG frames a video is encoded from, and shares
 * the result. buildVideoDialog wires the preview, the pen/gray/frame toggles and the colour
 * buttons to four SharedPreferences keys; each change rebuilds the preview through
 * makePreviewBitmap, and the make-video button hands the inputs to MakeVideoClickListener.
 * Rendering follows one of two paths. renderVideoFrames replays b_*.png masks that
 * saveBitonalFrame stored under bitonal_i/<name>, while renderTimedFrames reveals pixels in the
 * order of a packed index list, paced by speed intervals. Both call composeFrame, which reuses
 * static bitmaps and a pixel buffer between calls and writes each frame into the tmp folder of the
 * app's files directory; both renderers release those statics when they finish.
 */
package app.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import share.ShareDialogFragment;
import popup.PopupDialog;
import storage.AppStorage;
import util.ShareMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 動画のフレーム合成・PNG書き出し・共有ダイアログ表示
 */
public abstract class PenVideoMaker{

    /**
     * Frame budget for timed renders: 100 by default, 300 while the x3 checkbox is ticked.
     * MakeVideoTask reads it when it runs and passes it to renderTimedFrames and
     * VideoEncoder.encode.
     */
    int maxFrames = 100;
    /**
     * Bitmap shown in the dialog's ImageView; updatePreview replaces it, and the popup recycles it
     * on dismiss.
     */
    private Bitmap previewBitmap = null;
    /**
     * Progress dialog text, set when the dialog is built and switched by the x3 checkbox;
     * MakeVideoClickListener reads it at click time.
     */
    String progressMessage = "";
    /**
     * Called when Back is pressed, or when make-video is clicked while the source bitmap is null
     * or recycled.
     */
    public abstract void onPreviewReleased();

    //  ================================================================================================
    //  createVideoDialog : 動画作成ダイアログ
    //  ================================================================================================
    public PopupDialog createVideoDialog(AppCompatActivity activity, Bitmap bmp, int[][] px, Bitmap bmpOutline, String FILE_NAME_for_video){
        // Non-timed mode: frames come from the stored bitonal masks, no pixel order is given, and
        // the output suffix is ".mp4".
        return buildVideoDialog(activity, bmp, px, bmpOutline, FILE_NAME_for_video, false, null, null);
    }

    //  ================================================================================================
    //  createTimedVideoDialog : タイムラプス用のダイアログ
    //  ================================================================================================
    public PopupDialog createTimedVideoDialog(AppCompatActivity activity, Bitmap bmp,
                                               int[][] px, Bitmap bmpOutline, String FILE_NAME_for_video,
                                               int[] aniPxList, ArrayList aniSpeedList){
        // Timed (small) mode: frames follow aniPxList and the (mode, start, end) triples in
        // aniSpeedList, the x3 option is offered, and the output suffix is "_s.mp4".
        return buildVideoDialog(activity, bmp, px, bmpOutline, FILE_NAME_for_video, true, aniPxList, aniSpeedList);
    }

    //  ================================================================================================
    //  動画作成バックグランド処理
    //  ================================================================================================
    public static Bitmap outputBitmap, frameBitmap;
    /**
     * outputBitmap, frameBitmap and pixelBuffer are static and so shared by every composeFrame
     * call in the process; composeFrame reuses them while sizes match, and both renderers clear
     * them at the end.
     */
    public static int[] pixelBuffer;

    /**
     * Draws one frame from a reveal mask and writes it as a PNG named FILE_NAME into
     * <filesDir>/tmp, returning true only if that write succeeded. Cells where px[x][y] is true
     * take color[x][y], the rest are transparent, and the result is scaled into a square filled
     * with backgroundColor, optionally over bmpPng (GRAY) and under the pen. With logoBitmap the
     * frame is laid out at width 480 with the logo on top, and the PNG is copied under the next
     * nine frame numbers. A null bmpPng returns false with nothing written.
     */
    public static boolean composeFrame(String FILE_NAME, Bitmap bmpPng, boolean[][] px, int[][] color, Bitmap penBitmap, int penX, int penY, int backgroundColor, Bitmap logoBitmap, boolean GRAY, boolean FRAME, Context context){
        if(bmpPng == null){return false;}
        int w, h;
        h = bmpPng.getHeight();
        w = bmpPng.getWidth();
        // Reused across the many calls one render makes and reallocated only when the source size
        // changes.
        if(frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h){
            frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        float diff, w3;
        int w5, imgW;

        int transparent = Color.argb(0,0,0,0);
        try{
            // The initial getPixels read does not affect the result: the loop below overwrites all
            // w*h entries before setPixels.
            if(pixelBuffer == null || pixelBuffer.length != w*h){
                pixelBuffer = new int[w*h];
                frameBitmap.getPixels(pixelBuffer, 0, w, 0, 0, w, h);
            }
            // px and color are indexed [x][y] and must cover at least w by h; the buffer is
            // row-major, so cell (i,j) lands at j*w+i.
            for(int i=0; i<w; i++){
                for(int j=0; j<h; j++){
                    if(px[i][j]){
                        pixelBuffer[j*w+i] = color[i][j];
                    }else{
                        pixelBuffer[j*w+i] = transparent;
                    }
                }
            }
            frameBitmap.setPixels(pixelBuffer, 0, w, 0, 0, w, h);

            // Logo frame: the picture width is scaled to 480. With FRAME the square is 528 (int of
            // 480*1.1) with a 24-pixel margin on each side, without it 480 with no margin. Only
            // the width sets the scale, so a 240-wide source is drawn at 2x.
            if(logoBitmap != null){
                imgW = 480;
                float ZZ = (float)imgW/ w;
                int border = (int)(imgW * 1.1);
                if(!FRAME){border = imgW;}
                diff = (float)(border-imgW) * 0.5f;

                try{
                    // The square is reused while its side stays the same and is cleared to
                    // backgroundColor every time, because each frame is redrawn from scratch.
                    if(outputBitmap == null || outputBitmap.getWidth() != border || outputBitmap.getHeight() != border){
                        outputBitmap = Bitmap.createBitmap(border, border, frameBitmap.getConfig());
                    }
                    outputBitmap.eraseColor(backgroundColor);
                    Canvas cv3 = new Canvas(outputBitmap);
                    Matrix matrix3 = new Matrix();
                    matrix3.postScale(ZZ, ZZ);
                    matrix3.postTranslate(diff, diff);
                    cv3.drawBitmap(frameBitmap, matrix3, null);

                    Matrix matrixz = new Matrix();
                    matrixz.postTranslate(diff, diff);
                    // The logo is drawn at its own size, offset by the same margin as the picture.
                    cv3.drawBitmap(logoBitmap, matrixz, null);

                }catch(Exception ex){
                }
            }else{
                // Ordinary frame: widths under 240 are scaled up to 240, wider ones stay at scale
                // 1. For w=200: w5=240 and ZZ=1.2; with FRAME border=264 and diff=12, so the
                // picture sits 12 pixels in from each edge; without it border=240 and diff=0.
                w5 = Math.max(w,240);
                float ZZ = (float)w5 / w;
                int border = (int)(w5*1.1);
                if(!FRAME){border = w5;}
                diff = (float)(border-w5) * 0.5f;
                float diffX = diff;
                float diffY = diff;

                try{
                    if(outputBitmap == null || outputBitmap.getWidth() != border || outputBitmap.getHeight() != border){
                        outputBitmap = Bitmap.createBitmap(border, border, frameBitmap.getConfig());
                    }
                    outputBitmap.eraseColor(backgroundColor);
                    Canvas cv2 = new Canvas(outputBitmap);
                    Matrix matrix2 = new Matrix();
                    matrix2.postScale(ZZ, ZZ);
                    matrix2.postTranslate(diffX, diffY);

                    // With GRAY the whole source is drawn first, so unrevealed, transparent areas
                    // of frameBitmap show it; otherwise they show backgroundColor.
                    if(GRAY){
                        cv2.drawBitmap(bmpPng, matrix2, null);
                    }
                    cv2.drawBitmap(frameBitmap, matrix2, null);

                    // The pen image is scaled by w5/240, and its top-left goes to the pen
                    // coordinate mapped through the same scale and margin. For w=200, FRAME on and
                    // pen at (100,50): scale 1, top-left at (100*1.2+12, 12+50*1.2) = (132, 72).
                    if(penBitmap != null){
                        w3 = (float)w5 / 240.0f;
                        Matrix matrixB = new Matrix();
                        matrixB.postScale(w3, w3);
                        matrixB.postTranslate((float)penX*ZZ+diffX, diffY+(float)penY*ZZ);
                        cv2.drawBitmap(penBitmap, matrixB, null);
                    }
                }catch(Exception ex){
                }
            }
        }catch(Exception ex){
        }

        boolean result = false;
        // The PNG goes to <filesDir>/tmp, created on demand; result becomes true only when
        // compress and close finish without an exception.
        if(outputBitmap != null && frameBitmap != null){
            //ファイル書き込みPNG
            File dir = new File(AppStorage.getRootPath());
            if(dir.exists() == false) {dir.mkdirs();}
            String output_path = context.getFilesDir().getPath() + "/tmp";
            File fileTmp = new File(output_path);
            if(!fileTmp.exists()){fileTmp.mkdir();}

            File file = new File(fileTmp, FILE_NAME);
            try{
                OutputStream os = new FileOutputStream(file);
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                result = true;
            }catch(Exception e){
                result = false;
            }
        }

        // After the logo frame the same file is copied to the next nine numbers, so the video
        // holds its last image. For "pic_012.png", ".*_" strips everything up to the last
        // underscore, leaving "012.png", so num=12, and copies are written as pic_013.png through
        // pic_021.png.
        if(logoBitmap != null){
            //Lastフレームをコピーする
            File fileOriginalC = new File(context.getFilesDir().getPath() + "/tmp/" + FILE_NAME);
            if(fileOriginalC.exists()){
                String strNum = FILE_NAME.replaceAll(".*_", "");
                strNum = strNum.replace(".png", "");
                // FILE_NAME must end in an underscore, digits and .png; any other ending makes
                // parseInt throw, and nothing here catches it.
                int num = Integer.parseInt(strNum);
                int nEnd = num+10;
                for(int l=num+1; l<nEnd; l++){
                    // String.format("_%03d.png", l) swaps the three-digit suffix for the copy's
                    // number.
                    String strFile = FILE_NAME.replaceAll("_[0-9][0-9][0-9].png", String.format("_%03d.png", l));
                    File fileCpy = new File(context.getFilesDir().getPath() + "/tmp/" + strFile);
                    copyFile(fileOriginalC, fileCpy);
                }
            }
        }
        return result;
    }

    //  ================================================================================================
    //  2値化データ書き込み
    //  ================================================================================================
    public static boolean saveBitonalFrame(String timeStamp, String FILE_NAME, Bitmap bmp, boolean[][] PX, boolean FILE_STORE_FLAG, Context context){

        // Writes the cells set in PX as a white-on-black RGB_565 PNG named b_<FILE_NAME>.png in
        // <filesDir>/bitonal_i/<timeStamp>, returning true only if the write succeeded. When
        // FILE_STORE_FLAG is set and that folder holds b_last.png, cells already non-black there
        // are written black, so the frame holds only what PX adds beyond it. PX is indexed [x][y]
        // and must cover bmp's width and height; bmp supplies only the size, not pixels.
        if(bmp == null){return false;}
        Bitmap saveBitmap = null;

        //  -------------------------------------------------------
        //  入力段階：動画フォルダにある最終シーン（b_last.png）のロード
        //  -------------------------------------------------------
        Bitmap bmpJpgLast = null;
        // The two directory levels are created one at a time with mkdir. If b_last.png cannot be
        // opened or decoded, bmpJpgLast stays null and the subtraction below is skipped.
        if(FILE_STORE_FLAG){
            String path_comp = context.getFilesDir().getPath() + "/bitonal_i/";
            File fileTmpR = new File(path_comp);
            if(!fileTmpR.exists()){fileTmpR.mkdir();}
            path_comp = context.getFilesDir().getPath() + "/bitonal_i/" + timeStamp;
            fileTmpR = new File(path_comp);
            if(!fileTmpR.exists()){fileTmpR.mkdir();}
            File fcompL = new File(fileTmpR,"b_last.png");
            if(fcompL.exists()){
                Bitmap bmpl = null;
                try{
                    InputStream isl = new FileInputStream(fcompL.getAbsolutePath());
                    bmpl = BitmapFactory.decodeStream(isl);
                    isl.close();
                }catch(IOException e){
                    bmpl = null;
                }
                bmpJpgLast = bmpl;
            }
        }

        int w,h;
        h = bmp.getHeight();
        w = bmp.getWidth();
        int x, y;
        int[] px = new int[w];
        int[] px0 = new int[w];

        //  -------------------------------------------------------
        //  A-1：最終シーンとの比較
        //  -------------------------------------------------------
        if(bmpJpgLast != null){
            // A pixel of b_last.png counts as white when the low (blue) byte of its colour is
            // non-zero; a1 counts those and a2 counts the true cells of PX. b_last.png must be at
            // least w by h, because its rows are read at bmp's size.
            int b, a1 = 0, a2 = 0;
            for(y=0; y<h; y++){
                bmpJpgLast.getPixels(px0, 0, w, 0, y, w, 1);
                for(x=0; x<w; x++){
                    //  最終シーンの白画素数
                    b = px0[x] & 0xff;
                    if(b != 0){a1+=1;}
                    //  2値データ
                    if(PX[x][y]) {a2 += 1;}
                }
            }
            // If PX has fewer set cells than the stored last scene, the last scene is dropped and
            // PX is saved whole. Example: a1=50, a2=40 means no subtraction; a1=50, a2=60 keeps
            // it, and a cell is then white only where PX is set and the last scene is black.
            if(a2 < a1){
                bmpJpgLast.recycle();
                bmpJpgLast = null;
            }
        }

        //  -------------------------------------------------------
        //  A-2：真っ黒なBitmapを作成してから書き込み
        //  -------------------------------------------------------
        saveBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // Each row is built in px and written back; the loop assigns every entry, so the values
        // getPixels reads from the new bitmap are all replaced.
        int blackColor = Color.rgb(0,0,0);
        int whiteColor = Color.rgb(255,255,255);

        for(y=0; y<h; y++){
            saveBitmap.getPixels(px, 0, w, 0, y, w, 1);
            if(bmpJpgLast != null){
                bmpJpgLast.getPixels(px0, 0, w, 0, y, w, 1);
            }
            for(x=0; x<w; x++){

                if(!PX[x][y]) {
                    px[x] = blackColor;
                }else{
                    //  -------------------------------------------------------
                    //  最終シーンとの演算処理
                    //  -------------------------------------------------------
                    if(bmpJpgLast != null){
                        int b = px0[x] & 0xff;
                        if(b != 0){
                            px[x] = blackColor;
                        }else{
                            px[x] = whiteColor;
                        }
                    }else{
                        px[x] = whiteColor;
                    }
                }
            }
            saveBitmap.setPixels(px, 0, w, 0, y, w, 1);
        }

        //  -------------------------------------------------------
        //  B-1：保存：bitonal_iフォルダ
        //  -------------------------------------------------------
        boolean written = false;
        // renderVideoFrames and countFrames read bitonal_i/<name without .png>, so frames saved
        // here reach them only when timeStamp equals that stem; mkdirs also creates any missing
        // parents.
        if(saveBitmap != null){
            String path_comp = context.getFilesDir().getPath() + "/bitonal_i/" + timeStamp;
            File fileTmpR = new File(path_comp);
            if(!fileTmpR.exists()){fileTmpR.mkdirs();}
            File file2 = new File(fileTmpR,"b_" + FILE_NAME + ".png");
            try{
                OutputStream os2 = new FileOutputStream(file2);
                saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, os2);
                os2.close();
                written = true;
            }catch(Exception e){
            }
        }

        //  -------------------------------------------------------
        //  B-2：後始末
        //  -------------------------------------------------------
        if(saveBitmap!=null){saveBitmap.recycle();}
        // bmpJpgLast may already be null if the count check above discarded it.
        if(bmpJpgLast!=null){bmpJpgLast.recycle();}

        return written;
    }

    //  ================================================================================================
    //  カラーフラッグの保存
    //  ================================================================================================
    public static void saveColorFlag(Context context, String strFlag){
        // Stored under strFlagColor; getColorFlag returns "black" when unset. The renderers and
        // the preview recognise pink, blue and yellow and treat any other value as black. commit
        // writes synchronously.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("strFlagColor", strFlag);
        editor.commit();
    }

    //  ================================================================================================
    //  共有 動画を選択して共有
    //  ================================================================================================
    private static void shareVideo(String FILE_NAME, AppCompatActivity activity){
        // 共有する文章
        String strPackageId = "https://play.google.com/store/apps/details?id=" + activity.getString(R.string.APPLICATION_ID);
        // The shared text is AppStorage's share text followed by a line built from the application
        // id; it goes into the chooser intent and also, with a null first argument, to
        // ShareMessenger.send.
        String strAppName = activity.getString(R.string.app_name);
        String shareText = AppStorage.getShareText(activity) + "\n" + strPackageId;

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
        builder.setSubject(strAppName);
        builder.setText(shareText);

        ShareMessenger sh = new ShareMessenger(activity);
        sh.send(null, shareText);

        // 動画URLの取得
        File f = new File(AppStorage.getRootPath() + "share/" + FILE_NAME);
        // The video is looked up in AppStorage's share/ folder under the given name, such as
        // "<base>_s.mp4". On API 24 (N) and above it is exposed through the
        // "<APPLICATION_ID>.fileprovider" authority with read permission granted, and the intent
        // is started directly without a chooser before returning. Below that a file URI is
        // attached and the chooser is used. A missing file shares text only.
        if(f.exists()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(activity, activity.getString(R.string.APPLICATION_ID) + ".fileprovider", f);
                builder.setStream(contentUri);
                builder.setType("video/mp4");
                Intent intent = builder.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                return;
            }else{
                builder.setStream(Uri.fromFile(f));
                builder.setType("video/mp4");
            }
        }else{
            builder.setType("text/plain");
        }
        // 共有ダイアログの起動
        builder.startChooser();
    }

    //  ================================================================================================
    //  対象フォルダ内にb_***.pngが幾つあるか？
    //  ================================================================================================
    public static int countFrames(String FILE_NAME, Context context){
        // Counts regular files whose names contain "b_" in bitonal_i/<FILE_NAME without .png>,
        // returning 0 when listFiles gives null, as for a missing folder. Unlike renderVideoFrames
        // it does not exclude b_last.png or non-PNG names.
        int n = 0;
        File[] files = new File(context.getFilesDir().getPath() + "/bitonal_i/" + FILE_NAME.replace(".png", "")).listFiles();
        if (files == null) return n;
        for(int i = 0; i < files.length; i++){
            if(files[i].isFile()){
                if(files[i].getName().contains("b_")){
                    n++;
                }
            }
        }
        return n;
    }

    //  ================================================================================================
    //  動画作成
    //  ================================================================================================
    public static boolean renderVideoFrames(String fileName, Bitmap baseBitmap, int[][] pixelData, Bitmap overlayBitmap, Context context, ProgressTask task){
        // Replays the stored bitonal frames as a drawing. Each b_*.png in bitonal_i/<fileName
        // stem> adds its non-black pixels to a cumulative mask, and composeFrame writes one frame
        // per file, numbered from _001 after the empty _000. Two closing frames follow: the full
        // picture, then the logo frame. Returns false without writing frames when the base bitmap
        // is null or recycled, when neither pixelData nor an overlay is given, or when the folder
        // is missing or cannot be listed.
        if(baseBitmap == null || baseBitmap.isRecycled()){return false;}
        if(pixelData == null && overlayBitmap == null){return false;}
        // A mutable ARGB_8888 copy is used from here on; every return after this point recycles it
        // first.
        Bitmap bmpTmp = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Without pixelData, the overlay's own colours become the per-pixel colours, indexed
        // [x][y]; they must cover the base bitmap's size, because the mask below uses the base's
        // width and height.
        if(pixelData == null && overlayBitmap != null){
            pixelData = new int[overlayBitmap.getWidth()][overlayBitmap.getHeight()];
            try{
                int w = overlayBitmap.getWidth();
                int h = overlayBitmap.getHeight();
                int[] px = new int[w];
                for(int y=0; y<h; y++){
                    overlayBitmap.getPixels(px, 0, w, 0, y, w, 1);
                    for(int x=0; x<w; x++){
                        pixelData[x][y] = px[x];
                    }
                }
            }catch(Exception ex){
            }
        }

        File fileTmpR = new File(context.getFilesDir().getPath() + "/bitonal_i");
        if(!fileTmpR.exists()){fileTmpR.mkdir();}

        // 保存ファイル　ルート
        File fileTmp = new File(context.getFilesDir().getPath() + "/bitonal_i/" + fileName.replace(".png",""));
        if(!fileTmp.exists()){
            if(bmpTmp != null){
                bmpTmp.recycle();
            }
            return false;
        }

        //  -------------------------------------------------------
        //  入力段階：フォルダにある b_xxx.png を全てリストに格納
        //  -------------------------------------------------------
        List<String> files = new ArrayList<>();
        File[] fs = fileTmp.listFiles();
        if (fs == null){
            if(bmpTmp != null){
                bmpTmp.recycle();
            }
            return false;
        }
        // Only names containing "b_" and ".png" and not "_last.png" are kept, sorted as full-path
        // strings. Frame numbers in the names must therefore be zero-padded to keep order:
        // "b_10.png" sorts before "b_2.png".
        for(int i = 0; i < fs.length; i++){
            if(fs[i].isFile()){
                if(fs[i].getName().contains("b_")){
                    if(!fs[i].getName().contains("_last.png")){
                        if(fs[i].getName().contains(".png")){
                            files.add(fs[i].getAbsolutePath());
                        }
                    }
                }
            }
        }
        //  ファイル名でソート
        Collections.sort(files);

        //  -------------------------------------------------------
        //  フレーム合成
        //  -------------------------------------------------------
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps decoded resources at their stored pixel size regardless of screen
        // density, which the pen and logo placement maths relies on.
        options.inScaled = false;
        Bitmap bmpDst = null;

        // Preferences set from the dialog: the colour picks the background and the pen image, pen
        // off leaves penBitmap null so no pen is drawn, and frame off forces a white background
        // whatever the colour.
        String colorFlag = getColorFlag(context);
        Boolean flagFrame = getFlagFrame(context);
        Boolean flagPen = getFlagPen(context);
        Boolean flagGray = getFlagGray(context);
        Bitmap penBitmap = null;
        int backgroundColor = Color.rgb(0,0,0);
        if(colorFlag.equals("pink")){
            backgroundColor = Color.rgb(255,167,255);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_pink_for240, options);
            }
        }else if(colorFlag.equals("blue")){
            backgroundColor = Color.rgb(0,112,192);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_blue_for240, options);
            }
        }else if(colorFlag.equals("yellow")){
            backgroundColor = Color.rgb(204,204,0);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_yellow_for240, options);
            }
        }else{
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_black_for240, options);
            }
        }
        if(!flagFrame){
            backgroundColor = Color.rgb(255,255,255);
        }
        // Drawn only on the last frame, where composeFrame also triggers the nine copies.
        Bitmap bmpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, options);

        //  -------------------------------------------------------
        //  A-1-1:入力部
        //  -------------------------------------------------------
        int w = bmpTmp.getWidth();
        int h = bmpTmp.getHeight();

        int blackPX = 0;
        // useflag is cumulative: once a pixel appears in any b_ file it stays revealed in every
        // later frame. Frame _000 is written with it all false, giving the empty canvas, or the
        // grey base under GRAY.
        boolean[][] useflag = new boolean[w][h];    //使ったフラッグ
        Bitmap bmpSrc = bmpTmp;
        int xp = 0, yp = 0;

        //  0フレーム目をTMPフォルダに保存
        composeFrame(fileName.replace(".png","") + "_000.png", bmpSrc, useflag, pixelData,null,0,0, backgroundColor, null, flagGray, flagFrame, context);

        // Progress covers 0 to 50 in this loop. With 11 files, c=5 reports 5*100/10/2 = 25;
        // max(…,1) avoids division by zero when there is one file.
        for(int c=0; c<files.size(); c++){
            //  進捗の通知
            task.updateProgress(c * 100 / Math.max(files.size()-1, 1) / 2);

            // A file that fails to open or decode leaves bmpDst null; its frame is still written,
            // repeating the previous mask and pen position.
            bmpDst = null;
            try{
                InputStream isDst= new FileInputStream(files.get(c));
                bmpDst = BitmapFactory.decodeStream(isDst);
                isDst.close();
            }catch(IOException e){
                bmpDst = null;
            }

            //  ペン位置（中央値）を計算
            if(bmpDst != null){
                List<Integer> m = new ArrayList<Integer>();  //ペン位置計算用
                List<Integer> n = new ArrayList<Integer>();  //ペン位置計算用

                int[] px = new int[w];
                for(int yy=0; yy<h; yy++){
                    bmpDst.getPixels(px, 0, w, 0, yy, w, 1);
                    for(int xx=0; xx<w; xx++){
                        // Only the low (blue) byte is tested, matching saveBitonalFrame's
                        // white-on-black output; each file must be at least w by h.
                        blackPX = px[xx] & 0xff;
                        //  黒以外を探す
                        if(blackPX != 0){
                            useflag[xx][yy] = true;
                            m.add(xx);
                            n.add(yy);
                        }
                    }
                }
                Collections.sort(m);
                Collections.sort(n);
                // A frame with nothing new keeps the pen where it was.
                if(!m.isEmpty()){
                    // The pen goes to the median x and the median y of this file's pixels, taken
                    // separately: x values [3,7,9] give xp=7. A median is not pulled by a few
                    // distant pixels the way a mean is.
                    xp = m.get(m.size() / 2);
                    yp = n.get(n.size() / 2);
                }
            }
            // Frame c of the file list becomes number c+1, so the first file writes _001 after the
            // empty _000.
            composeFrame(fileName.replace(".png","") + String.format("_%03d.png", c+1), bmpSrc, useflag, pixelData,penBitmap, xp, yp, backgroundColor, null, flagGray, flagFrame, context);
            if(bmpDst!=null){
                bmpDst.recycle();
                bmpDst=null;
            }
        }
        //  -------------------------------------------------------
        //  最後の2フレーム：全面表示とロゴ付き
        //  -------------------------------------------------------
        //  全面をマスクにする
        for(int jx=0; jx<h; jx++){
            for(int ix=0; ix<w; ix++){
                useflag[ix][jx] = true;
            }
        }

        // With n files, the full picture is frame n+1 and the logo frame n+2, which composeFrame
        // copies to n+3 through n+11; no pen is drawn on either.
        composeFrame(fileName.replace(".png","") + String.format("_%03d.png", files.size() + 1), bmpSrc, useflag, pixelData, null,  xp, yp, backgroundColor, null, flagGray, flagFrame, context);
        composeFrame(fileName.replace(".png","") + String.format("_%03d.png", files.size() + 2), bmpSrc, useflag, pixelData, null,  xp, yp, backgroundColor, bmpLogo, flagGray, flagFrame, context);

        // The statics composeFrame shares are released so the next render reallocates them at its
        // own size.
        if(frameBitmap != null){
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if(pixelBuffer != null){
            pixelBuffer = null;
        }
        if(outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }

        if (penBitmap != null){penBitmap.recycle();}
        if (bmpLogo   != null){bmpLogo.recycle();}
        bmpTmp.recycle();

        return true;
    }

    /**
     * Reveals pixelData one pixel at a time in aniList order and writes a frame every
     * pixelsPerFrame pixels, with the pen at the median of the pixels added since the last written
     * frame. aniSpeed is a flat list of (mode, start, end) triples over aniList indices: inside
     * such a span only one checkpoint in mode writes a frame, so that stretch plays mode times
     * faster. Frame numbering, the closing full and logo frames and cleanup follow
     * renderVideoFrames. Returns false only for a null or recycled base bitmap or null pixelData.
     */
    public static boolean renderTimedFrames(String fileName, Bitmap baseBitmap, int[][] pixelData, int[] aniList, Context context, ProgressTask task, int maxFrames, ArrayList aniSpeed){
        if(baseBitmap == null || baseBitmap.isRecycled()){return false;}
        if(pixelData == null){return false;}
        Bitmap bmpTmp = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

        //  -------------------------------------------------------
        //  動画作成
        //  -------------------------------------------------------
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        String colorFlag = getColorFlag(context);
        Boolean flagFrame = getFlagFrame(context);
        Boolean flagPen = getFlagPen(context);
        Boolean flagGray = getFlagGray(context);
        Bitmap penBitmap = null;
        int backgroundColor;
        if(colorFlag.equals("pink")){
            backgroundColor = Color.rgb(255,167,255);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_pink_for240, options);
            }
        }else if(colorFlag.equals("blue")){
            backgroundColor = Color.rgb(0,112,192);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_blue_for240, options);
            }
        }else if(colorFlag.equals("yellow")){
            backgroundColor = Color.rgb(204,204,0);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_yellow_for240, options);
            }
        }else{
            backgroundColor = Color.rgb(0,0,0);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(context.getResources() ,R.drawable.pen_black_for240, options);
            }
        }
        if(!flagFrame){
            backgroundColor = Color.rgb(255,255,255);
        }
        Bitmap bmpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, options);

        //  -------------------------------------------------------
        //  A-1-1:入力部
        //  -------------------------------------------------------
        int w = bmpTmp.getWidth();
        int h = bmpTmp.getHeight();
        int wh = w*h;
        //  速度区間（mode, start, end）で間引かれる分を差し引いた書き込み数
        int aniCounter = wh;
        // aniCounter estimates how many pixels the written frames cover: w*h minus, for each
        // interval, the share that mode skips. For w*h=10000 and one triple (3, 1000, 4000),
        // 3000*2/3 = 2000 is subtracted, giving 8000. It starts from w*h, not from aniList.length.
        for(int i=0; i<aniSpeed.size()/3; i++){
            int mode = (Integer)aniSpeed.get(i*3+0);
            int start = (Integer)aniSpeed.get(i*3+1);
            int end   = (Integer)aniSpeed.get(i*3+2);
            aniCounter -= (end-start)*(mode-1)/mode;
        }
        Log.i("hogehoge","w*h:" + wh + " :" + aniCounter);
        // Defaults of w*h*2 keep the interval bounds above every index when aniList holds no more
        // than w*h*2 entries, so with fewer than three values in aniSpeed every checkpoint writes
        // a frame. With a triple, InAniMode starts at mode-1, so the first checkpoint inside the
        // interval brings it to a multiple of mode.
        int InAniMode = 0;
        int InAniStart = wh * 2;
        int InAniEnd   = wh * 2;

        if(2<aniSpeed.size()){
            InAniMode  = (Integer)aniSpeed.get(0);
            InAniStart = (Integer)aniSpeed.get(1);
            InAniEnd   = (Integer)aniSpeed.get(2);
            InAniMode -= 1;
        }

        // With aniCounter 8000 and maxFrames 100, a checkpoint falls every 80 pixels, which yields
        // about maxFrames written frames once the skipped checkpoints are allowed for.
        // pixelsPerFrame must be positive, so aniCounter must be at least maxFrames.
        int pixelsPerFrame = aniCounter / maxFrames;

        boolean[][] useflag = new boolean[w][h];    //使ったフラッグ

        List<Integer> m = new ArrayList<Integer>();  //ペン位置計算用
        List<Integer> n = new ArrayList<Integer>();  //ペン位置計算用
        int xp = 0, yp = 0;

        //  0FRAME目：ベースとなるFRAMEをPNGで保存する
        composeFrame(fileName.replace(".png","") + "_000.png", bmpTmp, useflag, pixelData, null,0,0, backgroundColor, null, flagGray, flagFrame, context);
        //  -------------------------------------------------------
        //  A-3-2：aniListのPixelを順に書き込み
        //  -------------------------------------------------------
        //  書き出す間隔（区間内ではmode回に1回）
        int wStep = 1;
        int aniC = 0;
        int xx = 0;
        for(int i=0; i<aniList.length; i++){
            int aniP = aniList[i];
            // Each entry packs a position as x*10000+y, so 1230045 gives x=123 and y=45; y must be
            // under 10000, and both must lie inside the mask.
            int x = aniP / 10000;
            int y = aniP % 10000;
            useflag[x][y] = true;
            m.add(x);
            n.add(y);

            // Checkpoints fall at i = 0, pixelsPerFrame, 2*pixelsPerFrame and so on. Interval
            // bounds are checked only here, so a bound takes effect at the first checkpoint past
            // it.
            if(i % pixelsPerFrame == 0){
                // Inside the current interval each checkpoint raises InAniMode; with mode 3 it
                // goes 2→3 (frame), 4, 5 (skipped), 6 (frame).
                if(InAniStart < i){
                    wStep = (Integer)aniSpeed.get(aniC*3+0);
                    InAniMode += 1;
                }
                // Skipped checkpoints keep their pixels in m and n, so the next written frame's
                // pen median covers everything added since the last frame; m is not empty here,
                // because the current pixel was added just above. Progress stays within 0..50:
                // i=500 with 1001 entries reports 500*100/1000/2 = 25.
                if(wStep == 1 || InAniMode % wStep == 0){
                    //  進捗の通知
                    task.updateProgress(i * 100 / (aniList.length-1) / 2);
                    Collections.sort(m);
                    Collections.sort(n);
                    xp = m.get(m.size() / 2);
                    yp = n.get(n.size() / 2);
                    composeFrame(fileName.replace(".png","") + String.format("_%03d.png", xx + 1), bmpTmp, useflag, pixelData, penBitmap, xp, yp, backgroundColor, null, flagGray, flagFrame, context);
                    xx+=1;
                    m = new ArrayList<Integer>();
                    n = new ArrayList<Integer>();
                }
                // Past the interval's end the next triple is loaded, or the bounds return to w*h*2
                // when none remains. When a next triple exists, InAniMode is preset to its mode
                // minus one, as in the initial setup, and wStep stays 1 until its start is passed.
                if(InAniEnd < i){
                    aniC++;
                    if(aniC*3 + 2 < aniSpeed.size()){
                        wStep = (Integer)aniSpeed.get(aniC*3 + 0);
                        InAniStart = (Integer)aniSpeed.get(aniC*3 + 1);
                        InAniEnd   = (Integer)aniSpeed.get(aniC*3 + 2);
                    }else{
                        InAniStart = wh*2;
                        InAniEnd   = InAniStart;
                    }
                    InAniMode = wStep - 1;
                    wStep = 1;
                }
            }
        }
        //  -------------------------------------------------------
        //  最後の2フレーム：全面表示とロゴ付き
        //  -------------------------------------------------------
        //  全面をマスクにする
        for(int jx=0; jx<h; jx++){
            for(int ix=0; ix<w; ix++){
                useflag[ix][jx] = true;
            }
        }
        // xx counts the frames written so far, so the full picture follows the last checkpoint
        // frame directly, and the logo frame comes next, followed by composeFrame's nine copies.
        composeFrame(fileName.replace(".png","") + String.format("_%03d.png", xx + 1), bmpTmp, useflag, pixelData, null,  xp, yp, backgroundColor, null,  flagGray, flagFrame, context);
        xx+=1;
        composeFrame(fileName.replace(".png","") + String.format("_%03d.png", xx + 1), bmpTmp, useflag, pixelData, null,  xp, yp, backgroundColor, bmpLogo,  flagGray, flagFrame, context);

        // Same release of the shared statics as in renderVideoFrames.
        if(frameBitmap != null){
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if(pixelBuffer != null){
            pixelBuffer = null;
        }
        if(outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }

        if(penBitmap != null){penBitmap.recycle();}
        if(bmpLogo   != null){bmpLogo.recycle();}
        bmpTmp.recycle();

        return true;
    }

    //  ================================================================================================
    //  ファイルコピー
    //  ================================================================================================
    public static void copyFile(File src, File dst){
        // Copies src to dst with a single transferTo call, creating or truncating dst. An
        // IOException is printed and not rethrown, and both channels are closed in finally.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try{
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(inChannel != null){
                try{
                    inChannel.close();
                }catch(IOException e){
                }
            }
            if(outChannel != null){
                try{
                    outChannel.close();
                }catch(IOException e){
                }
            }
        }
    }

    //  ================================================================================================
    //  便利Function
    //  ================================================================================================
    public static void setFlagFrame(Context context, Boolean FLAG){
        // The three setters store booleans under flagFrame, flagGray and flagPen, committed
        // synchronously.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagFrame", FLAG);
        editor.commit();
    }
    public static void setFlagGray(Context context, Boolean FLAG){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagGray", FLAG);
        editor.commit();
    }
    public static void setFlagPen(Context context, Boolean FLAG){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagPen", FLAG);
        editor.commit();
    }
    /**
     * Each flag defaults to true when never set, so a fresh install renders with frame, grey base
     * and pen on, and getColorFlag defaults to black.
     */
    public static Boolean getFlagFrame(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("flagFrame",true);
    }
    public static Boolean getFlagGray(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("flagGray",true);
    }
    public static Boolean getFlagPen(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("flagPen",true);
    }
    public static String getColorFlag(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("strFlagColor","black");
    }

    //  ================================================================================================
    //  build video dialog
    //  ================================================================================================
    private PopupDialog buildVideoDialog(final AppCompatActivity activity, final Bitmap bmp, final int[][] px, final Bitmap bmpOutline,
                                          final String FILE_NAME_for_video, final boolean small, final int[] aniPxList, final ArrayList aniSpeedList){

        // Dismissing the popup recycles whatever preview is current; previewBitmap is an instance
        // field, so this also covers previews that updatePreview installed later.
        final PopupDialog dialog = new PopupDialog(activity){
            @Override
            public void onDismissed(){
                if(previewBitmap != null){
                    previewBitmap.recycle();
                    previewBitmap = null;
                }
            }
        };

        // The no-argument Handler binds to the thread building the dialog; MakeVideoTask posts
        // DismissDialogRunnable to it from its worker thread.
        final Handler HD = new Handler();

        //  ------------------------------------------------
        //  USER IF の設定
        View viewUI = activity.getLayoutInflater().inflate(R.layout.popup_make_video, null);

        final ImageView iv = (ImageView)viewUI.findViewById(R.id.ivPreview);
        // makePreviewBitmap returns null when bmp is null or when neither px nor bmpOutline is
        // given; the ImageView then shows no image.
        previewBitmap = makePreviewBitmap(bmp, px, bmpOutline, activity);
        iv.setImageBitmap(previewBitmap);

        final LinearLayout ll1 = (LinearLayout)viewUI.findViewById(R.id.ll1);
        final LinearLayout ll2 = (LinearLayout)viewUI.findViewById(R.id.ll2);
        final Button btnShare = (Button)viewUI.findViewById(R.id.btnShare);
        final Button btnMakeVideo = (Button)viewUI.findViewById(R.id.btnMakeVideo);
        final Button btnCheck = (Button)viewUI.findViewById(R.id.btnCheck);
        final ToggleButton togVideoPen = (ToggleButton)viewUI.findViewById(R.id.togVideoPen);
        final ToggleButton togVideoGray = (ToggleButton)viewUI.findViewById(R.id.togVideoGray);
        final ToggleButton togVideoFrame = (ToggleButton)viewUI.findViewById(R.id.togVideoFrame);
        final Button btnVideoYellow = (Button)viewUI.findViewById(R.id.btnVideoYellow);
        final Button btnVideoPink = (Button)viewUI.findViewById(R.id.btnVideoPink);
        final Button btnVideoBlue = (Button)viewUI.findViewById(R.id.btnVideoBlue);
        final Button btnVideoBlack = (Button)viewUI.findViewById(R.id.btnVideoBlack);
        final CheckBox chbX3 = (CheckBox)viewUI.findViewById(R.id.chbX3);
        progressMessage = activity.getString(R.string.view_popup_long_click_making_video);
        // The x3 option is offered only for timed (small) videos; clicking it switches maxFrames
        // between 100 and 300 and swaps the progress text, and both are read when the video is
        // made.
        if(small){
            chbX3.setVisibility(View.VISIBLE);
        }else{
            chbX3.setVisibility(View.INVISIBLE);
        }
        chbX3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(chbX3.isChecked()){
                    chbX3.setTextColor(Color.BLACK);
                    maxFrames = 300;
                    progressMessage = activity.getString(R.string.view_popup_long_click_making_video_x3);
                }else{
                    chbX3.setTextColor(Color.GRAY);
                    maxFrames = 100;
                    progressMessage = activity.getString(R.string.view_popup_long_click_making_video);
                }
            }
        });
        String strFile = "_s.mp4";
        if(!small){
            strFile = ".mp4";
        }
        // The share and action rows appear only if a video with this name already exists in
        // share/, using the same suffix rule as MakeVideoTask.
        File fVideo = new File(AppStorage.getRootPath() + "share/" + FILE_NAME_for_video + strFile);
        if(fVideo.exists()){
            ll1.setVisibility(View.VISIBLE);
            ll2.setVisibility(View.VISIBLE);
        }else{
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
        }

        final Boolean flagPen = getFlagPen(activity);
        final Boolean flagGray = getFlagGray(activity);
        final Boolean flagFrame = getFlagFrame(activity);
        // The toggles are inverted relative to the stored flags, so checked means the option is
        // off; the click handlers below write the inverse back, keeping toggle and flag in step.
        if(flagPen){
            togVideoPen.setChecked(false);
        }else{
            togVideoPen.setChecked(true);
        }
        if(flagGray){
            togVideoGray.setChecked(false);
        }else{
            togVideoGray.setChecked(true);
        }
        if(flagFrame){
            togVideoFrame.setChecked(false);
        }else{
            togVideoFrame.setChecked(true);
        }

        // All four colour buttons are reset to their off image, then the stored colour's button is
        // turned on; any value other than yellow, pink or blue lights black, matching the
        // renderers' fallback.
        btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
        btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
        btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
        btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
        String flagColor = getColorFlag(activity);
        if(flagColor.equals("yellow")){
            btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
        }else if(flagColor.equals("pink")){
            btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
        }else if(flagColor.equals("blue")){
            btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
        }else{
            btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
        }

        final Button btnBack = (Button)viewUI.findViewById(R.id.btnBack);
        final Button btnClose = (Button)viewUI.findViewById(R.id.btnClose);
        //  ------------------------------------------------

        btnShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The popup is closed before sharing; shareVideo falls back to sharing text only
                // if the file is absent.
                if(dialog.getPopup().isShowing()){dialog.getPopup().dismiss();}
                String strFileStemp = "_s.mp4";
                if(!small){
                    strFileStemp = ".mp4";
                }
                shareVideo(FILE_NAME_for_video + strFileStemp, activity);
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The video's absolute path is stored under path_mp4 before ShareDialogFragment is
                // shown, and commit makes it readable as soon as the fragment starts.
                if(dialog.getPopup().isShowing()){dialog.getPopup().dismiss();}
                // 共有ダイアログを表示
                String strFileStemp = "_s.mp4";
                if(!small){
                    strFileStemp = ".mp4";
                }
                File f = new File(AppStorage.getRootPath() + "share/" + FILE_NAME_for_video + strFileStemp);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("path_mp4", f.getAbsolutePath());
                editor.commit();
                DialogFragment dialogShare = new ShareDialogFragment();
                dialogShare.show(activity.getSupportFragmentManager(), DialogFragment.class.getSimpleName());
            }
        });

        //  -------------------------------------------------------
        //  MAKE VIDEO BUTTON
        //  -------------------------------------------------------
        btnMakeVideo.setOnClickListener(new MakeVideoClickListener(this, bmp, dialog, activity, small, FILE_NAME_for_video, px, aniPxList, aniSpeedList, bmpOutline, HD, ll1, ll2));

        //  -------------------------------------------------------
        //  OTHER BUTTON
        //  -------------------------------------------------------
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Back closes the popup and notifies the owner through onPreviewReleased; Close
                // only dismisses.
                if(dialog.getPopup().isShowing()){dialog.getPopup().dismiss();}
                onPreviewReleased();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(dialog.getPopup().isShowing()){dialog.getPopup().dismiss();}
            }
        });

        //  -------------------------------------------------------
        //  TOGGLE BUTTON
        //  1 : PEN
        //  2 : BASE
        //  3 : FRAME
        //  -------------------------------------------------------
        togVideoPen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Each toggle stores the inverse of its checked state, then rebuilds the preview
                // so it matches the new preference at once.
                if(((ToggleButton)v).isChecked()){
                    setFlagPen(activity, false);
                }else{
                    setFlagPen(activity, true);
                }
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        togVideoGray.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(((ToggleButton)v).isChecked()){
                    setFlagGray(activity, false);
                }else{
                    setFlagGray(activity, true);
                }
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        togVideoFrame.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(((ToggleButton)v).isChecked()){
                    setFlagFrame(activity, false);
                }else{
                    setFlagFrame(activity, true);
                }
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        btnVideoYellow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The colour buttons act like a radio group: only the clicked one shows its on
                // image, the colour is saved, then the preview is rebuilt.
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                PenVideoMaker.saveColorFlag(activity, "yellow");
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        btnVideoPink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                PenVideoMaker.saveColorFlag(activity, "pink");
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        btnVideoBlue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                PenVideoMaker.saveColorFlag(activity, "blue");
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });
        btnVideoBlack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
                PenVideoMaker.saveColorFlag(activity, "black");
                updatePreview(iv, bmp, px, bmpOutline, activity);
            }
        });

        // The popup is filled and shown before the dialog is returned, and touching outside it
        // cancels it.
        dialog.setContentView(viewUI);
        dialog.setGravity(Gravity.CENTER);
        dialog.setWidthRatio(-1.0);
        dialog.show(R.id.rlRoot);
        dialog.setCancelOnTouchOutside(true);

        //  -------------------------------------------------------
        return dialog;
    }

    //  ================================================================================================
    //  makePreviewBitmap
    //  ================================================================================================
    public static Bitmap makePreviewBitmap(Bitmap bmp, int[][] px, Bitmap bmpOutline, Context activity){
        // Builds a 110x110 thumbnail with the current preferences, applying the colour, grey-base,
        // frame and pen choices the renderers use. Only the upper-left triangle of the picture is
        // filled, which gives a half-drawn look. Returns null if bmp is null or if px and
        // bmpOutline are both null; the caller owns the returned bitmap.
        String colorFlag = PenVideoMaker.getColorFlag(activity);
        Boolean flagPen = PenVideoMaker.getFlagPen(activity);
        Boolean flagGray = PenVideoMaker.getFlagGray(activity);
        Boolean flagFrame = PenVideoMaker.getFlagFrame(activity);
        if(bmp == null){return null;}
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        if(px == null && bmpOutline == null){
            return null;
        }
        // Falls back to the outline's colours, as renderVideoFrames does; the outline must be at
        // least bmp's size.
        if(px == null && bmpOutline != null){
            px = new int[w][h];
            try{
                int[] px2 = new int[w];
                for(int y=0; y<h; y++){
                    bmpOutline.getPixels(px2, 0, w, 0, y, w, 1);
                    for(int x=0; x<w; x++){
                        px[x][y] = px2[x];
                    }
                }
            }catch(Exception ex){
            }
        }

        Bitmap preview = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final int PX_SIZE = w * h;
        int transparent = Color.argb(0,0,0,0);

        try{
            int[] pixelBuf = new int[PX_SIZE];
            preview.getPixels(pixelBuf, 0, w, 0, 0, w, h);
            for(int x=0; x<w; x++){
                for(int y=0; y<h; y++){
                    // Only cells above the anti-diagonal are filled: with w=h=100, (30,60) has
                    // 60<70 and takes px, while (30,80) stays transparent.
                    if(y < (h-x)){
                        pixelBuf[y*w+x] = px[x][y];
                    }else{
                        pixelBuf[y*w+x] = transparent;
                    }
                }
            }
            preview.setPixels(pixelBuf, 0, w, 0, 0, w, h);
        }catch(Exception ex){
        }

        Bitmap penBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        int backgroundColor;
        if(colorFlag.equals("pink")){
            backgroundColor = Color.rgb(255,167,255);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(activity.getResources() ,R.drawable.pen_pink_for240, options);
            }
        }else if(colorFlag.equals("blue")){
            backgroundColor = Color.rgb(0,112,192);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(activity.getResources() ,R.drawable.pen_blue_for240, options);
            }
        }else if(colorFlag.equals("yellow")){
            backgroundColor = Color.rgb(204,204,0);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(activity.getResources() ,R.drawable.pen_yellow_for240, options);
            }
        }else{
            backgroundColor = Color.rgb(0,0,0);
            if(flagPen){
                penBitmap = BitmapFactory.decodeResource(activity.getResources() ,R.drawable.pen_black_for240, options);
            }
        }
        if(!flagFrame){
            backgroundColor = Color.rgb(255,255,255);
        }

        // With FRAME the picture is scaled to width 100 on a 110 square with a 5-pixel margin
        // (border int of 110, diff (110-100)/2). Without it, the picture is scaled to width 110
        // and fills the 110 square with no margin. For w=200 with FRAME, ZZ=0.5.
        float zoomBase = 100.0f;
        if(!flagFrame){
            zoomBase = 110.0f;
        }
        float ZZ = zoomBase / w;
        float diff;
        int border = (int)(zoomBase*1.1);
        if(!flagFrame){
            border = (int)zoomBase;
        }
        diff = (border-zoomBase) * 0.5f;
        Bitmap outputBitmap = Bitmap.createBitmap(border, border, preview.getConfig());
        outputBitmap.eraseColor(backgroundColor);
        Canvas cv3 = new Canvas(outputBitmap);
        float w3 = zoomBase / 240.0f;
        Matrix matrix3 = new Matrix();
        matrix3.postScale(ZZ, ZZ);
        matrix3.postTranslate(diff, diff);
        if(flagGray){
            cv3.drawBitmap(bmp, matrix3, null);
        }
        cv3.drawBitmap(preview, matrix3, null);
        if(penBitmap != null){
            // The pen is drawn at twice the renderers' relative size, 2*zoomBase/240, at the fixed
            // picture point (60,60) mapped through ZZ and the margin: (35,35) for w=200 with
            // FRAME.
            w3 *= 2.0f;
            Matrix matrixB = new Matrix();
            matrixB.postScale(w3, w3);
            matrixB.postTranslate((float)60*ZZ+diff, (float)60*ZZ+diff);
            cv3.drawBitmap(penBitmap, matrixB, null);
        }

        // Only the intermediate bitmaps are recycled; outputBitmap is returned and becomes the
        // caller's previewBitmap.
        if(penBitmap != null){
            penBitmap.recycle();
        }
        if(preview != null){
            preview.recycle();
        }
        return outputBitmap;
    }
    private void updatePreview(ImageView iv, Bitmap bmp, int[][] px, Bitmap bmpOutline, Context activity){
        // The old preview is recycled and detached from the ImageView before a new one is built
        // from the latest preferences; if the build returns null the view stays empty.
        if(previewBitmap != null){
            previewBitmap.recycle();
            previewBitmap = null;
            iv.setImageBitmap(null);  // ImageViewの古い参照を即座に解放
        }
        previewBitmap = makePreviewBitmap(bmp, px, bmpOutline, activity);
        if(previewBitmap != null){
            iv.setImageBitmap(previewBitmap);
        }
    }
}
