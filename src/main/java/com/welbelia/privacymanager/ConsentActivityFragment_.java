/*
 * Subclass that connects ConsentActivityFragment to fragment_consent and its four buttons.
 * onCreate registers the fragment with its own notifier. onCreateView inflates the layout when the
 * superclass provides none. onViewCreated fires onViewChanged, which finds the privacy policy,
 * consent, no thanks and upgrade buttons and routes each click to the matching action method.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.ViewFinder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConsentActivityFragment_ extends ConsentActivityFragment implements ViewFinder, OnViewChangedListener {

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs between these two replaceNotifier calls. The second call receives what the first
    // returned.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Gives null when no content view is held, so the button lookups then find nothing.
    return (contentView_ == null)? null : ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // This layout is used only when the superclass onCreateView returns null.
      contentView_ = inflater.inflate(R.layout.fragment_consent, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only the content view is cleared. The buttons are kept in local variables during binding,
    // not in fields.
    contentView_ = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding happens here, once the view exists. Each recreation of the view attaches fresh click
    // listeners.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, ConsentActivityFragment> {

    @Override
    public ConsentActivityFragment build() {
      // The builder yields this subclass with the builder's arguments, so the buttons get wired.
      ConsentActivityFragment_ fragment_ = new ConsentActivityFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onViewChanged(ViewFinder hasViews) {
    // Each button is optional: a missing id gives null, and that button simply gets no listener.
    View view_showPrivacyPolicyButton = hasViews.internalFindViewById(R.id.showPrivacyPolicyButton);
    View view_consentButton = hasViews.internalFindViewById(R.id.consentButton);
    View view_noThanksButton = hasViews.internalFindViewById(R.id.noThanksButton);
    View view_upgradeProButton = hasViews.internalFindViewById(R.id.upgradeProButton);
    if (view_showPrivacyPolicyButton != null) {
      view_showPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showPrivacyPolicyButton();
        }
      });
    }
    if (view_consentButton != null) {
      // The consent button calls doConsent, which records consent as true. The no thanks button
      // records false and quits the app.
      view_consentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          doConsent();
        }
      });
    }
    if (view_noThanksButton != null) {
      view_noThanksButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          noConsent();
        }
      });
    }
    if (view_upgradeProButton != null) {
      view_upgradeProButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          upgradeToProVersion();
        }
      });
    }
  }
}
