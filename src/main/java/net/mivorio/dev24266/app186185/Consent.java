package net.mivorio.dev24266.app186185;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Whether the user's consent to analytics is required where the user is.
 */
public final class Consent {

    /** The countries of the European Economic Area and the United Kingdom, where data protection law asks for it. */
    private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE",
            "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK"));

    private Consent() {
    }

    /** Decided by the country of the device's locale. */
    static boolean isRequired() {
        // Only the country of the default locale counts, e.g. en_GB gives "GB"; a locale without a
        // country matches no entry.
        return COUNTRIES.contains(Locale.getDefault().getCountry());
    }
}
