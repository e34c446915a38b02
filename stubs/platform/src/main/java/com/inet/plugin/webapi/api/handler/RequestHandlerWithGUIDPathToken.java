/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;

/**
 * A handler whose value token is a GUID, as in "task/{guid}".
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandler.WithCurrentPathToken<I,O,GUID> {

    public RequestHandlerWithGUIDPathToken(String... pathTokens) {
        super(pathTokens);
    }

    /**
     * @return the GUID the token spells; null if it spells none
     */
    @Override
    public GUID typeFor(String pathToken) {
        try {
            return GUID.valueOf(pathToken);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
