package com.evneno.spyderecg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per JSONObject, with its deviceId and deviceAddr.
 */
public class AddDevicesListAdapter extends RecyclerView.Adapter<AddDevicesListAdapter.ViewHolder>  {

    /**
     * This is public so the list can be replaced from outside. The caller must then call
     * notifyDataSetChanged.
     */
    public List<JSONObject> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    AddDevicesListAdapter(Context context, List<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.add_devices_item_view, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // mData is null only while getItemCount reports zero, so binding never sees null here.
        JSONObject item = mData.get(position);

        try {
            // A missing key shows an empty field instead of failing the whole row.
            holder.firstTextView.setText(item.getString("deviceId"));
        } catch (JSONException e) {
            holder.firstTextView.setText("");
        }

        try {
            holder.secondTextView.setText(item.getString("deviceAddr"));
        } catch (JSONException e) {
            holder.secondTextView.setText("");
        }

        // These fields are always blank and the label hidden, whatever the item holds.
        holder.thirdTextView.setText("");
        holder.fourthTextView.setText("");
        holder.connectedLabel.setVisibility(View.INVISIBLE);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Null data counts as an empty list.
        return mData == null ? 0 : mData.size();
    }


    // convenience method for getting data at click position
    JSONObject getItem(int position) throws JSONException {
        return mData.get(position);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the click listener implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView firstTextView;
        TextView secondTextView;
        TextView thirdTextView;
        TextView fourthTextView;
        TextView connectedLabel;

        ViewHolder(View itemView) {
            super(itemView);
            firstTextView = itemView.findViewById(R.id.first_tv);
            secondTextView = itemView.findViewById(R.id.second_tv);
            thirdTextView = itemView.findViewById(R.id.third_tv);
            fourthTextView = itemView.findViewById(R.id.fourth_tv);
            connectedLabel = itemView.findViewById(R.id.connected_label);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION (-1) while the adapter is updating; such a tap is
            // dropped.
            if (mClickListener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

}
