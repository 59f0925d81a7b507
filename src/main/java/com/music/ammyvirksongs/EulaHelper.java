package com.music.ammyvirksongs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

/**
 * Helper to handle the EULA (End-User License Agreement) dialog.
 */
public final class EulaHelper {

    /**
     * Attempt to show the actual EULA.
     */
    public static void showEula(final AndromoActivity activity) {
        // Not cancelable, so back presses or outside taps cannot dismiss it and the user must
        // accept or decline.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(Html.fromHtml(activity.getString(R.string.eula_text)))
                .setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Mark EULA as seen and accepted
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // apply updates the in-memory preferences at once, so isEulaAccepted already
                // returns true when checkAfterEula runs.
                prefs.edit().putBoolean("accepted_eula", true).apply();
                dialog.dismiss();
                checkAfterEula(activity);
            }
        })
        .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                // Nothing is stored on decline, so the EULA appears again on the next launch.
                dialog.cancel();

                // Close activity
                activity.finish();
            }
        });

        // Build the dialog
        android.support.v7.app.AlertDialog dialog = builder.show();
        // The message TextView only exists once the dialog is shown, which is why this runs after
        // show().
        if (dialog != null) {
            // Set link movement method for text view
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                String failToOpenUrl = activity.getString(R.string.failed_to_open_url);
                // Makes links in the HTML EULA text clickable. The failed_to_open_url text is
                // passed to the movement method.
                textView.setMovementMethod(LinkHelper.createMovementMethod(failToOpenUrl));
            }
        }
    }

    /**
     * Returns true if the EULA has been accepted.
     */
    public static boolean isEulaAccepted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a fresh install shows the EULA.
        return prefs.getBoolean("accepted_eula", false);
    }

    /**
     * Performs checks after EULA is accepted.
     */
    public static void checkAfterEula(AndromoActivity activity) {
        isEuCountry(activity);
        // Ad loads held back until this point run only now, after the EULA step.
        if (AdUtils.isAdLoadDelayed()) {
            activity.onDelayedAdLoad();
        }
    }

    /**
     * Returns true if the user was detected to be in an EU country.
     */
    private static boolean isEuCountry(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("eu_country", false);
    }
}
