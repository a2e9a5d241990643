package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import org.androidannotations.api.a.d;
import org.androidannotations.api.b.a;
import org.androidannotations.api.b.b;
import org.androidannotations.api.b.c;

/**
 * Subclass that inflates fragment_about_privacy, binds the WebView, checkbox and layout, and wires
 * the checkbox click before running initViews.
 */
public final class AboutPrivacyFragment_ extends AboutPrivacyFragment implements a, b {

  private View contentView_;

  private final c onViewChangedNotifier_ = new c();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs between these two c.a calls. The second call gets back what the first
    // returned.
    c previousNotifier = c.a(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    c.a(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null whenever no content view is held, that is before onCreateView or after
    // onDestroyView.
    return (contentView_ == null)? null : ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // The layout is inflated only when the superclass gave no view.
      contentView_ = inflater.inflate(R.layout.fragment_about_privacy, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // All view fields are cleared so none outlives the destroyed view.
    contentView_ = null;
    acceptedCheckbox = null;
    acceptedLayout = null;
    privacyWebView = null;
  }

  private void init_(Bundle savedInstanceState) {
    c.a((b) this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.a((a) this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public static class FragmentBuilder_
      extends d<FragmentBuilder_, AboutPrivacyFragment> {

    @Override
    public AboutPrivacyFragment build() {
      AboutPrivacyFragment_ fragment_ = new AboutPrivacyFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  @Override
  public void onViewChanged(a hasViews) {
    acceptedCheckbox = ((CheckedTextView) hasViews.internalFindViewById(R.id.acceptedCheckbox));
    acceptedLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.acceptedLayout));
    privacyWebView = ((WebView) hasViews.internalFindViewById(R.id.privacyWebView));
    // The listener is attached only if the layout contains acceptedCheckbox.
    if (acceptedCheckbox != null) {
      acceptedCheckbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          acceptedCheckboxClicked();
        }
      });
    }
    // initViews runs after all three fields are bound, since it uses them.
    initViews();
  }
}
