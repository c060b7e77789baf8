/*
 * Shows a modal dialog whose title is the mute warning string drawn entirely in red, and reports
 * the user's choice through a DialogCallback. The confirm button calls onConfirm. The cancel
 * button, or cancelling the dialog any other way, calls onDecline, so each dialog reports one
 * outcome.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

import com.valdavio.R;

public abstract class MuteWarningDialog {
    /**
     * Returns the dialog already shown, so a caller can keep it and dismiss it later. A null
     * callback is allowed and turns every choice into a no-op.
     */
    public static AlertDialog showMuteWarning(Context ctx, DialogCallback callback) {
        return new AlertDialog.Builder(ctx).setTitle(buildWarningText(ctx, R.string.alarm_mute_warning)).setMessage(R.string.alarm_mute_message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onDecline();
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDecline();
                }
            }
        }).show();
    }

    /**
     * Wraps the resource text in one red span over its full length, e.g. a 12-character string
     * gets the span on 0..12. SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end
     * uncoloured.
     */
    private static SpannableStringBuilder buildWarningText(Context ctx, int resourceId) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);

        String rawText = ctx.getString(resourceId);
        SpannableStringBuilder spannableStr = new SpannableStringBuilder(rawText);
        spannableStr.setSpan(colorSpan, 0, rawText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStr;
    }

    public interface DialogCallback {
        void onConfirm();

        void onDecline();
    }
}
