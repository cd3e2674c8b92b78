/*
 * Lists at most five devices from a JSON array, each row showing the device name and a formatted
 * last-use text. Only the first five array elements are ever bound, because getItemCount caps the
 * count.
 */
package ru.zallalin.androidmobile.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zallalin.androidmobile.R;

public class RaDevices extends RecyclerView.Adapter<RaDevices.ViewHolder> {

    private JSONArray jsonArray;

    public RaDevices(JSONArray array) {
        jsonArray = array;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_item_device, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            String name = jsonArray.getJSONObject(position).getString("name");
            holder.txtName.setText(name);

            String last = jsonArray.getJSONObject(position).getString("last_use");
            // Only the first 16 characters of last_use are inserted into the last_use string
            // resource.
            String lastUse = holder.itemView.getContext().getString(R.string.last_use, last.substring(0, 16));
            holder.lastDate.setText(lastUse);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Equivalent to Math.min(length, 5): 3 devices show 3 rows, 8 devices show 5.
        return jsonArray.length() <= 5 ? jsonArray.length() : 5;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtName;
        public TextView lastDate;

        public ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.name);
            lastDate = view.findViewById(R.id.lastDate);
        }
    }
}
