/*
 * Subclasses take the modem in their constructor, register themselves with its parser and override
 * the forms they support. AtParser picks the form and checks argMatches before calling the
 * handler.
 */
package com.motorola.atcmd.base;

/**
 * Base of every AT command handler. A form that a handler does not override answers ERROR.
 * mArgRegularExpr, when set, must match the whole argument text or the command answers ERROR.
 */
public abstract class AtCommandHandler {
    protected ModemBase modembase;
    /**
     * Null accepts any argument. String.matches needs the whole text to match, so "[01]?" takes
     * only "", "0" or "1".
     */
    protected String mArgRegularExpr = null;

    public AtCommandHandler(ModemBase mb) {
        modembase = mb;
    }

    /** Basic command with its argument text, e.g. "0" for E0, "" for E. */
    public AtCommandResult handleBasicCommand(String arg) {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /** AT+CMD */
    public AtCommandResult handleActionCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /** AT+CMD? or ATX? */
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /** AT+CMD=a,b: numbers as Integer, quoted strings with their quotes, empty fields "". */
    public AtCommandResult handleSetCommand(Object[] args) {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /** AT+CMD=? */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /**
     * cleanUp and reset do nothing unless a subclass overrides them, as AtE does with reset to
     * restore its default.
     */
    public void cleanUp() {
    }

    public void reset(boolean nvm_too) {
    }

    /**
     * Package-private so that AtParser can check the argument before dispatch.
     */
    boolean argMatches(String arg) {
        return mArgRegularExpr == null || arg.matches(mArgRegularExpr);
    }
}
