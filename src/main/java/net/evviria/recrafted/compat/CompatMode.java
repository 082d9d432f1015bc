/*
 * Enumerates three compatibility modes and gives each a short lowercase string key through key().
 */
package net.evviria.recrafted.compat;

public enum CompatMode {

    RECRAFTED,

    MIXED,

    OTHER_MOD;

    public String key() {
        return switch (this) {
            case RECRAFTED -> "recrafted";
            case MIXED -> "mixed";
            case OTHER_MOD -> "other";
        };
    }
}
