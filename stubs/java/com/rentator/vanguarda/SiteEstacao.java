package com.rentator.vanguarda;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the station's web site (www.radio.example), which can't be had here. It serves the
 * files of one folder by the request's path, and 404 for a file that isn't there. The app's URLs
 * stay as written: the JVM's http.proxyHost and http.proxyPort send them here, in absolute form.
 */
public class SiteEstacao {

    public static HttpServer iniciar(File pasta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            File arquivo = new File(pasta, troca.getRequestURI().getPath());
            byte[] corpo = arquivo.isFile() ? Files.readAllBytes(arquivo.toPath()) : new byte[0];
            troca.sendResponseHeaders(arquivo.isFile() ? 200 : 404, corpo.length > 0 ? corpo.length : -1);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        return servidor;
    }
}
