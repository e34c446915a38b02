/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.inet.http.ClientMessageException;
import com.inet.http.internal.TypeArguments;
import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A node of a web API extension: it takes the requests whose path starts with its path tokens, below the node that
 * registered it. The tokens that follow go to the sub handler whose path tokens they start with (the longest such),
 * else to the generic handler, which also takes them when they do not start with its own path tokens. The request
 * body, when the HTTP method carries one, is read as JSON of the type I; what handle returns is written as JSON.
 */
public abstract class RequestHandler<I, O> {

    private static final String BODY = RequestHandler.class.getName() + ".body";

    private final List<String> pathTokens;

    private final List<RequestHandler<?, ?>> handlers = new ArrayList<>();

    private RequestHandler<?, ?> genericHandler;

    public RequestHandler(String... pathTokens) {
        this.pathTokens = Arrays.asList(pathTokens);
    }

    /**
     * @return the first path token
     */
    public String getName() {
        return pathTokens.isEmpty() ? null : pathTokens.get(0);
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        handlers.add(handler);
    }

    public void setGenericRequestHandler(RequestHandler<?,?> handler) {
        genericHandler = handler;
    }

    /**
     * @param flag true if the request must change nothing but only be answered; the web API passes false
     */
    public abstract O handle(HttpServletRequest request, HttpServletResponse response, I requestBody, boolean flag) throws IOException;

    /**
     * @return the request body read as JSON of the type; null for an empty body. The body can be read this way more
     *         than once.
     * @throws com.inet.lib.json.JsonException if the body is no JSON of the type
     */
    protected <T> T jsonFromRequestWithType(HttpServletRequest request, Class<T> type) throws IOException {
        return fromJson(request, type);
    }

    public abstract String getHelpPageKey();

    /**
     * @return true if the request's HTTP method may carry data to this handler: POST and PUT
     */
    public boolean isMethodAllowedForData(HttpServletRequest request) {
        return "POST".equals(request.getMethod()) || "PUT".equals(request.getMethod());
    }

    public boolean isAllowedWithoutAuthentication() {
        return false;
    }

    /**
     * Answers a request whose path below this handler is the given one. The handler the path leads to is first given
     * to admit, which returns false when the request may not go on (and has answered it then).
     * @throws ClientMessageException with the status set if no handler takes the path or the handler takes no data
     *             by the request's method
     * @throws com.inet.lib.json.JsonException if the body is no JSON of the handler's type
     */
    public void serve(HttpServletRequest request, HttpServletResponse response, List<String> path, Predicate<RequestHandler<?, ?>> admit) throws IOException {
        serve(request, response, path, null, admit);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void serve(HttpServletRequest request, HttpServletResponse response, List<String> rest, Object value, Predicate<RequestHandler<?, ?>> admit) throws IOException {
        if (this instanceof WithCurrentPathToken && !rest.isEmpty()) {
            value = ((WithCurrentPathToken<?, ?, ?>)this).typeFor(rest.get(0));
            rest = rest.subList(1, rest.size());
        } else if (this instanceof WithCurrentPathToken) {
            value = null;
        }
        if (!rest.isEmpty() && !(this instanceof WithParentPathToken)) {
            RequestHandler<?, ?> next = genericHandler;
            int length = next != null && startsWith(rest, next.pathTokens) ? next.pathTokens.size() : 0;
            for (RequestHandler<?, ?> handler : handlers) {
                if (startsWith(rest, handler.pathTokens) && (next == genericHandler || handler.pathTokens.size() > length)) {
                    next = handler;
                    length = handler.pathTokens.size();
                }
            }
            if (next == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                throw new ClientMessageException("No web API handler for " + String.join("/", rest));
            }
            next.serve(request, response, rest.subList(length, rest.size()), value, admit);
            return;
        }
        if (!admit.test(this)) {
            return;
        }
        Object body = null;
        if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            if (!isMethodAllowedForData(request)) {
                response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                throw new ClientMessageException("The method " + request.getMethod() + " is not allowed here");
            }
            Type type = TypeArguments.resolve(getClass(), RequestHandler.class, 0);
            body = type == Void.class ? null : fromJson(request, type);
        }
        Object result;
        if (this instanceof WithCurrentPathToken) {
            result = ((WithCurrentPathToken)this).handle(request, response, body, value, false);
        } else if (this instanceof WithParentPathToken) {
            result = ((WithParentPathToken)this).handle(request, response, body, value, rest, false);
        } else {
            result = ((RequestHandler)this).handle(request, response, body, false);
        }
        if (result != null) {
            ResponseWriter.json(response, result);
        }
    }

    private static boolean startsWith(List<String> path, List<String> tokens) {
        return path.size() >= tokens.size() && path.subList(0, tokens.size()).equals(tokens);
    }

    private static <T> T fromJson(HttpServletRequest request, Type type) throws IOException {
        String body = (String)request.getAttribute(BODY);
        if (body == null) {
            Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
            body = new String(request.getInputStream().readAllBytes(), charset);
            request.setAttribute(BODY, body);
        }
        return body.isBlank() ? null : new Json().fromJson(body, type);
    }

    /**
     * A handler whose path tokens are followed by one more, its value: typeFor makes it the value of type T, null
     * where it names nothing. The tokens after it go to its sub handlers, which get the value as their parent value.
     */
    public static abstract class WithCurrentPathToken<I, O, T> extends RequestHandler<I,O> {

        public WithCurrentPathToken(String... pathTokens) {
            super(pathTokens);
        }

        public abstract T typeFor(String pathToken);

        /**
         * @param pathValue the value of the token after the path tokens; null if there is none or it names nothing
         */
        public abstract O handle(HttpServletRequest request, HttpServletResponse response, I requestBody, T pathValue, boolean flag) throws IOException;

        /**
         * Handles the request as one without a value.
         */
        @Override
        public O handle(HttpServletRequest request, HttpServletResponse response, I requestBody, boolean flag) throws IOException {
            return handle(request, response, requestBody, null, flag);
        }
    }

    /**
     * A handler below a WithCurrentPathToken that gets its value; the tokens after its own path tokens are its
     * parameters.
     */
    public static abstract class WithParentPathToken<I, O, T> extends RequestHandler<I,O> {

        public WithParentPathToken(String... pathTokens) {
            super(pathTokens);
        }

        public abstract O handle(HttpServletRequest request, HttpServletResponse response, I requestBody, T parentValue, List<String> path, boolean flag) throws IOException;

        /**
         * Handles the request as one without parent value and parameters.
         */
        @Override
        public O handle(HttpServletRequest request, HttpServletResponse response, I requestBody, boolean flag) throws IOException {
            return handle(request, response, requestBody, null, Collections.emptyList(), flag);
        }
    }
}
