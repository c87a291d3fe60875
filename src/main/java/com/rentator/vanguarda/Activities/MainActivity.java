/*
 * Hosts a bottom-navigation screen that swaps four tab fragments, a play/pause button driving a
 * bound RadioService, a volume bar tied to the music stream, and a panel showing the current song
 * and program fetched as JSON through Volley. onResume binds the service once, and the connection
 * callback fills radioService and isBound, which the play button and both timers read. A repeating
 * 15-second timer ticks every 100 ms to keep the play icon and volume bar matched to the real
 * state, and each time it finishes it refetches both feeds. onDestroy cancels the timers, stops
 * the request queue and unbinds the service.
 */
package com.rentator.vanguarda.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rentator.vanguarda.Classes.NoAr;
import com.rentator.vanguarda.Fragments.FragmentJornalismo;
import com.rentator.vanguarda.Fragments.FragmentNoAr;
import com.rentator.vanguarda.Fragments.FragmentPromocoes;
import com.rentator.vanguarda.Fragments.FragmentSocial;
import com.rentator.vanguarda.Player.RadioService;
import com.rentator.vanguarda.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    AudioManager audioManager;
    BottomNavigationView navigation;
    RadioService radioService;
    SeekBar seekVolume;
    TextView txtArtista;
    TextView txtMusica;
    TextView txtProgramacaoDescricao;
    TextView txtProgramacaoTitulo;
    ImageView imgPlayStop = null;
    ImageView imgShare = null;
    ImageView imgProgramacao = null;
    /**
     * Each tab fragment is created once with the activity and handed to every later replace, so
     * switching tabs does not build new instances.
     */
    FragmentNoAr fragmentNoAr = new FragmentNoAr();
    FragmentPromocoes fragmentPromocoes = new FragmentPromocoes();
    FragmentJornalismo fragmentJornalismo = new FragmentJornalismo();
    FragmentSocial fragmentSocial = new FragmentSocial();
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The request queue both fetches use and the two timers: onCreate starts them, onDestroy stops
     * them.
     */
    RequestQueue requestQueue;
    CountDownTimer timerAtualizacao;
    CountDownTimer timerInicio;
    /**
     * Index of the tab on screen: 0 NoAr, 1 promotions, 2 journalism, 3 social. The navigation
     * listener compares against it to skip reselection, and onBackPressed reads it to pick which
     * web view to step back in.
     */
    int posicaoMenu = 0;
    int IMG_PLAY = 1;
    int IMG_STOP = 0;
    /**
     * Records which icon is drawn on the play button (IMG_PLAY means the play icon is showing), so
     * the timer only swaps the drawable when playback state and icon disagree instead of on every
     * 100 ms tick.
     */
    int IMG_ATUAL = this.IMG_PLAY;
    /**
     * Stays null until the first onResume binds the service; a non-null value both stops repeat
     * binds and tells onDestroy there is a binding to undo.
     */
    Intent lintent = null;
    boolean isBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works when the service returns its LocalBinder, which makes this a
            // same-process binding that hands over the service object directly.
            MainActivity.this.radioService = ((RadioService.LocalBinder) iBinder).getService();
            MainActivity.this.isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; radioService keeps its last reference, so callers that
            // test isBound stop using it while the timers, which do not test it, still call it.
            MainActivity.this.isBound = false;
        }
    };
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            // Every known item returns true so the bar marks it selected; an unknown id returns
            // false and the selection does not change. Each case first checks posicaoMenu so
            // tapping the current tab does not rerun the transaction.
            switch (menuItem.getItemId()) {
                case R.id.navigationMenuContato:
                    if (MainActivity.this.posicaoMenu != 3) {
                        MainActivity.this.posicaoMenu = 3;
                        MainActivity.this.fragmentManager.beginTransaction().replace(R.id.mainFrameLayout, MainActivity.this.fragmentSocial).commit();
                    }
                    return true;
                case R.id.navigationMenuJornalismo:
                    if (MainActivity.this.posicaoMenu != 2) {
                        MainActivity.this.posicaoMenu = 2;
                        FragmentTransaction transaction = MainActivity.this.fragmentManager.beginTransaction();
                        // Reuse the existing fragment so the web view keeps its state
                        Fragment fragment = MainActivity.this.fragmentManager.findFragmentByTag("jornalismo");
                        if (fragment == null) {
                            transaction.replace(R.id.mainFrameLayout, MainActivity.this.fragmentJornalismo, "jornalismo");
                        } else {
                            transaction.replace(R.id.mainFrameLayout, fragment);
                        }
                        transaction.commit();
                    }
                    return true;
                case R.id.navigationMenuNoAr:
                    if (MainActivity.this.posicaoMenu != 0) {
                        MainActivity.this.posicaoMenu = 0;
                        MainActivity.this.fragmentManager.beginTransaction().replace(R.id.mainFrameLayout, MainActivity.this.fragmentNoAr).commit();
                    }
                    return true;
                case R.id.navigationMenuPromocoes:
                    if (MainActivity.this.posicaoMenu != 1) {
                        MainActivity.this.posicaoMenu = 1;
                        FragmentTransaction transaction = MainActivity.this.fragmentManager.beginTransaction();
                        // Same lookup as the journalism tab: the first visit adds the shared
                        // instance under the "promocao" tag, later visits reuse whatever the
                        // manager holds under that tag.
                        Fragment fragment = MainActivity.this.fragmentManager.findFragmentByTag("promocao");
                        if (fragment == null) {
                            transaction.replace(R.id.mainFrameLayout, MainActivity.this.fragmentPromocoes, "promocao");
                        } else {
                            transaction.replace(R.id.mainFrameLayout, fragment);
                        }
                        transaction.commit();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Must run before the listeners below, since they are attached to the views this call
        // looks up; calling them on null fields would throw.
        iniciarComponentes();
        ButterKnife.bind(this);
        // Shows the NoAr tab first, matching the initial posicaoMenu of 0.
        this.fragmentManager.beginTransaction().replace(R.id.mainFrameLayout, this.fragmentNoAr).commit();
        this.imgPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the service connects does nothing
                if (MainActivity.this.isBound) {
                    MainActivity.this.radioService.playOrPause();
                }
            }
        });
        this.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", "Radio Exemplo FM 103,1");
                intent.putExtra("android.intent.extra.TEXT", "Baixe agora o app Radio Exemplo FM 103,1.\n\nhttps://play.google.com/store/apps/details?id=com.rentator.vanguarda");
                MainActivity.this.startActivity(Intent.createChooser(intent, "Compartilhe nosso app com seus amigos..."));
            }
        });
        this.seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's maximum equals the stream's maximum volume, so progress is used
                // directly as the volume index; flag 0 changes it without showing the system
                // volume panel. fromUser is not checked, so the timer's own setProgress also lands
                // here and just writes back the current volume.
                MainActivity.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Keeps the play/pause icon and volume bar in sync; refreshes the program info every 15 seconds
        this.timerAtualizacao = new CountDownTimer(15000L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Until the service connects radioService is null and isPlaying throws; the empty
                // catch swallows that so the volume sync below still runs on each tick.
                try {
                    // Example: the stream starts playing while the play icon shows, so IMG_ATUAL
                    // becomes IMG_STOP and the pause icon is drawn; when playback stops the
                    // reverse branch restores the play icon.
                    if (MainActivity.this.radioService.isPlaying() && MainActivity.this.IMG_ATUAL == MainActivity.this.IMG_PLAY) {
                        MainActivity.this.IMG_ATUAL = MainActivity.this.IMG_STOP;
                        MainActivity.this.imgPlayStop.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_pause));
                    } else if (!MainActivity.this.radioService.isPlaying() && MainActivity.this.IMG_ATUAL == MainActivity.this.IMG_STOP) {
                        MainActivity.this.IMG_ATUAL = MainActivity.this.IMG_PLAY;
                        MainActivity.this.imgPlayStop.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_play));
                    }
                } catch (Exception e) {
                }
                MainActivity.this.seekVolume.setProgress(MainActivity.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }

            @Override
            public void onFinish() {
                MainActivity.this.consultarProgramacaoAoVivo();
                MainActivity.this.consultarProgramacaoAoVivoPainel();
                // Restarting from onFinish turns the one-shot countdown into a loop: both feeds
                // are refetched every 15 seconds and the 100 ms ticks carry on.
                start();
            }
        }.start();
        // Starts playback automatically once the service is bound, retrying until it is
        this.timerInicio = new CountDownTimer(1000L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    // If the service is not yet bound, radioService is null and the call throws,
                    // so the catch restarts the timer for another try one second later. Once it
                    // runs without throwing, it starts playback only from the idle status and does
                    // not retry.
                    if (RadioService.status.equals("PlaybackStatus_IDLE")) {
                        MainActivity.this.radioService.playOrPause();
                    }
                } catch (Exception e) {
                    start();
                }
            }
        }.start();
        // The queue is built after the timers start, but the update timer's first fetch comes only
        // after 15 seconds, so the queue exists by then; the two direct calls below need it
        // already.
        this.requestQueue = Volley.newRequestQueue(this);
        consultarProgramacaoAoVivo();
        consultarProgramacaoAoVivoPainel();
    }

    @Override
    public void onBackPressed() {
        // On the promotions and journalism tabs Back first walks the web view's history; only at
        // its first entry (index 0) does the default handling run, which can close the activity.
        // Every other tab goes straight to the default.
        if (this.posicaoMenu == 1) {
            if (this.fragmentPromocoes.webView.copyBackForwardList().getCurrentIndex() > 0) {
                this.fragmentPromocoes.webView.goBack();
                return;
            } else {
                super.onBackPressed();
                return;
            }
        }
        if (this.posicaoMenu != 2) {
            super.onBackPressed();
        } else if (this.fragmentJornalismo.webView.copyBackForwardList().getCurrentIndex() > 0) {
            this.fragmentJornalismo.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds through the application context, so the connection is not tied to this activity
        // instance. The first resume binds, until onDestroy unbinds, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (this.lintent == null) {
            this.lintent = new Intent(getApplicationContext(), RadioService.class);
            getApplicationContext().bindService(this.lintent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled so their callbacks no longer reach the views and service after
        // the activity is gone; stopping the queue keeps pending requests from being dispatched.
        this.timerAtualizacao.cancel();
        this.timerInicio.cancel();
        this.requestQueue.stop();
        // Unbinds only when onResume actually bound, since lintent is set at the same moment as
        // the bind.
        if (this.lintent != null) {
            getApplicationContext().unbindService(this.serviceConnection);
        }
    }

    /**
     * Looks up every view the activity uses, clears the text labels so no placeholder text shows
     * before the first fetch, and sets the starting play icon and volume bar state.
     */
    void iniciarComponentes() {
        this.navigation = (BottomNavigationView) findViewById(R.id.mainBottomNavigation);
        this.navigation.setOnNavigationItemSelectedListener(this.mOnNavigationItemSelectedListener);
        this.imgProgramacao = (ImageView) findViewById(R.id.mainImgProgramacao);
        this.txtProgramacaoTitulo = (TextView) findViewById(R.id.mainTxtProgramacaoTitulo);
        this.txtProgramacaoTitulo.setText("");
        this.txtProgramacaoDescricao = (TextView) findViewById(R.id.mainTxtProgramacaoDescricao);
        this.txtProgramacaoDescricao.setText("");
        this.txtArtista = (TextView) findViewById(R.id.mainTxtProgramacaoArtista);
        this.txtArtista.setText("");
        this.txtMusica = (TextView) findViewById(R.id.mainTxtProgramacaoMusica);
        this.txtMusica.setText("");
        this.imgPlayStop = (ImageView) findViewById(R.id.mainPlayStop);
        this.imgPlayStop.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        this.seekVolume = (SeekBar) findViewById(R.id.mainBarVolume);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Matching the bar's range to the stream's range makes one bar step equal one volume step.
        this.seekVolume.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.seekVolume.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.imgShare = (ImageView) findViewById(R.id.mainImgShare);
    }

    /**
     * Fetches the now-playing artist and song and also stores them in NoAr's static fields. A
     * missing key or a failed request hides both labels (8 = View.GONE), until a full answer.
     */
    private void consultarProgramacaoAoVivo() {
        this.requestQueue.add(new JsonObjectRequest(Request.Method.GET, "http://www.radio.example/cadena-noar.json", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // The static fields are written before the labels, so if "song" is missing the
                    // artist field has already been updated while the catch hides both labels.
                    NoAr.NOME_ARTISTA = object.getString("artist");
                    NoAr.NOME_MUSICA = object.getString("song");
                    MainActivity.this.txtArtista.setText(object.getString("artist"));
                    MainActivity.this.txtMusica.setText(object.getString("song"));
                    // 0 is View.VISIBLE; labels hidden by an earlier failure come back on the
                    // first full answer.
                    MainActivity.this.txtArtista.setVisibility(0);
                    MainActivity.this.txtMusica.setVisibility(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MainActivity.this.txtArtista.setVisibility(8);
                    MainActivity.this.txtMusica.setVisibility(8);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                MainActivity.this.txtArtista.setVisibility(8);
                MainActivity.this.txtMusica.setVisibility(8);
            }
        }));
    }

    /**
     * Fetches the current program for the panel. When "retorno" is true it shows the title and
     * description in upper case and loads the program image; when it is false, or a key is
     * missing, or the request fails, it hides title, description and image together.
     */
    private void consultarProgramacaoAoVivoPainel() {
        this.requestQueue.add(new JsonObjectRequest(Request.Method.GET, "http://www.radio.example/admin/json/programacao.json.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    if (object.getBoolean("retorno")) {
                        JSONObject programacao = object.getJSONObject("programacao");
                        // Only refresh when the current program has changed
                        if (!programacao.getString("titulo").toUpperCase().equals(MainActivity.this.txtProgramacaoTitulo.getText().toString())) {
                            MainActivity.this.txtProgramacaoTitulo.setText(programacao.getString("titulo").toUpperCase());
                            MainActivity.this.txtProgramacaoDescricao.setText(programacao.getString("descricao").toUpperCase());
                            // The image address is the "url" value with ".png" appended, so a
                            // value of "manha" would load manha.png from the programacao folder.
                            new DownloadImageTask(MainActivity.this.imgProgramacao).execute("http://radio.example/admin/imagens/programacao/" + programacao.getString("url") + ".png");
                        }
                        // 0 = View.VISIBLE. Every such answer shows the views again, the same
                        // program included.
                        if (MainActivity.this.txtProgramacaoDescricao.getVisibility() == 8) {
                            MainActivity.this.txtProgramacaoTitulo.setVisibility(0);
                            MainActivity.this.txtProgramacaoDescricao.setVisibility(0);
                            MainActivity.this.imgProgramacao.setVisibility(0);
                        }
                    } else if (MainActivity.this.txtProgramacaoDescricao.getVisibility() == 0) {
                        MainActivity.this.txtProgramacaoTitulo.setVisibility(8);
                        MainActivity.this.txtProgramacaoDescricao.setVisibility(8);
                        MainActivity.this.imgProgramacao.setVisibility(8);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (MainActivity.this.txtProgramacaoDescricao.getVisibility() == 0) {
                        MainActivity.this.txtProgramacaoTitulo.setVisibility(8);
                        MainActivity.this.txtProgramacaoDescricao.setVisibility(8);
                        MainActivity.this.imgProgramacao.setVisibility(8);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed request hides the three views without checking, unlike the JSON error
                // path above.
                MainActivity.this.txtProgramacaoTitulo.setVisibility(8);
                MainActivity.this.txtProgramacaoDescricao.setVisibility(8);
                MainActivity.this.imgProgramacao.setVisibility(8);
            }
        }));
    }

    /**
     * Downloads one image on a background thread and puts it into the given view on the main
     * thread when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView imageView) {
            this.bmImage = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            // The stream is closed by try-with-resources whether decoding succeeds or throws.
            try (InputStream entrada = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(entrada);
                return bitmap;
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // On failure the result is null, and onPostExecute then passes null to the view,
                // leaving it with no image.
                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            this.bmImage.setImageBitmap(bitmap);
        }
    }
}
