/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * JSON with Gson: the fields of objects, GUIDs as their string form. Errors while reading are JsonExceptions.
 */
public class Json {

    public static final Map<String,Object> NULL_MAP = Collections.emptyMap();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {
        @Override
        public void write( JsonWriter out, GUID value ) throws IOException {
            if( value == null ) {
                out.nullValue();
            } else {
                out.value( value.toString() );
            }
        }

        @Override
        public GUID read( JsonReader in ) throws IOException {
            if( in.peek() == JsonToken.NULL ) {
                in.nextNull();
                return null;
            }
            try {
                return GUID.valueOf( in.nextString() );
            } catch( IllegalArgumentException e ) {
                throw new JsonParseException( e );
            }
        }
    } ).create();

    public Json() {
    }

    public String toJson(Object value) {
        return GSON.toJson( value );
    }

    public void toJson(Object value, Appendable out) throws IOException {
        GSON.toJson( value, out );
        if( out instanceof java.io.Flushable ) {
            // the callers hand the stream on without flushing: the whole value is written out here
            ((java.io.Flushable)out).flush();
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        return fromJson( json, (Type)type );
    }

    public <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson( json, type );
        } catch( RuntimeException e ) {
            throw new JsonException( e );
        }
    }

    public <T> T fromJson(String json, Type type, Map<String,Object> context) {
        return fromJson( json, type );
    }

    public <T> T fromJson(InputStream in, Class<T> type) {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), type, null, null );
    }

    public <T> T fromJson(InputStream in, Type type, Map<String,Object> context, Object extra) {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), type, context, extra );
    }

    public <T> T fromJson(Reader reader, Type type, Map<String,Object> context, Object extra) {
        try {
            return GSON.fromJson( reader, type );
        } catch( RuntimeException e ) {
            throw new JsonException( e );
        }
    }
}
