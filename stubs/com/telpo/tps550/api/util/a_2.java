// Stand-in for the Telpo device-type enum (obfuscated a_2) holding the model list a_3.
package com.telpo.tps550.api.util;

public enum a_2 {
    ;

    public enum a_3 { TPS390, OTHER }
}
