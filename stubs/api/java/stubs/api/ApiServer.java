/*
 * Stand-in for the property API that the app calls through ConnectionsManager (an outside server
 * that cannot be had here). Own code, written from the app's callers: every endpoint is computed
 * from the small data set in stubs/api/data/data.json, and favourites, alerts, saved searches,
 * detail visits and contact requests are kept in memory for the run. It also serves the photos
 * (stubs/api/data/img). Started on its own by the README's command, and in-process by the tests.
 */
package stubs.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiServer {

    static class Data {
        List<Province> provinces;
        List<City> cities;
        List<Zone> zones;
        List<Flat> flats;
        Map<String, Map<String, String>> agencies;
        List<Map<String, String>> users;
        Map<String, String> operations, types, featureNames;
    }

    static class Province { String id, name; boolean primary; }

    static class City { String id, name, province; double lat, lng; boolean featured; }

    static class Zone { String id, name, city; }

    static class Flat {
        String id, operation, type, subtype, city, zone, lat, lng, title, address, description, owner;
        int price, m2, rooms, baths;
        List<String> features, photos;
        boolean featured;
    }

    final Data data;
    final HttpServer server;
    /** The app's own price arrays (src/main/res/values/arrays.xml): precio_ini/precio_fin are positions in them. */
    final Map<String, int[]> prices = new HashMap<>();
    final Map<String, Set<String>> favs = new HashMap<>(), alerts = new HashMap<>();
    final Map<String, Map<String, Map<String, String>>> searches = new HashMap<>();
    final Map<String, Integer> visits = new HashMap<>();
    final List<Map<String, String>> contacts = new ArrayList<>();
    int lastId = 0;

    public ApiServer(int port) throws Exception {
        try (InputStream in = ApiServer.class.getResourceAsStream("/data.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            NodeList items = ((Element) arrays.item(i)).getElementsByTagName("item");
            int[] values = new int[items.getLength()];
            for (int j = 0; j < values.length; j++) {
                try {
                    values[j] = Integer.parseInt(items.item(j).getTextContent());
                } catch (NumberFormatException e) {
                    values[j] = 0;
                }
            }
            prices.put(((Element) arrays.item(i)).getAttribute("name"), values);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in on http://localhost:" + api.port() + "/?<endpoint>");
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in == null) status = 404;
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                body = out.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            Map<String, String> q = new HashMap<>();
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String part : (query == null ? "" : query).split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0 && name.isEmpty()) name = part;
                else if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
            String imageBase = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
            Object answer;
            synchronized (this) {
                answer = answer(name, q, imageBase);
            }
            body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        // No kept-alive connections: a later stand-in may get the same port, and a client must not
        // reuse a connection to a stopped one.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> answer(String resultado) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultado", resultado);
        return answer;
    }

    /** resultado "ok" with the list in "contenido"[0]. */
    static Map<String, Object> ok(Object list) {
        Map<String, Object> answer = answer("ok");
        answer.put("contenido", Collections.singletonList(list));
        return answer;
    }

    static Map<String, Object> entry(String key, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(key, value);
        return entry;
    }

    Object answer(String name, Map<String, String> q, String imageBase) {
        String user = q.get("id_user");
        boolean userKnown = findUser("id", user) != null;
        switch (name) {
            case "getoperation":
                return ok(data.operations);
            case "gettype":
                return ok(data.types);
            case "getprovince": {
                Map<String, String> provinces = new LinkedHashMap<>();
                for (Province p : data.provinces) {
                    if (p.primary || !"1".equals(q.get("primary"))) provinces.put(p.id, p.name);
                }
                return ok(provinces);
            }
            case "getlocation": {
                List<Object> cities = new ArrayList<>();
                for (City c : data.cities) {
                    if (c.province.equals(q.get("province")) && c.featured == "1".equals(q.get("destacada"))) {
                        cities.add(entry(c.id, entry("localidad", c.name)));
                    }
                }
                return ok(cities);
            }
            case "getzones": {
                List<Object> zones = new ArrayList<>();
                for (Zone z : data.zones) {
                    if (!z.city.equals(q.get("location"))) continue;
                    q.put("zona", z.id);
                    Map<String, Object> zone = entry("zona", z.name);
                    zone.put("cantidad", search(q).size());
                    zones.add(entry(z.id, zone));
                }
                return zones.isEmpty() ? answer("ok") : ok(zones);
            }
            case "getreversegeolocation": {
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                City nearest = Collections.min(data.cities, Comparator.comparingDouble(
                        (City c) -> (c.lat - lat) * (c.lat - lat) + (c.lng - lng) * (c.lng - lng)));
                Map<String, Object> place = entry("province", entry("id", nearest.province));
                place.put("location", entry("id", nearest.id));
                Map<String, Object> answer = answer("ok");
                answer.put("contenido", Collections.singletonList(place));
                return answer;
            }
            case "search": {
                List<Flat> found = search(q);
                int from = Math.min(found.size(), Integer.parseInt(q.getOrDefault("rango_posicion", "0")));
                int to = Math.min(found.size(), from + Integer.parseInt(q.getOrDefault("rango_elementos", "20")));
                List<Object> page = new ArrayList<>();
                for (Flat f : found.subList(from, to)) {
                    Map<String, Object> row = summary(f, imageBase);
                    row.put("telefono", data.agencies.get(f.owner).get("phone"));
                    page.add(entry(f.id, row));
                }
                // No "contenido" when nothing matches; a page past the end of a search is empty.
                Map<String, Object> answer = found.isEmpty() ? answer("ok") : ok(page);
                answer.put("registros", String.valueOf(found.size()));
                return answer;
            }
            case "getdetail": {
                Flat f = flat(q.get("id"));
                if (f == null) return answer("ko");
                visits.merge(f.id, 1, Integer::sum);
                Map<String, Object> detail = summary(f, imageBase);
                Map<String, String> agency = data.agencies.get(f.owner);
                detail.put("telefono_contacto", agency.get("phone"));
                detail.put("direccion", f.address);
                detail.put("descripcion", f.description);
                detail.put("promotor", agency.get("name"));
                detail.put("referencia", "REF-" + f.id);
                detail.put("logo_api", imageBase + "logo.png");
                detail.put("favorito", userSet(favs, user).contains(f.id) ? "1" : "0");
                detail.put("alerta", userSet(alerts, user).contains(f.id) ? "1" : "0");
                Map<String, Object> features = new LinkedHashMap<>();
                if (f.rooms > 0) features.put("dormitorios", feature("Habitacions", String.valueOf(f.rooms)));
                features.put("banyos", feature("Banys", String.valueOf(f.baths)));
                for (String k : f.features) features.put(k, feature(data.featureNames.get(k), "true"));
                detail.put("caracteristicas", features);
                Map<String, Object> answer = answer("ok");
                answer.put("contenido", Collections.singletonList(detail));
                return answer;
            }
            case "addfavs":
            case "deletefavs":
            case "addalerts":
            case "deletealerts": {
                if (!userKnown || flat(q.get("id")) == null) return answer("ko");
                Set<String> set = userSet(name.endsWith("favs") ? favs : alerts, user);
                if (name.startsWith("add")) set.add(q.get("id"));
                else set.remove(q.get("id"));
                return answer("ok");
            }
            case "addsearch": {
                if (!userKnown) return answer("ko");
                Map<String, String> search = new LinkedHashMap<>();
                City city = city(q.get("location"));
                search.put("titulo", data.operations.get(q.get("operation")) + " de " + data.types.get(q.get("type")) + " a "
                        + (city == null ? q.get("location") : city.name));
                search.put("alerta", "0");
                searches.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(String.valueOf(++lastId), search);
                return answer("ok");
            }
            case "getsearch": {
                if (!userKnown) return answer("ko");
                Map<String, Map<String, String>> saved = searches.getOrDefault(user, Collections.emptyMap());
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Map<String, String>> e : saved.entrySet()) list.add(entry(e.getKey(), e.getValue()));
                Map<String, Object> answer = ok(list);
                answer.put("registros", String.valueOf(list.size()));
                return answer;
            }
            case "deletesearch":
            case "activatesearchalerts": {
                Map<String, String> search = searches.getOrDefault(user, Collections.emptyMap()).get(q.get("id_search"));
                if (search == null) return answer("ko");
                if (name.equals("deletesearch")) searches.get(user).remove(q.get("id_search"));
                else search.put("alerta", "1".equals(q.get("status")) ? "1" : "0");
                return answer("ok");
            }
            case "getinfoprofessional": {
                Map<String, String> pro = findUser("id", user);
                if (pro == null || !"1".equals(pro.get("professional"))) return answer("ko");
                int published = 0, visited = 0, featured = 0;
                for (Flat f : data.flats) {
                    if (!f.owner.equals(user)) continue;
                    published++;
                    visited += visits.getOrDefault(f.id, 0);
                    if (f.featured) featured += visits.getOrDefault(f.id, 0);
                }
                List<Object> list = new ArrayList<>();
                for (Map<String, String> c : contacts) {
                    Flat f = flat(c.get("flat"));
                    if (!f.owner.equals(user)) continue;
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("referencia", "REF-" + f.id + " " + f.title);
                    row.put("usuario", c.get("name"));
                    row.put("email", c.get("email"));
                    row.put("telefono", c.get("phone"));
                    row.put("fecha", c.get("fecha"));
                    row.put("hora", c.get("hora"));
                    list.add(0, entry(c.get("id"), row));
                }
                Map<String, Object> answer = ok(list);
                answer.put("publicados", published);
                answer.put("contactados", list.size());
                answer.put("visitados", visited);
                answer.put("clicksdestacados", featured);
                return answer;
            }
            case "login": {
                Map<String, String> found = findUser("email", q.get("email"));
                if (found == null || !found.get("password").equals(q.get("password"))) return answer("ko");
                Map<String, String> signedIn = new LinkedHashMap<>(found);
                signedIn.remove("password");
                Map<String, Object> answer = answer("ok");
                answer.put("contenido", Collections.singletonList(signedIn));
                return answer;
            }
            case "contact": {
                if (flat(q.get("id")) == null || q.getOrDefault("email", "").trim().isEmpty()) return answer("ko");
                Map<String, String> contact = new HashMap<>();
                contact.put("id", String.valueOf(++lastId));
                contact.put("flat", q.get("id"));
                for (String k : Arrays.asList("name", "email", "phone", "message")) contact.put(k, q.getOrDefault(k, ""));
                Date now = new Date();
                contact.put("fecha", new SimpleDateFormat("dd/MM/yyyy").format(now));
                contact.put("hora", new SimpleDateFormat("HH:mm").format(now));
                contacts.add(contact);
                return answer("ok");
            }
            default:
                return answer("ko");
        }
    }

    /** The flats that a search's filters match, sorted by its "ordenacion" ("" keeps the data's order). */
    List<Flat> search(Map<String, String> q) {
        boolean sale = "2".equals(q.get("operation")) || "3".equals(q.get("operation"));
        int[] minPrices = prices.get(sale ? "minPriceSpinner2" : "minPriceSpinner");
        int[] maxPrices = prices.get(sale ? "maxPriceSpinner2" : "maxPriceSpinner");
        List<String> subtypes = q.containsKey("subtype") ? Arrays.asList(q.get("subtype").split(",")) : null;
        String zone = q.getOrDefault("zona", "0");
        List<Flat> found = new ArrayList<>();
        flats:
        for (Flat f : data.flats) {
            if (!f.operation.equals(q.get("operation")) || !f.type.equals(q.get("type"))) continue;
            if (q.containsKey("location") && !f.city.equals(q.get("location"))) continue;
            if (q.containsKey("province") && !province(f).equals(q.get("province"))) continue;
            if (!zone.equals("0") && !zone.equals(f.zone)) continue;
            if (f.price < bound(minPrices, q.get("precio_ini"), Integer.MIN_VALUE)) continue;
            if (f.price > bound(maxPrices, q.get("precio_fin"), Integer.MAX_VALUE)) continue;
            if (f.m2 < Integer.parseInt(q.getOrDefault("superficie_ini", "0"))) continue;
            if (f.m2 > Integer.parseInt(q.getOrDefault("superficie_fin", String.valueOf(Integer.MAX_VALUE)))) continue;
            if (subtypes != null && !subtypes.contains(f.subtype)) continue;
            if (f.rooms < Integer.parseInt(q.getOrDefault("dormitorios", "0"))) continue;
            if (f.baths < Integer.parseInt(q.getOrDefault("banyos", "0"))) continue;
            for (String feature : data.featureNames.keySet()) {
                if ("true".equals(q.get(feature)) && !f.features.contains(feature)) continue flats;
            }
            found.add(f);
        }
        String order = q.getOrDefault("ordenacion", "");
        Comparator<Flat> comparator = null;
        if (order.startsWith("m2")) comparator = Comparator.comparingInt(f -> f.m2);
        else if (order.startsWith("preum2")) comparator = Comparator.comparingDouble(f -> (double) f.price / f.m2);
        else if (order.startsWith("dorm")) comparator = Comparator.comparingInt(f -> f.rooms);
        else if (order.startsWith("preu")) comparator = Comparator.comparingInt(f -> f.price);
        if (comparator != null) found.sort(order.endsWith("gran") ? comparator.reversed() : comparator);
        return found;
    }

    /** The amount at a position of one of the app's price arrays; no position, or one past the end, is no bound. */
    static int bound(int[] array, String position, int none) {
        if (position == null || Integer.parseInt(position) >= array.length) return none;
        return array[Integer.parseInt(position)];
    }

    Map<String, Object> summary(Flat f, String imageBase) {
        City city = city(f.city);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("titulo", f.title);
        row.put("precio", String.valueOf(f.price));
        row.put("metros", String.valueOf(f.m2));
        row.put("localidad", city.name);
        row.put("provincia", provinceName(city.province));
        row.put("latitud", f.lat);
        row.put("longitud", f.lng);
        List<String> photos = new ArrayList<>();
        for (String photo : f.photos) photos.add(imageBase + photo);
        row.put("fotos", photos);
        return row;
    }

    static Map<String, String> feature(String nombre, String valor) {
        Map<String, String> feature = new LinkedHashMap<>();
        feature.put("nombre", nombre);
        feature.put("valor", valor);
        return feature;
    }

    static Set<String> userSet(Map<String, Set<String>> sets, String user) {
        return sets.computeIfAbsent(String.valueOf(user), k -> new HashSet<>());
    }

    Map<String, String> findUser(String key, String value) {
        for (Map<String, String> u : data.users) {
            if (u.get(key).equals(value)) return u;
        }
        return null;
    }

    Flat flat(String id) {
        for (Flat f : data.flats) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    City city(String id) {
        for (City c : data.cities) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    String province(Flat f) {
        return city(f.city).province;
    }

    String provinceName(String id) {
        for (Province p : data.provinces) {
            if (p.id.equals(id)) return p.name;
        }
        return "";
    }
}
