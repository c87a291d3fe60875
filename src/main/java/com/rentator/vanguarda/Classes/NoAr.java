package com.rentator.vanguarda.Classes;

/**
 * The song on air, as MainActivity last fetched it. FragmentNoAr shows it.
 */
public class NoAr {
    public static String NOME_ARTISTA = "";
    public static String NOME_MUSICA = "";
}
