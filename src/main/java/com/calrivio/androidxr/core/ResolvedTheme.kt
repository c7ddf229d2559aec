/*
 * Holds a theme's resolved tokens keyed by name and gives typed lookups that check each token's
 * declared type before casting its value. Every accessor returns null when the key is missing, the
 * type string differs, or the value is not of the expected kind.
 */
package com.calrivio.androidxr.core

/** Resolved runtime theme tokens. */
public data class ResolvedTheme(
    public val theme: String,
    public val version: Int,
    public val scale: String,
    // ThemeToken carries a type name and an untyped value; the accessors below
    // only return a value when the token's type matches.
    public val tokens: Map<String, ThemeToken>,
) {
    public fun color(key: String): String? {
        val token = tokens[key]?.takeIf { it.type == "color" } ?: return null
        return token.value as? String
    }

    public fun relative(key: String): Double? {
        val token = tokens[key]?.takeIf { it.type == "relative" } ?: return null
        // Any Number is accepted and widened, so an integer token value of 2 comes back as 2.0,
        // while a string value yields null even with a matching type.
        return (token.value as? Number)?.toDouble()
    }

    public fun weight(key: String): Int? {
        val token = tokens[key]?.takeIf { it.type == "weight" } ?: return null
        // Conversion truncates rather than rounds, so a stored 400.7 returns 400.
        return (token.value as? Number)?.toInt()
    }

    public fun keyword(key: String): String? {
        val token = tokens[key]?.takeIf { it.type == "keyword" } ?: return null
        return token.value as? String
    }

    public fun fontFamily(key: String): String? {
        val token = tokens[key]?.takeIf { it.type == "font_family" } ?: return null
        return token.value as? String
    }

    public companion object {
        /**
         * Has a blank theme name, version 0, scale "md" and no tokens, so every accessor on it
         * returns null.
         */
        public val empty: ResolvedTheme = ResolvedTheme(
            theme = "",
            version = 0,
            scale = "md",
            tokens = emptyMap(),
        )
    }

}
