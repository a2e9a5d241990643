/*
 * Subclass that binds AboutPrivacyFragment's views and click handling. During onCreate it
 * registers itself with its own notifier. onCreateView inflates fragment_about_privacy if the
 * superclass returns no view. onViewCreated triggers onViewChanged, which looks up the checkbox,
 * layout and WebView, attaches the checkbox click listener and calls initViews. onDestroyView
 * clears all three references.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.ViewFinder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutPrivacyFragment_ extends AboutPrivacyFragment implements ViewFinder, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs between these two replaceNotifier calls. The second call gets back what the first
    // returned.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Lookups return null whenever no content view is held, that is, before creation or after
    // destruction.
    return (contentView_ == null)? null : ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // The superclass view wins when present; this layout is the fallback.
      contentView_ = inflater.inflate(R.layout.fragment_about_privacy, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    acceptedCheckbox = null;
    acceptedLayout = null;
    // These references are rebuilt by the next onViewChanged. Code that runs between destruction
    // and recreation sees null.
    privacyWebView = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged on every registered listener, including this fragment. View binding and
    // initViews happen here, after the view exists.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, AboutPrivacyFragment> {

    @Override
    public AboutPrivacyFragment build() {
      // The builder returns this subclass with the builder's arguments. A plain
      // AboutPrivacyFragment would lack the binding.
      AboutPrivacyFragment_ fragment_ = new AboutPrivacyFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onViewChanged(ViewFinder hasViews) {
    acceptedCheckbox = ((CheckedTextView) hasViews.internalFindViewById(R.id.acceptedCheckbox));
    acceptedLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.acceptedLayout));
    privacyWebView = ((WebView) hasViews.internalFindViewById(R.id.privacyWebView));
    // The click listener is attached only if the layout contains acceptedCheckbox. Without it,
    // acceptedCheckboxClicked is never reached.
    if (acceptedCheckbox != null) {
      acceptedCheckbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          acceptedCheckboxClicked();
        }
      });
    }
    // initViews needs all three fields set first, because it calls privacyWebView, acceptedLayout
    // and acceptedCheckbox directly.
    initViews();
  }
}
