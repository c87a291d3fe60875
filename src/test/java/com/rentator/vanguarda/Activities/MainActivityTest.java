/*
 * Robolectric tests that open MainActivity through Iniciar.abrir, with the local SiteEstacao
 * server serving a folder (stubs/site unless a test builds its own), then drive the screen and
 * check the header, tabs, player button, volume bar, feeds, sharing and links. abrir resets the
 * static state shared with the app (RadioService.status and the NoAr fields), so each test starts
 * as a fresh process would. Anything that waits on the network, the player or a timer goes through
 * esperar, which runs the main looper until the condition holds. The small helpers below only read
 * the screen or that static state.
 */
package com.rentator.vanguarda.Activities;

import static com.rentator.vanguarda.Iniciar.abrir;
import static com.rentator.vanguarda.Iniciar.controlador;
import static com.rentator.vanguarda.Iniciar.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rentator.vanguarda.Classes.NoAr;
import com.rentator.vanguarda.Fragments.FragmentJornalismo;
import com.rentator.vanguarda.Fragments.FragmentNoAr;
import com.rentator.vanguarda.Fragments.FragmentPromocoes;
import com.rentator.vanguarda.Fragments.FragmentSocial;
import com.rentator.vanguarda.Player.RadioService;
import com.rentator.vanguarda.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives the incomplete-feeds test its own folder of feed files, which it rewrites between
     * steps without touching stubs/site.
     */
    @Rule
    public TemporaryFolder temporaria = new TemporaryFolder();

    /**
     * Item 0 means keep the current tab and just read it. Any other item selects that tab, and the
     * looper is idled so the fragment transaction commits before the lookup in mainFrameLayout.
     */
    static Fragment selecionar(MainActivity activity, int item) {
        if (item != 0) {
            ((BottomNavigationView) activity.findViewById(R.id.mainBottomNavigation)).setSelectedItemId(item);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    /**
     * The play/stop button keeps no state of its own, so the tests read the resource its drawable
     * came from and compare it with ic_play or ic_pause.
     */
    static int icone(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.mainPlayStop)).getDrawable()).getCreatedFromResId();
    }

    static boolean visivel(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Reads the service's static status directly, so it holds no matter which activity asked for
     * playback.
     */
    static boolean tocando() {
        return RadioService.status.equals("PlaybackStatus_PLAYING");
    }

    /**
     * At launch the header views show, the button offers play, and the on-air tab is the one
     * shown.
     */
    @Test
    public void abreComCabecalhoEAbaNoAr() throws Exception {
        MainActivity activity = abrir("stubs/site");
        for (int id : new int[]{R.id.mainImgProgramacao, R.id.mainTxtProgramacaoTitulo, R.id.mainTxtProgramacaoDescricao,
                R.id.mainTxtProgramacaoArtista, R.id.mainTxtProgramacaoMusica, R.id.mainBarVolume, R.id.mainImgShare}) {
            assertTrue(visivel(activity, id));
        }
        assertEquals(R.drawable.ic_play, icone(activity));
        assertTrue(selecionar(activity, 0) instanceof FragmentNoAr);
    }

    /**
     * Coming back to the on-air tab gives the same view object, so the tab is kept rather than
     * rebuilt.
     */
    @Test
    public void navegacaoTrocaAsAbas() throws Exception {
        MainActivity activity = abrir("stubs/site");
        assertTrue(selecionar(activity, R.id.navigationMenuPromocoes) instanceof FragmentPromocoes);
        assertTrue(selecionar(activity, R.id.navigationMenuJornalismo) instanceof FragmentJornalismo);
        assertTrue(selecionar(activity, R.id.navigationMenuContato) instanceof FragmentSocial);
        View noAr = selecionar(activity, R.id.navigationMenuNoAr).getView();
        assertTrue(selecionar(activity, 0) instanceof FragmentNoAr);
        assertSame(noAr, selecionar(activity, R.id.navigationMenuNoAr).getView());
    }

    @Test
    public void playPauseSegueORadioService() throws Exception {
        MainActivity activity = abrir("stubs/site");
        // A tap before the service connects does nothing
        Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.mainPlayStop).performClick();
        assertEquals("PlaybackStatus_IDLE", RadioService.status);
        // Idle once bound: the auto-start timer plays the stream by itself
        assertTrue(esperar(() -> tocando() && icone(activity) == R.drawable.ic_pause));
        // Each tap calls playOrPause: PLAYING pauses, and PAUSED resumes with start() on the same
        // player, without preparing it again.
        activity.findViewById(R.id.mainPlayStop).performClick();
        assertTrue(esperar(() -> RadioService.status.equals("PlaybackStatus_PAUSED") && icone(activity) == R.drawable.ic_play));
        activity.findViewById(R.id.mainPlayStop).performClick();
        assertTrue(esperar(() -> tocando() && icone(activity) == R.drawable.ic_pause));
    }

    @Test
    public void depoisDeUmErroOToqueTocaDeNovo() throws Exception {
        MainActivity activity = abrir("stubs/site");
        // One hour long, 300 ms to prepare, with an error 100 ms into playback (what 1, extra 0).
        // onError then sets ERROR, which the wait below sees.
        ShadowMediaPlayer.MediaInfo falha = new ShadowMediaPlayer.MediaInfo(3600000, 300);
        falha.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> falha);
        assertTrue(esperar(() -> RadioService.status.equals("PlaybackStatus_ERROR")));
        // Healthy media again. From ERROR the tap takes playOrPause's last branch, which releases
        // the old player, builds a new one and prepares it, so playback reaches PLAYING.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(3600000, 300));
        activity.findViewById(R.id.mainPlayStop).performClick();
        assertTrue(esperar(MainActivityTest::tocando));
    }

    @Test
    public void barraDeVolumeSegueOStreamDeMusica() throws Exception {
        MainActivity activity = abrir("stubs/site");
        SeekBar barra = activity.findViewById(R.id.mainBarVolume);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The link runs both ways: moving the bar to 7 sets STREAM_MUSIC to 7, and setting the
        // stream to 3 from outside moves the bar to 3.
        barra.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue(esperar(() -> barra.getProgress() == 3));
    }

    @Test
    public void fecharParaOTimerEAsFilas() throws Exception {
        // Threads already alive, such as Volley dispatchers from earlier tests in the same JVM,
        // are left out of the final check.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        MainActivity activity = abrir("stubs/site");
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Once destroyed, the activity stops following the volume: the later change to 5 leaves
        // the bar at 3. It also stops its request queues, so no NetworkDispatcher started by this
        // test stays alive.
        controlador.pause().stop().destroy();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.mainBarVolume)).getProgress());
        assertTrue(esperar(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(linha -> linha instanceof NetworkDispatcher && !antes.contains(linha))));
    }

    @Test
    public void compartilharAbreUmSeletor() throws Exception {
        MainActivity activity = abrir("stubs/site");
        activity.findViewById(R.id.mainImgShare).performClick();
        // The share button starts a chooser, and the send intent with the app's text is wrapped in
        // its EXTRA_INTENT.
        Intent seletor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
        Intent envio = seletor.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).startsWith("Baixe agora o app Radio Exemplo FM 103,1."));
    }

    @Test
    public void feedsPreenchemOCabecalho() throws Exception {
        MainActivity activity = abrir("stubs/site");
        View tela = activity.getWindow().getDecorView();
        ImageView imagem = activity.findViewById(R.id.mainImgProgramacao);
        // The picture and the song come from separate feeds, so the wait covers both before
        // anything is read.
        assertTrue(esperar(() -> imagem.getDrawable() != null && NoAr.NOME_MUSICA.length() > 0));
        // Joining with | lets one assertion show all six values, and it checks that the header's
        // artist and song match what NoAr holds.
        assertEquals("Banda Exemplo|Canção de Teste|Banda Exemplo|Canção de Teste|MANHÃ VANGUARDA|MÚSICA E NOTÍCIAS",
                String.join("|", texto(tela, R.id.mainTxtProgramacaoArtista), texto(tela, R.id.mainTxtProgramacaoMusica),
                        NoAr.NOME_ARTISTA, NoAr.NOME_MUSICA, texto(tela, R.id.mainTxtProgramacaoTitulo),
                        texto(tela, R.id.mainTxtProgramacaoDescricao)));
    }

    @Test
    public void feedsIncompletosOuComErroOcultamOCabecalhoAteOProximoCompleto() throws Exception {
        File pasta = this.temporaria.newFolder();
        File[] arquivos = {new File(pasta, "cadena-noar.json"), new File(pasta, "admin/json/programacao.json.php")};
        arquivos[1].getParentFile().mkdirs();
        String[] completos = {Files.readString(Path.of("stubs/site/cadena-noar.json")),
                Files.readString(Path.of("stubs/site/admin/json/programacao.json.php"))};
        // Incomplete feeds, then none (both requests fail), each followed by the full ones for the same program
        String[][] estados = {completos, {"{\"artist\": \"Banda\"}", "{\"retorno\": false}"}, completos, {null, null}, completos};
        int[] ids = {R.id.mainTxtProgramacaoArtista, R.id.mainTxtProgramacaoMusica, R.id.mainTxtProgramacaoTitulo,
                R.id.mainTxtProgramacaoDescricao, R.id.mainImgProgramacao};
        MainActivity activity = null;
        for (String[] estado : estados) {
            for (int i = 0; i < 2; i++) {
                if (estado[i] == null) {
                    arquivos[i].delete();
                } else {
                    Files.writeString(arquivos[i].toPath(), estado[i]);
                }
            }
            // The first step opens the app. Each later step advances the clock 15 s so the app
            // fetches the rewritten files again.
            if (activity == null) {
                activity = abrir(pasta.getPath());
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            }
            MainActivity aberta = activity;
            // The check uses estado == completos, an identity test, because the same array is
            // reused for every full step. The title must keep a non-empty text in every step, even
            // while it is hidden.
            assertTrue(esperar(() -> IntStream.of(ids).allMatch(id -> visivel(aberta, id) == (estado == completos))
                    && ((TextView) aberta.findViewById(R.id.mainTxtProgramacaoTitulo)).length() > 0));
        }
    }

    @Test
    public void abaNoArMostraAMusica() throws Exception {
        // Opening the app on the on-air tab, the tab's refresh every second picks up the song that
        // MainActivity stored in NoAr.
        View noAr = selecionar(abrir("stubs/site"), 0).getView();
        assertTrue(esperar(() -> texto(noAr, R.id.noArTxtMusica).equals("Canção de Teste")));
        assertEquals("Banda Exemplo", texto(noAr, R.id.noArTxtArtista));
    }

    @Test
    public void abasWebVoltamPeloHistorico() throws Exception {
        String[] paginas = {"http://www.radio.example/promocoes", "http://www.radio.example/jornalismo"};
        int[] itens = {R.id.navigationMenuPromocoes, R.id.navigationMenuJornalismo};
        // Both tabs are covered, since FragmentJornalismo only changes the page that
        // FragmentPromocoes loads.
        for (int i = 0; i < 2; i++) {
            MainActivity activity = abrir("stubs/site");
            WebView webView = ((FragmentPromocoes) selecionar(activity, itens[i])).webView;
            assertEquals(paginas[i], webView.getUrl());
            // The host's part: a real web view adds each page it loads to its history
            shadowOf(webView).pushEntryToHistory(paginas[i]);
            webView.loadUrl(paginas[i] + "/2");
            shadowOf(webView).pushEntryToHistory(paginas[i] + "/2");
            // Leaving the tab and returning must give the same WebView, because onCreateView
            // builds it only once. Otherwise the history pushed above would be lost.
            selecionar(activity, R.id.navigationMenuNoAr);
            assertSame(webView, ((FragmentPromocoes) selecionar(activity, itens[i])).webView);
            // The first Back walks the web view's history back to the tab's page. Only the second
            // Back, with no history left, finishes the activity.
            activity.onBackPressed();
            assertEquals(paginas[i], webView.getUrl());
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void abaContatoAbreOLinkTocado() throws Exception {
        MainActivity activity = abrir("stubs/site");
        ((ViewGroup) selecionar(activity, R.id.navigationMenuContato).getView()).getChildAt(1).performClick();
        Intent abrir = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals("mailto:contato@radio.example", abrir.getDataString());
    }
}
