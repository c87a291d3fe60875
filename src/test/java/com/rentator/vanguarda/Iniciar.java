package com.rentator.vanguarda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentator.vanguarda.Activities.MainActivity;
import com.rentator.vanguarda.Classes.NoAr;
import com.rentator.vanguarda.Player.RadioService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app as Android would, under Robolectric, with the station's site stand-in
 * serving the folder given by -Dpasta (stubs/site by default), then prints what the screen shows and
 * writes a picture of it to target/tela.png. The tests open the app through abrir too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Iniciar {
    static HttpServer site;
    public static ActivityController<MainActivity> controlador;

    /**
     * Does Android's part: the site stand-in behind the JVM's proxy settings, a stream that the
     * player can play, RadioService created and bound, and MainActivity through its lifecycle.
     */
    public static MainActivity abrir(String pasta) throws IOException {
        if (site != null) {
            site.stop(0);
        }
        site = SiteEstacao.iniciar(new File(pasta));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(3600000, 300));
        // A new process starts with the app's static state as declared
        RadioService.status = "PlaybackStatus_IDLE";
        NoAr.NOME_ARTISTA = "";
        NoAr.NOME_MUSICA = "";
        Application app = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                service.onBind(new Intent(app, RadioService.class)));
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        return controlador.get();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds or ten seconds pass.
     */
    public static boolean esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condicao.getAsBoolean();
    }

    @Test
    public void iniciar() throws Exception {
        MainActivity activity = abrir(System.getProperty("pasta", "stubs/site"));
        ImageView imagem = activity.findViewById(R.id.mainImgProgramacao);
        esperar(() -> RadioService.status.equals("PlaybackStatus_PLAYING")
                && (imagem.getDrawable() != null || imagem.getVisibility() != View.VISIBLE));
        for (int id : new int[]{R.id.mainTxtProgramacaoArtista, R.id.mainTxtProgramacaoMusica,
                R.id.mainTxtProgramacaoTitulo, R.id.mainTxtProgramacaoDescricao}) {
            TextView texto = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": \"" + texto.getText()
                    + "\"" + (texto.getVisibility() == View.VISIBLE ? "" : " (oculto)"));
        }
        System.out.println("mainImgProgramacao: " + (imagem.getDrawable() == null ? "sem imagem" : "imagem")
                + (imagem.getVisibility() == View.VISIBLE ? "" : " (oculto)"));
        System.out.println("aba: " + activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout).getClass().getSimpleName());
        System.out.println("player: " + RadioService.status);
        View tela = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bitmap));
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("tela: target/tela.png");
    }
}
