/*
 * Holds two registries filled by handlers' register calls: one for one-letter basic commands, and
 * one for named commands (extended names, S-registers such as S7, and ampersand commands such as
 * &D). process uppercases the line outside quotes and cuts it into commands. It looks each one up,
 * hands it to runBasic, runSOrAmp or runExtended, and merges every result into one. Registration
 * and lookup are synchronized, so handlers may come and go while a line runs; each lookup sees the
 * registry as it is at that moment.
 */
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Parses one V.250 command line (the text after "AT") and runs its commands in order:
 * basic commands by letter (E0, V1, X4, D...), S-registers (S0=2, S7?), ampersand commands
 * (&D2, &D?) and extended commands in their four forms (+CMD, +CMD?, +CMD=?, +CMD=a,"b",,3).
 * The first command that does not answer OK ends the line.
 */
public class AtParser {
    /**
     * Basic letters, keyed by uppercase character.
     */
    private final HashMap<Character, AtCommandHandler> mBasicHandlers =
            new HashMap<Character, AtCommandHandler>();
    /**
     * Every other command, by uppercase name with its prefix: "+CLCC", "S7", "&D".
     */
    private final HashMap<String, AtCommandHandler> mHandlers = new HashMap<String, AtCommandHandler>();

    public synchronized void register(Character command, AtCommandHandler handler) {
        // Keys are stored uppercase to match the uppercased line, and registering a name again
        // replaces the earlier handler.
        mBasicHandlers.put(Character.toUpperCase(command), handler);
    }

    public synchronized void register(String command, AtCommandHandler handler) {
        mHandlers.put(command.toUpperCase(), handler);
    }

    public synchronized void unregister(Character command) {
        mBasicHandlers.remove(Character.toUpperCase(command));
    }

    public synchronized void unregister(String command) {
        mHandlers.remove(command.toUpperCase());
    }

    /** The names of the commands registered now, sorted. */
    public synchronized List<String> getCommands() {
        // Basic letters join the extended names in one TreeSet, so the list is sorted and free of
        // duplicates.
        TreeSet<String> names = new TreeSet<String>(mHandlers.keySet());
        for (Character c : mBasicHandlers.keySet()) {
            names.add(c.toString());
        }
        return new ArrayList<String>(names);
    }

    private synchronized AtCommandHandler find(Character c) {
        return mBasicHandlers.get(c);
    }

    private synchronized AtCommandHandler find(String name) {
        return mHandlers.get(name);
    }

    /**
     * Runs the commands of a line given without its "AT" prefix. The returned result holds the
     * lines of every command run and the final result of the last one.
     */
    public AtCommandResult process(String line) {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        // Command names and arguments outside quotes become uppercase; quoted text keeps its case.
        String upper = upperOutsideQuotes(line);
        int i = 0;
        while (i < upper.length()) {
            char c = upper.charAt(i);
            // Spaces and ';' between commands are skipped.
            if (c == ' ' || c == ';') {
                i++;
                continue;
            }
            AtCommandResult one;
            int end;
            // Extended commands run to the next ';' outside quotes or to the end of the line, so
            // "+CMEE=2;E0" gives "+CMEE=2" and then E0.
            if (c == '+' || c == '*' || c == '$' || c == '%' || c == '^') {
                end = commandEnd(upper, i);
                one = runExtended(upper.substring(i, end));
            } else if (c == 'D') {
                // the dial string takes the rest of the line, ';' included
                end = upper.length();
                // Everything after D, trimmed, becomes the argument, so "DT123;" passes "T123;"
                // and nothing after a dial string runs as a command.
                one = runBasic(find(Character.valueOf('D')), upper.substring(i + 1).trim());
            } else if (c == 'S' || c == '&') {
                // The name is S plus its digits ("S7") or & plus one character ("&D"). The
                // argument is an optional '=' or '?' followed by digits: "S7=30" gives S7 and
                // "=30", and "&D2" gives &D and "2".
                end = i + 1;
                if (c == '&') {
                    end = Math.min(i + 2, upper.length());
                } else {
                    while (end < upper.length() && Character.isDigit(upper.charAt(end))) {
                        end++;
                    }
                }
                String name = upper.substring(i, end);
                int argEnd = end;
                if (argEnd < upper.length() && (upper.charAt(argEnd) == '=' || upper.charAt(argEnd) == '?')) {
                    argEnd++;
                }
                while (argEnd < upper.length() && Character.isDigit(upper.charAt(argEnd))) {
                    argEnd++;
                }
                one = runSOrAmp(find(name), upper.substring(end, argEnd));
                end = argEnd;
            } else if (Character.isLetter(c)) {
                end = i + 1;
                while (end < upper.length() && Character.isDigit(upper.charAt(end))) {
                    end++;
                }
                // A letter without digits may take '?': "E?" passes "?", which runBasic turns into
                // a read, while "E1" passes "1".
                if (end == i + 1 && end < upper.length() && upper.charAt(end) == '?') {
                    end++;
                }
                one = runBasic(find(Character.valueOf(c)), upper.substring(i + 1, end));
            } else {
                // Any other character ends the line with ERROR.
                one = new AtCommandResult(AtCommandResult.ERROR);
                end = upper.length();
            }
            result.addResult(one);
            // Any code but OK stops the line, ASYNC included, so commands after a dial or another
            // asynchronous command are not run.
            if (one.getResultCode() != AtCommandResult.OK) {
                break;
            }
            i = end;
        }
        return result;
    }

