/*
 * Stand-in for the AT command framework's interface of handlers that wait for its services: the
 * framework calls handlerDepsChanged once after building the handler and whenever one of the
 * ModemBase services (networkService, telephonyAtCmdService) comes or goes.
 */
package com.motorola.atcmd.base;

public interface AtCommandHandlerExtApi {
    void handlerDepsChanged();
}
