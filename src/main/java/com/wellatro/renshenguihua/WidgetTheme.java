package com.wellatro.renshenguihua;

/** The five ARGB colours of a widget theme, in the order of the provider's themes table. */
public final class WidgetTheme {

    /**
     * Each colour is packed ARGB, so the alpha byte must be set: 0xFF1A1B1E is opaque, 0x1A1B1E
     * fully transparent.
     */
    public final int backgroundColor;
    public final int cardColor;
    public final int accentColor;
    public final int textColor;
    public final int secondaryTextColor;

    public WidgetTheme(int backgroundColor, int cardColor, int accentColor, int textColor,
            int secondaryTextColor) {
        this.backgroundColor = backgroundColor;
        this.cardColor = cardColor;
        this.accentColor = accentColor;
        this.textColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
    }
}
