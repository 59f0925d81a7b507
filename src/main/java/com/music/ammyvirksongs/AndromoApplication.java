package com.music.ammyvirksongs;

import android.app.Application;

public class AndromoApplication extends Application {

    /**
     * True if the user was detected to be in an EU country.
     */
    private static boolean euCountry;

    static void setEuCountry(boolean euCountry) {
        AndromoApplication.euCountry = euCountry;
    }
}
