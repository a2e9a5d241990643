/*
 * Subclass that sets up ConsentActivity and supplies intent builders for launching it. onCreate
 * registers this activity on its own notifier and then sets activity_consent as the content view.
 * Each setContentView overload notifies listeners, so onViewChanged binds the toolbar and runs
 * initViews whenever content is set. IntentBuilder_ targets this class and starts it from a
 * context, a platform fragment or a support fragment.
 */
package com.welbelia.privacymanager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityStarter;
import org.androidannotations.api.view.ViewFinder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConsentActivity_ extends ConsentActivity implements ViewFinder, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // setContentView runs only after replaceNotifier has been handed back the previous value.
    setContentView(R.layout.activity_consent);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Looks views up directly on the activity, so results depend on the content view currently
    // set.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after super.setContentView means the toolbar lookup sees the new layout. The other
    // two overloads do the same.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ConsentActivity_.IntentBuilder_ intent(Context context) {
    return new ConsentActivity_.IntentBuilder_(context);
  }

  public static ConsentActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new ConsentActivity_.IntentBuilder_(fragment);
  }

  public static ConsentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new ConsentActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(ViewFinder hasViews) {
    // initViews needs the toolbar, so it must be found first.
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
    initViews();
  }

  public static class IntentBuilder_
      extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ConsentActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity serves as the context. The fragment itself is kept so a result can
      // be returned to it.
      super(fragment.getActivity(), ConsentActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), ConsentActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public ActivityStarter startForResult(int requestCode) {
      // The launch path is chosen in a fixed order: support fragment first, then platform
      // fragment, then an Activity context, and finally a plain context.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
            fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          // An Activity context can receive the result through ActivityCompat.
          if (context instanceof Activity) {
            android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode,lastOptions);
          } else {
            // A context that is not an Activity starts the activity without a result, so
            // requestCode is unused on this path.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      // Returns a starter wrapping the builder's context, whichever path launched the activity.
      return new ActivityStarter(context);
    }
  }
}
