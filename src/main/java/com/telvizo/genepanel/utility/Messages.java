package com.telvizo.genepanel.utility;

import java.util.ResourceBundle;

/**
 * Numbered texts from the resource bundle Messages.properties.
 */
public class Messages
{
    /**
     * The bundle is loaded once. A missing bundle fails loading this class, and an unknown number
     * throws MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("Messages");

    public static String getMessage(int number)
    {
        return BUNDLE.getString(String.valueOf(number));
    }
}
