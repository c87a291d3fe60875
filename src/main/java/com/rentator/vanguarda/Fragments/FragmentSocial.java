package com.rentator.vanguarda.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rentator.vanguarda.R;

/**
 * Contact tab: the station's site, e-mail and social pages. Each link's tag holds its address, and
 * a tap opens it.
 */
public class FragmentSocial extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ViewGroup links = (ViewGroup) inflater.inflate(R.layout.fragment_social, container, false);
        View.OnClickListener abrir = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSocial.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag())));
            }
        };
        for (int i = 0; i < links.getChildCount(); i++) {
            links.getChildAt(i).setOnClickListener(abrir);
        }
        return links;
    }
}
