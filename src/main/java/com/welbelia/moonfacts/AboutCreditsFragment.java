package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutCreditsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_about_credits, container, false);
    }
}
