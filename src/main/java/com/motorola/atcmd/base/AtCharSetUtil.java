/*
 * encodeLocalized reads the +CSCS choice from share data and runs CSCS.encode on the text.
 * digits() gives each set's hex width, where 0 means the text passes as characters.
 */
package com.motorola.atcmd.base;

/**
 * The TE character sets of +CSCS (27.007) and the conversion of text between them and Java
 * strings. GSM is taken as the part of the GSM 7-bit default alphabet that IRA shares, so GSM and
 * ASCII text pass unchanged; UCS2 is 4 hex digits per 16-bit character and HEX 2 hex digits per
 * 8-bit character.
 */
public class AtCharSetUtil {
    public enum CSCS {
        GSM, ASCII, UCS2, HEX;

        /** TE text in this character set to a Java string. */
        public String decode(String s) {
            // Reads fixed-width hex groups, so in UCS2 "0041" gives "A". A trailing group shorter
            // than the width is ignored, and a non-hex group makes parseInt throw
            // NumberFormatException.
            int width = digits();
            if (width == 0) {
                return s;
            }
            StringBuilder b = new StringBuilder();
            for (int i = 0; i + width <= s.length(); i += width) {
                b.append((char) Integer.parseInt(s.substring(i, i + width), 16));
            }
            return b.toString();
        }

        /** A Java string to TE text in this character set; what it cannot hold becomes '?'. */
        public String encode(String s) {
            int width = digits();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (width == 0) {
                    b.append(c < 0x80 ? c : '?');
                } else {
                    // HEX holds values up to 0xFF, while UCS2's limit, 1 << 16, is above every
                    // char. Example: U+00E9 becomes "E9" in HEX, "00E9" in UCS2 and ? in ASCII or
                    // GSM; U+20AC becomes "3F" in HEX.
                    if (c >= (1 << (4 * width))) {
                        c = '?';
                    }
                    b.append(String.format(width == 4 ? "%04X" : "%02X", (int) c));
                }
            }
            return b.toString();
        }

        private int digits() {
            return this == UCS2 ? 4 : (this == HEX ? 2 : 0);
        }
    }

    public static String addQuote(String s) {
        return "\"" + s + "\"";
    }

    /** Converts s to the character set chosen with +CSCS, in quotes if quoted is true. */
    public static String encodeLocalized(String s, boolean quoted, ModemBase mb) {
        // Nothing stored means ASCII. A stored name that is not one of the four constants makes
        // valueOf throw IllegalArgumentException.
        CSCS cscs = CSCS.valueOf((String) mb.getShareData(ModemBase.ShareDataKey.KEY_CSCS, "ASCII"));
        String text = cscs.encode(s);
        // Quotes are added after encoding, so they stay literal in HEX and UCS2.
        return quoted ? addQuote(text) : text;
    }
}
