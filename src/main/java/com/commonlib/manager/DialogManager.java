/*
 * Builds and shows the sleep screen's two dialogs: a start notice with one OK button, and an award
 * dialog whose watch and skip buttons close it and report the choice to a listener. Both dialogs
 * come from createDialog, which gives a titleless dialog that back presses and outside taps cannot
 * close, so in this code only its buttons dismiss it. Each manager keeps the context given to
 * getInstance, and every show call builds a new dialog.
 */
package com.commonlib.manager;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.commonlib.R;

public class DialogManager {

    /**
     * Told which award button was pressed, after the dialog has already been dismissed.
     */
    public interface OnSleepAwardDialogListener {
        void onWatchAd();

        void onSkipAd();
    }

    private final Context context;

    /**
     * Private, so managers are made only through getInstance.
     */
    private DialogManager(Context context) {
        this.context = context;
    }

    // dialogs belong to the screen that shows them, so each screen gets its own manager
    public static DialogManager getInstance(Context context) {
        return new DialogManager(context);
    }

    /**
     * The OK button does nothing but dismiss the dialog.
     */
    public void showSleepStartDialog(String title, String message) {
        final Dialog dialog = createDialog(R.layout.dialog_sleep_start);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        dialog.findViewById(R.id.dialog_ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The scores are shown as given, so "15" and "Beans" make the reward line "+15 Beans". When
     * adOpen is false the watch button is gone and skip is the only choice. The listener is called
     * without a null check, so it must not be null.
     */
    public void showSleepAwardDialog(String rewardName, String adNums, String rewardScore, String message,
                                     boolean adOpen, final OnSleepAwardDialogListener listener) {
        final Dialog dialog = createDialog(R.layout.dialog_sleep_award);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        ((TextView) dialog.findViewById(R.id.dialog_reward)).setText(String.format("+%s %s", rewardScore, rewardName));
        TextView watchButton = dialog.findViewById(R.id.dialog_watch_bt);
        watchButton.setText(String.format("\u770b\u89c6\u9891\u518d\u9886%s%s", adNums, rewardName));
        watchButton.setVisibility(adOpen ? View.VISIBLE : View.GONE);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closed when the listener runs.
                dialog.dismiss();
                listener.onWatchAd();
            }
        });
        dialog.findViewById(R.id.dialog_skip_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSkipAd();
            }
        });
        dialog.show();
    }

    /**
     * Window features must be requested before setContentView, so this order is required.
     * setCancelable(false) keeps back and outside taps from closing the dialog.
     */
    private Dialog createDialog(int layoutId) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);
        return dialog;
    }
}
