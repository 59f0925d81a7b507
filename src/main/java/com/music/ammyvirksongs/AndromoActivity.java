package com.music.ammyvirksongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: content view, toolbar, EULA check and delayed ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }

        // Shows the EULA until it is accepted, then lets the ads load
        new CountryLookup(this, new EulaCountryCallback(this)).start();
    }

    @Override
    public void onDestroy() {
        AdHelper.onActivityDestroyed(this);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the colors of the toolbar's image, once they are known.
     */
    protected void onToolbarSwatchReady(int dominantSwatch, int textColor) {
    }

    /**
     * Loads the ads once they are no longer delayed by the EULA check.
     */
    public void onDelayedAdLoad() {
        AdUtils.setAdLoadDelayed(false);
    }

    /**
     * Checks whether a parent activity of an activity is present.
     */
    static class ParentChecker {

        boolean isReachable(AndromoActivity activity, String theme) {
            String packageName = activity.getPackageName() + ".";
            String currentName = activity.getClass().getName();
            for (String className : activity.getParentClassNamesArray()) {
                if (!currentName.equals(packageName + className)) {
                    try {
                        Class.forName(packageName + className);
                        return true;
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
            return false;
        }
    }
}
