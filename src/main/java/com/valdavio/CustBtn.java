/*
 * Compound view that inflates the custbtn layout into itself and keeps two of its text views. It
 * has one setter for each view, so callers can change the event count text and the label text.
 */
package com.valdavio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustBtn extends RelativeLayout {
    private TextView eventCountView;
    private TextView sendEventView;

    /**
     * Inflates the layout through the attribute constructor, so the text setters work on a button
     * made in code too.
     */
    public CustBtn(Context context) {
        this(context, null);
    }

    public CustBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custbtn, this);

        // findViewById returns null if the inflated layout lacks an id, and the matching setter
        // would then throw NullPointerException.
        this.eventCountView = findViewById(R.id.tv_event);
        this.sendEventView = findViewById(R.id.tv_send_event);
    }

    public void setEventCountText(String eventCountText) {
        eventCountView.setText(eventCountText);
    }

    public void setText(String s) {
        sendEventView.setText( s );
    } 
}
