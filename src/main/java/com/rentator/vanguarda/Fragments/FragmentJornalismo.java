package com.rentator.vanguarda.Fragments;

/**
 * Journalism tab: the same web view as the promotions tab, on the station's journalism page.
 */
public class FragmentJornalismo extends FragmentPromocoes {
    public FragmentJornalismo() {
        this.pagina = "http://www.radio.example/jornalismo";
    }
}
