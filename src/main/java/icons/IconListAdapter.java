package icons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The strip of icons under the gallery: each icon with its level text over its lower edge. A tap
 * calls onItemClick with the icon's position.
 */
public abstract class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.IconHolder> {
    private final Context context;
    private final ArrayList<Integer> images;
    private final ArrayList<String> levels;

    public IconListAdapter(Context context, ArrayList<Integer> images, ArrayList<String> levels) {
        this.context = context;
        this.images = images;
        this.levels = levels;
    }

    public abstract void onItemClick(View view, int position);

    static class IconHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView level;

        IconHolder(FrameLayout frame, ImageView icon, TextView level) {
            super(frame);
            this.icon = icon;
            this.level = level;
        }
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(icon, new FrameLayout.LayoutParams(size, size));
        TextView level = new TextView(context);
        level.setTextColor(Color.BLACK);
        level.setTextSize(11);
        frame.addView(level, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return new IconHolder(frame, icon, level);
    }

    @Override
    public void onBindViewHolder(final IconHolder holder, int position) {
        holder.icon.setImageResource(images.get(position));
        holder.level.setText(levels.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
