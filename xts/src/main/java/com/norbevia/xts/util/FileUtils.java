package com.norbevia.xts.util;

import java.util.Locale;

/****************
* This holds static methods that can be used throughout the
* various XL Server objects.
****************/
public final class FileUtils
{


    // builds a normalized locale name for the bus

    public static String buildBusLocaleName(Locale locale)
    {
        // Returns exactly what LocaleUtils.toNormalizedString returns for the same locale.
        return(LocaleUtils.toNormalizedString(locale));
    }


}
