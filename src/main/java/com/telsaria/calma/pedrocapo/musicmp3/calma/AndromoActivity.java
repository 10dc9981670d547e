package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content view and, when the screen enables
 * it, makes the layout's toolbar the action bar, with an up button when a parent screen is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Called with the toolbar's colour and text colour when the screen handles its window colour.
   */
  protected abstract void onToolbarSwatchReady(int color, int textColor);

  /**
   * Called when an ad may be loaded later than the screen.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();

    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (getHandleCustomWindowColor()) {
      onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
          ThemeUtils.activeColorFor(ThemeUtils.themeFrom(this, ThemeUtils.resolveAttr(this, R.attr.toolbar_theme))));
    }
  }

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      setTitle(titleResId);
    }
  }

  /**
   * Finishes the options menu that the screen inflated with the given inflater.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Finds out whether any parent screen of a screen is part of this app.
   */
  public static class NavigationHelper {

    public boolean isReachable(Activity activity, String style) {
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      PackageManager packageManager = activity.getPackageManager();
      for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
        try {
          packageManager.getActivityInfo(new ComponentName(activity, className), 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          // not a screen of this app
        }
      }
      return false;
    }

  }

}
