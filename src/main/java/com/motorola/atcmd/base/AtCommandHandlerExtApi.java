/*
 * A callback through which a handler registers or drops its commands as the services it needs come
 * and go.
 */
package com.motorola.atcmd.base;

/**
 * Implemented by handlers that depend on the modem's service fields. ModemBase calls
 * handlerDepsChanged once the services are bound and again whenever one of them changes.
 */
public interface AtCommandHandlerExtApi {
    void handlerDepsChanged();
}
