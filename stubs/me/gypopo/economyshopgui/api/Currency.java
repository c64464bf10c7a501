// Stand-in for the shop plug-in's API (stubs/): the currencies a price is given in.
package me.gypopo.economyshopgui.api;

import java.util.Locale;

public enum Currency {
    VAULT;

    /** The currency of that name, ignoring case, or null. */
    public static Currency getFromString(String name) {
        for (Currency currency : values()) if (currency.name().equals(name.toUpperCase(Locale.ROOT))) return currency;
        return null;
    }
}
