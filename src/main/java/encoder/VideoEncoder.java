package encoder;

import androidx.appcompat.app.AppCompatActivity;

import com.galratix.galratixLib.ffmpeg.Controller;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.video.ProgressTask;
import callback.FfmpegCallback;
import storage.AppStorage;

/**
 * 連番フレーム（<filesDir>/tmp/<name>_000.png …）を ffmpeg で share/<name><suffix> の mp4 にする
 */
public class VideoEncoder {
    static final String FRAME_RATE = "10";
    static final String VIDEO_SIZE = "480:480";
    private static final Pattern FRAME_MESSAGE = Pattern.compile("frame=\\s*(\\d+)");

    public static boolean encode(String fileName, AppCompatActivity activity, final ProgressTask task, int maxFrames, String suffix){
        final String name = fileName.replace(".png", "");
        File tmp = new File(activity.getFilesDir().getPath() + "/tmp");
        final Pattern framePattern = Pattern.compile(Pattern.quote(name) + "_\\d{3,}\\.png");
        File[] frames = tmp.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String n){
                return framePattern.matcher(n).matches();
            }
        });
        if(frames == null || frames.length == 0){return false;}
        final int frameCount = frames.length;

        File dir = new File(AppStorage.getRootPath() + "share");
        if(!dir.exists()){dir.mkdirs();}
        File fileMP4 = new File(dir, name + suffix);
        String[] args = {"ffmpeg", "-y", "-framerate", FRAME_RATE, "-i", tmp.getPath() + "/" + name + "_%03d.png",
                "-vf", "scale=" + VIDEO_SIZE + ":flags=neighbor", "-pix_fmt", "yuv420p", fileMP4.getPath()};

        //  進捗の通知：フレーム書き出しが前半 50%、エンコードが後半 50%
        new Controller(new FfmpegCallback(){
            @Override
            public void onMessage(String message){
                Matcher m = FRAME_MESSAGE.matcher(message);
                if(m.find()){
                    task.updateProgress(50 + Math.min(Integer.parseInt(m.group(1)), frameCount) * 50 / frameCount);
                }
            }
        }).executeFFMPEG(args);

        //  使い終わったフレームを消す（次の動画に古いフレームが混ざらないように）
        for(File f : frames){f.delete();}
        return fileMP4.length() > 0;
    }
}
