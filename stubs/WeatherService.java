/*
 * Stand-in for OpenWeatherMap's current-weather service, which these machines cannot reach.
 * It answers GET /data/2.5/weather?lat=..&lon=..&units=metric|imperial&appid=.. with the weather of
 * the place in stubs/weather.csv nearest to the asked point, in the asked units, and listens on
 * 127.0.0.1 only. Start it from the project's root: java stubs/WeatherService.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherService {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Weather stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather");
    }

    /** Starts the service on the given port of 127.0.0.1, or on a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        // Columns: name, country, latitude, longitude, condition id, description, temperature in °C,
        // humidity, pressure, wind in m/s.
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "weather.csv"))) {
            places.add(line.split(","));
        }
        places.remove(0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"lat and lon must be numbers\"}");
            return;
        }

        String[] place = null;
        double nearest = Double.MAX_VALUE;
        for (String[] columns : places) {
            double distance = angle(lat, lon, Double.parseDouble(columns[2]), Double.parseDouble(columns[3]));
            if (distance < nearest) {
                nearest = distance;
                place = columns;
            }
        }

        double temp = Double.parseDouble(place[6]);
        double wind = Double.parseDouble(place[9]);
        String units = query.getOrDefault("units", "standard");
        if (units.equals("imperial")) {
            temp = temp * 9 / 5 + 32;
            wind = wind / 0.44704;
        } else if (!units.equals("metric")) {
            temp = temp + 273.15;
        }

        // Day from 06:00 to before 18:00 local solar time at the asked longitude.
        long now = System.currentTimeMillis() / 1000;
        double solarHour = ((now % 86400 / 3600.0 + lon / 15) % 24 + 24) % 24;
        int id = Integer.parseInt(place[4]);
        String icon = icon(id) + (solarHour >= 6 && solarHour < 18 ? "d" : "n");

        send(exchange, 200, String.format(Locale.ROOT,
                "{\"weather\":[{\"id\":%d,\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"humidity\":%s,\"pressure\":%s},\"wind\":{\"speed\":%.2f},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\"},\"name\":\"%s\",\"cod\":200}",
                id, place[5], icon, temp, place[7], place[8], wind, now, place[1], place[0]));
    }

    /** The icon's number for a condition id: clear, few, scattered or broken clouds, else its group's. */
    private static String icon(int id) {
        if (id >= 800) {
            return "0" + Math.min(id - 799, 4);
        }
        switch (id / 100) {
            case 2:
                return "11";
            case 3:
                return "09";
            case 5:
                return "10";
            case 6:
                return "13";
            default:
                return "50";
        }
    }

    /** The angle between two points on the globe, which orders them by distance. */
    private static double angle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
