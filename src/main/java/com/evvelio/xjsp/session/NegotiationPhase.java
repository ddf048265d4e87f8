package com.evvelio.xjsp.session;

/**
 * Phases advance in declaration order and never go back.
 */
enum NegotiationPhase {
    /**
     * The initial state, waiting for the opening of the handshake and its header key.
     */
    start,
    /**
     * The header key has been consumed, now the header object has to be read.
     */
    header,
    /**
     * The header has been read, now the messages key has to be consumed.
     */
    messages,
    /**
     * The negotiation phase has finished; the next message to arrive will be received by the SessionState.
     */
    finished
}
