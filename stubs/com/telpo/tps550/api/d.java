// Stand-in for the Telpo SDK's exception (obfuscated name d): thrown by its printer calls.
package com.telpo.tps550.api;

public class d extends Exception {
}
