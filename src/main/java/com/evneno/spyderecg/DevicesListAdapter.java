/*
 * Shows a JSONArray of device records as rows in a RecyclerView, using one of two layouts per row.
 * getItemViewType reads each record's "connected" string and the activity's gen2 flag to pick a
 * view type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * fills the texts from the record. For connected gen2 rows it also draws storage and battery bars,
 * the firmware text and the mode suffix from static SpyderHelper fields, which are read only at
 * bind time. Row and button clicks go to an optional ItemClickListener registered through
 * setClickListener, which may be left null.
 */
package com.evneno.spyderecg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavio.SpyderHelper;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesListAdapter extends RecyclerView.Adapter<DevicesListAdapter.ViewHolder> {

    //Layout ViewType
    final static int ITEM_VIEW_TYPE_DEFAULT = 1;
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder tests only for DEFAULT, so
     * any other value, including a new one, gets the connected layout.
     */
    final static int ITEM_VIEW_TYPE_GEN2 = 2;

    /**
     * Read directly by getItemCount, getItem and onBindViewHolder; a null array yields zero rows,
     * while an index past its end throws JSONException.
     */
    public JSONArray mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    private View rowView;

    // data is passed into the constructor
    DevicesListAdapter(Context context, JSONArray data) {
        // The same context serves the inflater and every string, color and density lookup during
        // binding.
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the cell layout from xml when needed
    @Override
    public DevicesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch pairs a layout with its holder class; onBindViewHolder relies on that
        // pairing through its instanceof check, so a layout change must keep the ids each holder
        // looks up.
        if (viewType == ITEM_VIEW_TYPE_DEFAULT)
        {
            // rowView is overwritten on every inflate, so it only ever refers to the most
            // recently created row.
            rowView = mInflater.inflate(R.layout.devices_item_view, parent, false);
            return new DevicesListAdapter.ViewHolder(rowView);
        }
        else
        {
            rowView = mInflater.inflate(R.layout.devices_connected_item_view, parent, false);
            return new DevicesListAdapter.ConnectedViewHolder(rowView);
        }
    }

    /**
     * Returns GEN2 only when the record's "connected" value equals "true" in any letter case and
     * the activity reports gen2; a connected device without gen2 still gets the default layout.
     */
    @Override
    public int getItemViewType(int position) {
        // A missing "connected" key or a non-object entry raises JSONException, which is swallowed
        // so the row falls back to the default layout instead of failing.
        try {
            JSONObject item = mData.getJSONObject(position);
            String connectedValue = item.getString("connected");
            boolean connected = connectedValue.equalsIgnoreCase("true");
            if (MainActivity.thisMainActivity.isLastKnownGen2() && connected) {
                return ITEM_VIEW_TYPE_GEN2;
            }
        } catch (JSONException e) {}
        return ITEM_VIEW_TYPE_DEFAULT;
    }

    // binds the data to the textView in each cell
    @Override
    public void onBindViewHolder(final DevicesListAdapter.ViewHolder holder, int position) {

        // The inner catches handle missing keys, so this outer catch is reached mainly when the
        // entry at position is absent or not an object; it is rethrown unchecked and stops the
        // bind.
        try{

            boolean isConnected = false;
            JSONObject item = mData.getJSONObject(position);

            // Each field has its own try so a missing key blanks only that view; setting "" also
            // clears text left over from the row this holder showed before it was recycled.
            try {
                holder.firstTextView.setText(item.getString("name"));
            } catch (JSONException ex) {
                holder.firstTextView.setText("");
            }

            try {
                holder.secondTextView.setText(item.getString("deviceId"));
            } catch (JSONException ex) {
                holder.secondTextView.setText("");
            }

            try {
                holder.thirdTextView.setText(item.getString("deviceAddr"));
            } catch (JSONException ex) {
                holder.thirdTextView.setText("");
            }

            try {
                // The added_on string is joined straight to the date value, so any spacing must
                // come from the string resource.
                holder.fourthTextView.setText(context.getResources().getString(R.string.added_on) + item.getString("date"));
            } catch (JSONException ex) {
                holder.fourthTextView.setText("");
            }

            try {
                // INVISIBLE rather than GONE keeps the label's space, so rows do not change height
                // with the connection state.
                isConnected = item.getString("connected").equalsIgnoreCase("true");
                holder.connectedLabel.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);

                // service status code 2 means connected
                if (!getGen2ModeString(context).equalsIgnoreCase("")){
                    holder.connectedLabel.setText((SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING ? context.getResources().getString(R.string.connected_label) : context.getResources().getString(R.string.device_connecting_label) + " ...") + " - " + getGen2ModeString(context));
                }else{
                    holder.connectedLabel.setText((SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING ? context.getResources().getString(R.string.connected_label) : context.getResources().getString(R.string.device_connecting_label) + " ...") );
                }

            } catch (JSONException ex) {
                holder.connectedLabel.setVisibility(View.INVISIBLE);
            }

            // Only connected holders have bars, buttons and firmware text; the label color is set
            // on every bind, black here and dark green for default rows.
            if (holder instanceof ConnectedViewHolder) {

                ConnectedViewHolder connectedHolder = (ConnectedViewHolder) holder;
                holder.connectedLabel.setTextColor(context.getResources().getColor(R.color.black));

                // -1 marks an unknown storage level; MATCH_PARENT is written back because an
                // earlier bind of this holder may have shrunk the bar to a fraction.
                if (SpyderHelper.lastKnownStorageLevel == -1) {
                    // Show loading
                    // Set full size for the loading indicator
                    ViewGroup.LayoutParams loadingParams = connectedHolder.storageLevelBar.getLayoutParams();
                    loadingParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    connectedHolder.storageLevelBar.setLayoutParams(loadingParams);
                    connectedHolder.storageLevelBar.setBackgroundResource(R.drawable.rounded_filled_light_gray);
                    connectedHolder.storageLevelTextView.setText(context.getResources().getString(R.string.loading));
                } else {
                    // Show real storage level
                    float storageFreePercent = (10000 - SpyderHelper.lastKnownStorageLevel) / 100f;
                    float barWidthInDp = 126f;
                    float widthInPixels = (storageFreePercent / 100f) * barWidthInDp * context.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams params = connectedHolder.storageLevelBar.getLayoutParams();
                    params.width = (int) widthInPixels;
                    connectedHolder.storageLevelBar.setLayoutParams(params);

                    // Bounds are inclusive: exactly 20.0 is red, 20.1 to 60.0 yellow, above 60
                    // green.
                    if (storageFreePercent <= 20) {
                        connectedHolder.storageLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_red);
                    } else if (storageFreePercent <= 60) {
                        connectedHolder.storageLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_yellow);
                    } else {
                        connectedHolder.storageLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_green);
                    }

                    // The "#.0" pattern prints one decimal and no leading zero, so 74.5 shows
                    // "74.5", 80 shows "80.0" and 0.5 shows ".5".
                    DecimalFormat df = new DecimalFormat("#.0");

                    connectedHolder.storageLevelTextView.setText(df.format(storageFreePercent) + " " + "%");

                }

                // Same loading rule as storage: -1 restores full width and gray before the loading
                // text.
                if (SpyderHelper.lastKnownBatteryLevel == -1) {
                    // Show loading
                    // Set full size for the loading indicator
                    ViewGroup.LayoutParams loadingParams = connectedHolder.batteryLevelBar.getLayoutParams();
                    loadingParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    connectedHolder.batteryLevelBar.setLayoutParams(loadingParams);
                    connectedHolder.batteryLevelBar.setBackgroundResource(R.drawable.rounded_filled_light_gray);
                    connectedHolder.batteryLevelTextView.setText(context.getResources().getString(R.string.loading));
                } else {
                    // Show real battery level
                    float barWidthInDp = 126f;
                    // The battery level is used as a whole percent: 45 at density 3.0 gives
                    // 0.45*126*3 = 170.1, truncated to 170 px, and a yellow bar.
                    float widthInPixels = (SpyderHelper.lastKnownBatteryLevel / 100f) * barWidthInDp * context.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams params = connectedHolder.batteryLevelBar.getLayoutParams();
                    params.width = (int) widthInPixels;
                    connectedHolder.batteryLevelBar.setLayoutParams(params);

                    if (SpyderHelper.lastKnownBatteryLevel <= 20) {
                        connectedHolder.batteryLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_red);
                    } else if (SpyderHelper.lastKnownBatteryLevel <= 60) {
                        connectedHolder.batteryLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_yellow);
                    } else {
                        connectedHolder.batteryLevelBar.setBackgroundResource(R.drawable.rounded_filled_custom_green);
                    }

                    connectedHolder.batteryLevelTextView.setText(SpyderHelper.lastKnownBatteryLevel + " " + "%");

                }
                // GONE removes the change-mode button's space, so the restart button's left margin
                // below is widened to fill the gap.
                connectedHolder.changeModeButton.setVisibility((CommonUtil.isLoginClinicUser() ? View.VISIBLE : View.GONE));

                if (!CommonUtil.isLoginClinicUser()) {
                    // The cast requires the restart button's parent to be a LinearLayout,
                    // otherwise this throws; margins are given in dp and scaled, e.g. at density
                    // 2.625 a 20dp margin becomes (int)52.5 = 52 px.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) connectedHolder.restartRecordingButton.getLayoutParams();
                    float scale = context.getResources().getDisplayMetrics().density;
                    int leftMarginInPixels = (int) (20 * scale);
                    int rightMarginInPixels = (int) (20 * scale);
                    int topMarginInPixels = 0;
                    int bottomMarginInPixels = 0;
                    params.setMargins(leftMarginInPixels, topMarginInPixels, rightMarginInPixels, bottomMarginInPixels);
                    connectedHolder.restartRecordingButton.setLayoutParams(params);
                } else {
                    // With the change-mode button shown beside it, the left margin drops to 5dp
                    // while the right margin stays 20dp.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) connectedHolder.restartRecordingButton.getLayoutParams();
                    float scale = context.getResources().getDisplayMetrics().density;
                    int leftMarginInPixels = (int) (5 * scale);
                    int rightMarginInPixels = (int) (20 * scale);
                    int topMarginInPixels = 0;
                    int bottomMarginInPixels = 0;
                    params.setMargins(leftMarginInPixels, topMarginInPixels, rightMarginInPixels, bottomMarginInPixels);
                    connectedHolder.restartRecordingButton.setLayoutParams(params);
                }

                // An empty firmware string clears the text, so no bare firmware label is shown.
                if(!SpyderHelper.lastKnownFirmwareVersion.equalsIgnoreCase(""))
                {
                     connectedHolder.firmwareVersionTextView.setText(context.getResources().getString(R.string.firmware_version) + SpyderHelper.lastKnownFirmwareVersion);
                }else {
                    connectedHolder.firmwareVersionTextView.setText("");
                }
            }else {
                holder.connectedLabel.setTextColor(context.getResources().getColor(R.color.darkgreen));
            }

        }catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the last known mode to the two mode constants ignoring case; any other value yields
     * "", which onBindViewHolder treats as no mode suffix.
     */
    public String getGen2ModeString(Context context){

        if (SpyderHelper.lastKnownMode.equalsIgnoreCase(SpyderHelper.BT_DEVICE_MODE_2)){
            return context.getResources().getString(R.string.mode2_selected);
        }else if (SpyderHelper.lastKnownMode.equalsIgnoreCase(SpyderHelper.BT_DEVICE_MODE_1)){
            return context.getResources().getString(R.string.mode1_selected);
        }else{
                return  "";
        }

    }

    // total number of cells
    @Override
    public int getItemCount() {
        if (mData == null)
            return 0;
        return mData.length();
    }

    // ViewHolder for handling clicks
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView firstTextView;
        TextView secondTextView;
        TextView thirdTextView;
        TextView fourthTextView;
        TextView connectedLabel;


        /**
         * Both row listeners are set on the whole item view, so ConnectedViewHolder inherits the
         * long press while replacing the click.
         */
        ViewHolder(View itemView) {
            super(itemView);
            firstTextView = itemView.findViewById(R.id.first_tv);
            secondTextView = itemView.findViewById(R.id.second_tv);
            thirdTextView = itemView.findViewById(R.id.third_tv);
            fourthTextView = itemView.findViewById(R.id.fourth_tv);
            connectedLabel = itemView.findViewById(R.id.connected_label);


            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position is RecyclerView.NO_POSITION (-1) if the row was removed or the list is
            // updating when the click is handled; such a tap is dropped.
            if (mClickListener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }

        /**
         * Returning true consumes the long press so the row's ordinary click does not also fire.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mClickListener != null) mClickListener.onItemLongClick(v, getBindingAdapterPosition());
            return true;
        }
    }

    // ViewHolder for a connected device, with its own button clicks
    public class ConnectedViewHolder extends ViewHolder {

        Button changeModeButton;
        Button restartRecordingButton;
        Button disconnectButton;
        View batteryLevelBar;
        View storageLevelBar;
        TextView batteryLevelTextView;
        TextView storageLevelTextView;
        TextView firmwareVersionTextView;
        FrameLayout batteryLevelContainer; // Reference to the battery level container
        FrameLayout storageLevelContainer; // Reference to the storage level container

        /**
         * super runs first, which finds the shared texts and sets the row listeners before the
         * connected-only views are looked up.
         */
        ConnectedViewHolder(View itemView) {
            super(itemView);
            storageLevelContainer = itemView.findViewById(R.id.storage_level_container);
            batteryLevelContainer = itemView.findViewById(R.id.battery_level_container);
            batteryLevelBar = itemView.findViewById(R.id.battery_level_bar);
            storageLevelBar = itemView.findViewById(R.id.storage_level_bar);
            restartRecordingButton = itemView.findViewById(R.id.restart_recording_btn);
            // The listener field is read at click time, so a listener registered after this holder
            // was created still receives the tap.
            restartRecordingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mClickListener!= null)
                        mClickListener.onRestartRecordingPressed(v, getBindingAdapterPosition());
                }
            });
            changeModeButton = itemView.findViewById(R.id.change_mode_btn);
            changeModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mClickListener!= null)
                        mClickListener.onChangeModePressed(view, getBindingAdapterPosition());
                }
            });
            // Each button passes the row's current binding position, letting the listener fetch
            // the record through getItem.
            disconnectButton = itemView.findViewById(R.id.disconnect_btn);
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mClickListener!= null)
                        mClickListener.onDisconnectPressed(view, getBindingAdapterPosition());
                }
            });
            batteryLevelTextView = itemView.findViewById(R.id.battery_level_tv);
            storageLevelTextView = itemView.findViewById(R.id.storage_level_tv);
            firmwareVersionTextView = itemView.findViewById(R.id.firmware_version_tv);

        }

        // item clicks are ignored for a connected device
        @Override
        public void onClick(View view) {

        }
    }


    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Replaces any previous listener; passing null turns off all row and button callbacks.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * Position arguments are adapter positions taken when the event is handled, to be used
         * with getItem.
         */
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onRestartRecordingPressed(View view, int position);
        void onChangeModePressed(View view, int position);
        void onDisconnectPressed(View view, int position);
    }

    // convenience method for getting data at click position
    JSONObject getItem(int position) throws JSONException {
        // Throws JSONException when position is outside mData or the entry there is not a JSON
        // object.
        return mData.getJSONObject(position);
    }
}
