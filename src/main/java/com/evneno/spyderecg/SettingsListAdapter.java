/*
 * Supplies the rows of the settings list. Both the row count and the label of each row are derived
 * from whether a login token is stored. The adapter keeps no data of its own. Each click goes to
 * the registered listener with the row position, and that listener decides what the position
 * means.
 */
package com.evneno.spyderecg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of the settings tab. Logged in: profile, version, portal, logout. Logged out: login,
 * version, portal. The login state is read on every bind, so a notify call is enough to switch.
 */
public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    SettingsListAdapter(Context context) {
        this.context = context;
        // The inflater is created once and reused for every row.
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.settings_item_view, parent, false);
        return new ViewHolder(view);
    }

    // binds the label of each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The token is read on every bind. A row that is not rebound keeps the label it had under
        // the old state.
        boolean loggedIn = CommonUtil.getLoginToken() != null;
        if (position == 0) {
            holder.firstTextView.setText(context.getString(loggedIn ? R.string.user_profile : R.string.login));
        } else if (position == 1) {
            // The version name is appended directly to the resource text, so any separator must be
            // part of the string resource.
            holder.firstTextView.setText(context.getString(R.string.app_version) + BuildConfig.VERSION_NAME);
        } else if (position == 2) {
            holder.firstTextView.setText(context.getString(R.string.portal));
        } else {
            // Position 3 exists only while logged in, because getItemCount returns 4 only then.
            holder.firstTextView.setText(context.getString(R.string.logout));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // For example, a stored token gives four rows and no token gives three.
        return CommonUtil.getLoginToken() != null ? 4 : 3;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView firstTextView;

        ViewHolder(View itemView) {
            super(itemView);
            firstTextView = itemView.findViewById(R.id.first_tv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed. It
            // is passed on unchecked.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent fragment will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
