/*
 * Stand-in for the OpenWeatherMap current weather service (https://api.openweathermap.org/data/2.5/weather), which
 * cannot be reached from here. It answers GET /data/2.5/weather?q=<city[,country]>&appid=<key>&units=<units> in the
 * service's JSON format, on 127.0.0.1 only.
 * - The weather is computed from the request: every value is derived from the city name (the same name always gives
 *   the same coordinates and weather), converted to the requested units (standard = Kelvin and m/s, metric = degrees
 *   Celsius and m/s, imperial = degrees Fahrenheit and miles per hour; any other value counts as standard).
 * - A key other than the accepted one is refused with 401 and the service's error body.
 * - Unknown location: coordinates are derived only for a city name of letters, blanks, dots, apostrophes and hyphens
 *   that begins and ends with a letter; any other name (e.g. with a digit, or empty) answers 404 "city not found".
 * Settings (system properties): openweathermap.port (default 9090), openweathermap.appid (the accepted key, default
 * "stand-in-key").
 */
package standin.openweathermap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in service; {@link #start(int, String)} for tests, {@link #main(String[])} for runs by hand.
 */
public class OpenWeatherMapStandIn {

    private static final String[][] CONDITIONS = { { "800", "Clear", "clear sky", "01d" }, { "801", "Clouds", "few clouds", "02d" },
        { "803", "Clouds", "broken clouds", "04d" }, { "500", "Rain", "light rain", "10d" }, { "600", "Snow", "light snow", "13d" },
        { "701", "Mist", "mist", "50d" }, { "211", "Thunderstorm", "thunderstorm", "11d" } };

    /**
     * Starts the service on 127.0.0.1.
     * @param port the port, 0 for a free one
     * @param apiKey the only key that is accepted
     * @return the running server; its address gives the port
     * @throws IOException if the port cannot be bound
     */
    public static HttpServer start( int port, String apiKey ) throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for( String pair : rawQuery == null ? new String[0] : rawQuery.split( "&" ) ) {
                int idx = pair.indexOf( '=' );
                query.put( URLDecoder.decode( idx < 0 ? pair : pair.substring( 0, idx ), StandardCharsets.UTF_8 ),
                           idx < 0 ? "" : URLDecoder.decode( pair.substring( idx + 1 ), StandardCharsets.UTF_8 ) );
            }
            String location = query.getOrDefault( "q", "" ).trim();
            String city = ( location.contains( "," ) ? location.substring( 0, location.indexOf( ',' ) ) : location ).trim();
            if( !apiKey.equals( query.get( "appid" ) ) ) {
                send( exchange, 401, "{\"cod\":401, \"message\": \"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}" );
            } else if( !city.matches( "\\p{L}([\\p{L} .'-]*\\p{L})?" ) ) {
                send( exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}" );
            } else {
                String country = location.contains( "," ) ? location.substring( location.indexOf( ',' ) + 1 ).trim().toUpperCase( Locale.ROOT ) : "";
                send( exchange, 200, weather( city, country, query.getOrDefault( "units", "standard" ) ) );
            }
        } );
        server.start();
        return server;
    }

    /**
     * Computes the answer for a city: the city name seeds the values.
     */
    private static String weather( String city, String country, String units ) {
        CRC32 crc = new CRC32();
        crc.update( city.toLowerCase( Locale.ROOT ).getBytes( StandardCharsets.UTF_8 ) );
        Random random = new Random( crc.getValue() );
        double lat = -60 + random.nextDouble() * 130, lon = -180 + random.nextDouble() * 360;
        double kelvin = 253.15 + random.nextDouble() * 50, windMs = random.nextDouble() * 15;
        String[] condition = CONDITIONS[random.nextInt( CONDITIONS.length )];
        double temp = "metric".equals( units ) ? kelvin - 273.15 : "imperial".equals( units ) ? ( kelvin - 273.15 ) * 1.8 + 32 : kelvin;
        double speed = "imperial".equals( units ) ? windMs * 2.23694 : windMs;
        double scale = "imperial".equals( units ) ? 1.8 : 1;
        long now = System.currentTimeMillis() / 1000;
        return String.format( Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
            + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%d,\"humidity\":%d},"
            + "\"visibility\":10000,\"wind\":{\"speed\":%.2f,\"deg\":%d},\"clouds\":{\"all\":%d},\"dt\":%d,"
            + "\"sys\":{%s\"sunrise\":%d,\"sunset\":%d},\"timezone\":%d,\"id\":%d,\"name\":\"%s\",\"cod\":200}",
            lon, lat, condition[0], condition[1], condition[2], condition[3], temp, temp - random.nextDouble() * 3 * scale,
            temp - random.nextDouble() * 2 * scale, temp + random.nextDouble() * 2 * scale, 980 + random.nextInt( 61 ), 20 + random.nextInt( 81 ),
            speed, random.nextInt( 360 ), random.nextInt( 101 ), now, country.isEmpty() ? "" : "\"country\":\"" + country.replace( "\"", "" ) + "\",",
            now - now % 86400 + 21600, now - now % 86400 + 64800, Math.round( lon / 15 ) * 3600, crc.getValue() % 10000000, city.replace( "\"", "" ) );
    }

    private static void send( HttpExchange exchange, int status, String body ) throws IOException {
        byte[] data = body.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
        exchange.sendResponseHeaders( status, data.length );
        try( OutputStream out = exchange.getResponseBody() ) {
            out.write( data );
        }
    }

    /**
     * Runs the service until the process ends.
     * @param args not used
     * @throws IOException if the port cannot be bound
     */
    public static void main( String[] args ) throws IOException {
        HttpServer server = start( Integer.getInteger( "openweathermap.port", 9090 ), System.getProperty( "openweathermap.appid", "stand-in-key" ) );
        System.out.println( "OpenWeatherMap stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather" );
    }
}
