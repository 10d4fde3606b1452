package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;

import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import app.figure.cache.FigureManager;
import assetpack.AssetPackPaths;
import storage.AppStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The grid of one gallery page. The first two cells (one row of the two-column grid) are empty
 * spacers as tall as the toolbar and tabs that lie over the grid, so adapter position = item
 * index + 2. A pixel figure shows its source in grey while unfinished, with the cells coloured so
 * far (its saved progress, fig/<name>.png) drawn over it, and its source in colour once finished.
 */
public abstract class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER_COUNT = 2;
    private final FragmentActivity activity;
    private final int layoutRes;
    private final ArrayList<FigureManager.FigureItem> items;
    private View toolbar;
    private View tabs;
    private HashSet completed;
    private HashSet completedSvg;

    public GalleryAdapter(FragmentActivity activity, int layoutRes, ArrayList<FigureManager.FigureItem> items) {
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.items = items;
        loadCompleted();
    }

    public abstract void onItemClick(View v, int position);

    public abstract void onItemLongClick(View v, int position);

    public void attachToolbar(View toolbar, View tabs) {
        this.toolbar = toolbar;
        this.tabs = tabs;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position + HEADER_COUNT);
    }

    /**
     * Rereads the completion lists and redraws every cell.
     */
    public void notifyDataChanged() {
        loadCompleted();
        notifyDataSetChanged();
    }

    private void loadCompleted() {
        completed = CompletionStore.loadCompleted();
        completedSvg = CompletionStore.loadCompletedSvg();
    }

    public static Bitmap toGray(Bitmap src) {
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(src, 0, 0, paint);
        return gray;
    }

    @Override
    public int getItemViewType(int position) {
        return position < HEADER_COUNT ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size() + HEADER_COUNT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == 0 ? new View(activity)
                : LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (position < HEADER_COUNT) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, heightOf(toolbar) + heightOf(tabs)));
            return;
        }
        ((ImageView) holder.itemView).setImageBitmap(loadThumbnail(items.get(position - HEADER_COUNT)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, holder.getAdapterPosition() - HEADER_COUNT);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemLongClick(v, holder.getAdapterPosition() - HEADER_COUNT);
                return true;
            }
        });
    }

    private static int heightOf(View view) {
        return view == null ? 0 : Math.max(view.getHeight(), view.getLayoutParams().height);
    }

    private Bitmap loadThumbnail(FigureManager.FigureItem item) {
        Bitmap bitmap;
        if (item.type == -3 || item.type == -4) {
            // Outlined, with the cells filled so far (all of them once finished) in colour.
            bitmap = FeatureFlags.renderSvg(item.name + ".svg", activity, true, 240, true, completedSvg.contains(item.name));
        } else {
            bitmap = loadSource(item);
            if (bitmap != null && !completed.contains(item.name)) {
                bitmap = toGray(bitmap);
                // The progress file holds the coloured cells alone; they are drawn over the grey figure.
                File progress = new File(AppStorage.getRootPath() + "fig/" + item.name + ".png");
                Bitmap cells = progress.exists() ? BitmapFactory.decodeFile(progress.getAbsolutePath()) : null;
                if (cells != null) {
                    new Canvas(bitmap).drawBitmap(cells, 0, 0, null);
                }
            }
        }
        // ImageView2 draws only a bitmap, so a figure that cannot be read shows as an empty cell.
        return bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private Bitmap loadSource(FigureManager.FigureItem item) {
        if (item.type == -5) {
            return AssetPackPaths.decodeBitmapFile(AssetPackPaths.resolveAbsolutePath(
                    "pixel/z_fig_" + item.name + ".png", "OnDemandPack_pixel", activity));
        }
        if (0 <= item.type) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(activity.getResources(), item.type, options);
        }
        return Zoom_view.loadFigureBitmap(item.type, item.path, item.name);
    }
}
