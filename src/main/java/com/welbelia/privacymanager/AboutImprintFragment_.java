/*
 * Subclass that wires AboutImprintFragment to its layout. onCreate registers this object as a
 * view-change listener on its own notifier. onCreateView inflates fragment_about_imprint unless
 * the superclass already supplied a view. onViewCreated then fires the notifier, which calls
 * onViewChanged to look up imprintText and run initViews. onDestroyView drops the view references
 * again.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.ViewFinder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutImprintFragment_ extends AboutImprintFragment implements ViewFinder, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ and super.onCreate run between these two replaceNotifier calls. The second call gets back the
    // value the first returned.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView and after onDestroyView, so lookups made outside that
    // window find nothing.
    return (contentView_ == null)? null : ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // Inflates the default layout only as a fallback. A view returned by the superclass takes
    // precedence.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_about_imprint, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // Clearing the field stops the fragment holding the destroyed view. The next onViewChanged
    // looks it up again.
    imprintText = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This is the point at which views are bound. initViews therefore runs once per created view,
    // after the layout exists.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, AboutImprintFragment> {

    @Override
    public AboutImprintFragment build() {
      // The builder always creates this wiring subclass, so the listener registration and view
      // binding above apply. It attaches the builder's arguments.
      AboutImprintFragment_ fragment_ = new AboutImprintFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onViewChanged(ViewFinder hasViews) {
    // The lookup must come before initViews, which writes to imprintText.
    imprintText = ((TextView) hasViews.internalFindViewById(R.id.imprintText));
    initViews();
  }
}