    private static AtCommandResult runBasic(AtCommandHandler handler, String arg) {
        // A letter with no registered handler answers ERROR.
        if (handler == null) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        // "?" reads, unless the handler's own pattern takes "?" as its argument (&D?)
        if (arg.equals("?") && (handler.mArgRegularExpr == null || !handler.argMatches(arg))) {
            return handler.handleReadCommand();
        }
        // Example: with the pattern "[0-3]?", the argument "4" answers ERROR before the handler
        // runs.
        if (!handler.argMatches(arg)) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        return handler.handleBasicCommand(arg);
    }

    /** S-registers (Sn=v, Sn?) and ampersand commands (&D2, &D?). */
    private static AtCommandResult runSOrAmp(AtCommandHandler handler, String arg) {
        if (handler == null) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        // "=30" becomes "30"; "?" is left for runBasic to read.
        if (arg.startsWith("=")) {
            arg = arg.substring(1);
        }
        return runBasic(handler, arg);
    }

    private AtCommandResult runExtended(String upper) {
        // The name ends at the first '=' or '?', so "+CMEE=2" splits into "+CMEE" and "=2".
        int nameEnd = 1;
        while (nameEnd < upper.length() && "=?".indexOf(upper.charAt(nameEnd)) < 0) {
            nameEnd++;
        }
        AtCommandHandler handler = find(upper.substring(0, nameEnd));
        if (handler == null) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        String rest = upper.substring(nameEnd);
        if (rest.length() == 0) {
            return handler.handleActionCommand();
        } else if (rest.equals("?")) {
            return handler.handleReadCommand();
        } else if (rest.equals("=?")) {
            return handler.handleTestCommand();
        } else if (rest.startsWith("=")) {
            // The pattern sees the raw text after '=', before splitting. "+CMD=" passes "", which
            // splitArgs turns into no arguments.
            String args = upper.substring(nameEnd + 1);
            if (!handler.argMatches(args)) {
                return new AtCommandResult(AtCommandResult.ERROR);
            }
            return handler.handleSetCommand(splitArgs(args));
        }
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /** Splits on commas outside quotes: digits become Integer, other text stays as typed. */
    static Object[] splitArgs(String args) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (args.length() == 0) {
            return list.toArray();
        }
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Running one step past the end with a ',' flushes the last field. Quotes toggle the
        // quoted state, so commas inside them stay in the field.
        for (int i = 0; i <= args.length(); i++) {
            char c = i < args.length() ? args.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                String f = field.toString().trim();
                // Only 0, or up to nine digits without a leading zero, become an Integer, so the
                // value always fits an int; "007" and "1234567890" stay strings. Example: 1,,"ab"
                // gives 1, "" and "ab" with its quotes.
                list.add(f.matches("0|[1-9]\\d{0,8}") ? (Object) Integer.valueOf(f) : f);
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        return list.toArray();
    }

    /** The end of an extended command: the next ';' outside quotes, or the end of the line. */
    private static int commandEnd(String s, int from) {
        boolean quoted = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            // A ';' inside quotes does not end the command.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                return i;
            }
        }
        return s.length();
    }

    private static String upperOutsideQuotes(String s) {
        StringBuilder b = new StringBuilder(s.length());
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quote characters toggle the state and are copied unchanged.
            if (c == '"') {
                quoted = !quoted;
            }
            b.append(quoted ? c : Character.toUpperCase(c));
        }
        return b.toString();
    }
}
