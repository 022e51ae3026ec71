/*
 * Reuses AtL's value store for the letter M, with range 0-2.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.ModemBase;

/**
 * ATM: speaker mode 0-2, kept like ATL.
 */
public class AtM extends AtL {
    public AtM(ModemBase mb) {
        super(mb, 'M', "[0-2]?");
    }
}
