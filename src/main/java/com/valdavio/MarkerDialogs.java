/*
 * Builds a dialog with two text fields and two buttons. setupViews wires the buttons, and create
 * wraps the view in a new Dialog. close either runs the listener the caller set or dismisses the
 * dialog that create made last.
 */
package com.valdavio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * The event-marker dialog.
 */
public final class MarkerDialogs {
    /**
     * The class only holds the nested builder, so it is never instantiated.
     */
    private MarkerDialogs() {
    }

    /**
     * Builds the dialog in which the patient enters an event marker and its description. The
     * primary button sends both to the handler as message 13; each button then runs its listener,
     * or dismisses the dialog when it has none.
     */
    public static class MarkerDialogBuilder {
        private final Context context;
        private final Handler handler;
        private View.OnClickListener primaryListener;
        private View.OnClickListener secondaryListener;
        private View view;
        private Dialog dialog;

        public MarkerDialogBuilder(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        public void setPrimaryButtonListener(View.OnClickListener listener) {
            primaryListener = listener;
        }

        public void setSecondaryButtonListener(View.OnClickListener listener) {
            secondaryListener = listener;
        }

        public void setupViews() {
            // Inflating with a null root means any layout parameters on the layout's root are
            // ignored.
            view = LayoutInflater.from(context).inflate(R.layout.marker_dialog, null);
            EditText marker = view.findViewById(R.id.marker_text);
            EditText markerDesc = view.findViewById(R.id.marker_desc);
            view.findViewById(R.id.marker_primary_btn).setOnClickListener(v -> {
                // The text is read at click time, so the message carries whatever the fields hold
                // when the button is pressed.
                Message msg = handler.obtainMessage(13);
                Bundle data = new Bundle();
                data.putString("marker", marker.getText().toString());
                data.putString("markerdesc", markerDesc.getText().toString());
                msg.setData(data);
                // The message is sent before close runs, so it goes out even when a custom
                // listener keeps the dialog open.
                handler.sendMessage(msg);
                close(primaryListener, v);
            });
            // The secondary button sends no message.
            view.findViewById(R.id.marker_secondary_btn).setOnClickListener(v -> close(secondaryListener, v));
        }

        /**
         * Sets the views up first if setupViews was not called.
         */
        public Dialog create() {
            if (view == null) {
                setupViews();
            }
            // Each call builds a new Dialog, and close dismisses only the one built most recently.
            dialog = new Dialog(context);
            dialog.setContentView(view);
            return dialog;
        }

        private void close(View.OnClickListener listener, View button) {
            if (listener != null) {
                listener.onClick(button);
            } else {
                // Only dismisses when no listener was set. A caller that sets a listener must
                // close the dialog itself.
                dialog.dismiss();
            }
        }
    }
}
