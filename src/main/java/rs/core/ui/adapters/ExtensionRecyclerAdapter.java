/*
 * Shows a list of ExtensionModel rows, each inflated from extension_item. The ViewHolder looks up
 * the icon, name, version and description views once per inflated row, and onBindViewHolder fills
 * them from the item at that position. setItems swaps in a new list and redraws every row, since
 * no finer change is known.
 */
package rs.core.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.core.ui.R;
import rs.core.ui.models.ExtensionModel;

public class ExtensionRecyclerAdapter extends RecyclerView.Adapter<ExtensionRecyclerAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied, and getItemCount reads its size live, so changing the list
     * outside setItems leaves the RecyclerView out of step until it is notified.
     */
    private List<ExtensionModel> items;

    public ExtensionRecyclerAdapter(List<ExtensionModel> items) {
        this.items = items;
    }

    public void setItems(List<ExtensionModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView attaches the row itself while the parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.extension_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ExtensionModel item = items.get(position);
        holder.icon.setImageBitmap(item.getIcon());
        holder.name.setText(item.getName());
        holder.version.setText(item.getVersion());
        holder.description.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView version;
        private final TextView description;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.ext_icon);
            name = v.findViewById(R.id.ext_name);
            version = v.findViewById(R.id.ext_version);
            description = v.findViewById(R.id.ext_description);
        }
    }
}
