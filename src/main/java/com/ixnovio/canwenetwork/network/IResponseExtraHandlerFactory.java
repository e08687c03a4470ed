package com.ixnovio.canwenetwork.network;

/**
 * Gives the handler for a response extra's message type.
 */
public interface IResponseExtraHandlerFactory {

    /**
     * Maps the message type of an extra to the handler that acts on it.
     */
    public IResponseExtraHandler getHandler(String messageType);
}
