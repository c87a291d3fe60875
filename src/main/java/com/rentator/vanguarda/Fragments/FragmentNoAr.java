package com.rentator.vanguarda.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentator.vanguarda.Classes.NoAr;
import com.rentator.vanguarda.R;

/**
 * On-air tab: the song and artist that MainActivity stored in NoAr. While the tab is shown it reads
 * them again every second, so the first answer and the later refreshes show up.
 */
public class FragmentNoAr extends Fragment {
    TextView txtArtista;
    TextView txtMusica;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable atualizar = new Runnable() {
        @Override
        public void run() {
            FragmentNoAr.this.txtArtista.setText(NoAr.NOME_ARTISTA);
            FragmentNoAr.this.txtMusica.setText(NoAr.NOME_MUSICA);
            FragmentNoAr.this.handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_no_ar, container, false);
        this.txtArtista = view.findViewById(R.id.noArTxtArtista);
        this.txtMusica = view.findViewById(R.id.noArTxtMusica);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.handler.post(this.atualizar);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.handler.removeCallbacks(this.atualizar);
    }
}
