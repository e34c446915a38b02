/*
 * Tests of the platform stand-in's web API dispatch, through the host's HTTP.
 */
package com.inet.plugin.webapi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.FileUserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

class WebAPIDispatchTest {

    @TempDir
    static Path data;

    private static PluginHost host;

    @BeforeAll
    static void start() throws Exception {
        host = PluginHost.start(data, 0, new Properties());
        ConfigurationManager.getInstance().getCurrent().put(new ConfigKey("admin.password", null, String.class), "secret");
        FileUserManager.get().createUserAccount("guest", "guest");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pathFindsLongestHandlerAndGenericWithOrWithoutItsToken() throws Exception {
        GUID id = GUID.generateNew();
        assertEquals("200 \"list/all\"", call("GET", "probe/list/all", "admin:secret", null));
        assertEquals("200 \"item " + id + "\"", call("GET", "probe/item/" + id, "admin:secret", null));
        assertEquals("200 \"" + id + " edit [x] by Ann\"", call("POST", "probe/" + id + "/edit/x", "admin:secret", "{\"name\":\"Ann\"}"));
        assertEquals(404, status(call("GET", "probe/list/none", "admin:secret", null)));
    }

    @Test
    void loginPermissionAndBodyErrors() throws Exception {
        assertEquals(401, status(call("GET", "probe/list", null, null)));
        assertEquals(401, status(call("GET", "probe/list", "admin:wrong", null)));
        assertEquals(403, status(call("GET", "probe/list", "guest:guest", null)));
        assertEquals(400, status(call("POST", "probe/" + GUID.generateNew() + "/edit", "admin:secret", "{\"name\":")));
        assertEquals(405, status(call("POST", "probe/list", "admin:secret", "{}")));
    }

    private static int status(String answer) {
        return Integer.parseInt(answer.substring(0, 3));
    }

    private static String call(String method, String path, String login, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + "/api/" + path))
                        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (login != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    /**
     * Registers the web API "probe".
     */
    @PluginInfo(id = "probe", version = "1")
    public static class ProbePlugin implements ServerPlugin {

        @Override
        public void registerExtension(ServerPluginManager spm) {
            spm.register(WebAPIExtension.class, new ProbeApi());
        }

        @Override
        public void init(ServerPluginManager spm) {
        }

        @Override
        public void reset() {
        }

        @Override
        public void restart() {
        }
    }

    static class ProbeApi extends WebAPIExtension {

        ProbeApi() {
            registerRequestHandler(new Echo("list"));
            registerRequestHandler(new Echo("list", "all"));
            Item item = new Item();
            item.registerRequestHandler(new Edit());
            setGenericRequestHandler(item);
        }

        @Override
        public String getExtensionName() {
            return "probe";
        }

        @Override
        public Permission getRequiredPermission(HttpServletRequest request, List<String> subPath) {
            return Permission.valueOfExistingOrCreate("probe");
        }

        @Override
        public String getHelpPageKey() {
            return null;
        }

        @Override
        public URL getIconURL() {
            return null;
        }

        @Override
        public String extensionDisplayName() {
            return null;
        }

        @Override
        public String extensionDescription() {
            return null;
        }
    }

    static class Echo extends RequestHandler<Void, String> {

        private final String path;

        Echo(String... tokens) {
            super(tokens);
            path = String.join("/", tokens);
        }

        @Override
        public String handle(HttpServletRequest request, HttpServletResponse response, Void requestBody, boolean flag) {
            return path;
        }

        @Override
        public boolean isMethodAllowedForData(HttpServletRequest request) {
            return false;
        }

        @Override
        public String getHelpPageKey() {
            return null;
        }
    }

    static class Item extends RequestHandlerWithGUIDPathToken<Void, String> {

        Item() {
            super("item");
        }

        @Override
        public String handle(HttpServletRequest request, HttpServletResponse response, Void requestBody, GUID id, boolean flag) {
            return "item " + id;
        }

        @Override
        public String getHelpPageKey() {
            return null;
        }
    }

    static class Body {
        String name;
    }

    static class Edit extends RequestHandler.WithParentPathToken<Body, String, GUID> {

        Edit() {
            super("edit");
        }

        @Override
        public String handle(HttpServletRequest request, HttpServletResponse response, Body body, GUID id, List<String> path, boolean flag) {
            return id + " edit " + path + " by " + body.name;
        }

        @Override
        public String getHelpPageKey() {
            return null;
        }
    }
}
