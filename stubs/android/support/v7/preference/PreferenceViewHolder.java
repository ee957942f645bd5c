package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Replacement for preference-v7's PreferenceViewHolder (the library is not served): the holder of
 * a preference's row view.
 */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Searches itemView on every call, unlike the library class, which caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
