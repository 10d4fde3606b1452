package manual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.ColorNo33_roma.R;

import java.util.List;

/** Shows each ManualItem as a row with its picture and its title (R.id.txt). */
public class ManualAdapter extends ArrayAdapter<ManualItem> {

    public ManualAdapter(Context context, List<ManualItem> items) {
        super(context, R.layout.manual_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.manual_list_item, parent, false);
        ManualItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.img)).setImageBitmap(item.getBitmap());
        ((TextView) row.findViewById(R.id.txt)).setText(item.getTitle());
        return row;
    }
}
