// Stand-in for the maker's Toro (profiles) and People (user groups) services, which cannot be had:
// a small HTTP server that stores per tenant what it is sent and answers the calls of ToroApiService and
// PeopleApiService from that store. A deleted group is announced with a tombstone on just.people.userGroup,
// as People does. Port: first argument or STUB_PORT (8091); broker: KAFKA_BOOTSTRAP_SERVERS (localhost:9092).
package de.braretix.justimport.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class ToroPeopleStandIn implements AutoCloseable {

    static final String USERS_PATH = "/internal/profile/scim/users";
    static final String EXTENSION_ATTRIBUTES_PATH = "/internal/profile/scim/fieldmapping/extension-attributes";
    static final String GROUPS_PATH = "/scim/groups";
    static final String GROUP_TOPIC = "just.people.userGroup";

    private static final JsonMapper JSON = new JsonMapper();

    private final HttpServer _server;
    private final String _bootstrapServers;
    // numeric profile ids as Toro assigns them, unique across restarts of the stand-in
    private final AtomicLong _nextProfileId = new AtomicLong(System.currentTimeMillis());
    private final Map<String, Map<String, ObjectNode>> _profiles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, ObjectNode>> _groups = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> _extensionAttributes = new ConcurrentHashMap<>();
    private Producer<String, String> _producer;

    public ToroPeopleStandIn(final int port, final String bootstrapServers) throws IOException {
        _bootstrapServers = bootstrapServers;
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static void main(final String[] args) throws IOException {
        final String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("STUB_PORT", "8091");
        final ToroPeopleStandIn standIn = new ToroPeopleStandIn(Integer.parseInt(port),
                System.getenv().getOrDefault("KAFKA_BOOTSTRAP_SERVERS", "localhost:9092"));
        System.out.println("Toro and People stand-in listening on http://localhost:" + standIn.port());
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        _server.stop(0);
        if (_producer != null) {
            _producer.close();
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            final String tenantId = query(exchange, "tenantId");
            final String method = exchange.getRequestMethod();
            if (tenantId == null) {
                reply(exchange, 400, null);
            } else if (path.equals(EXTENSION_ATTRIBUTES_PATH)) {
                extensionAttributes(exchange, method, tenantId);
            } else if (path.startsWith(USERS_PATH)) {
                store(exchange, method, _profiles.computeIfAbsent(tenantId, t -> new ConcurrentHashMap<>()),
                        path.substring(USERS_PATH.length()), body -> newProfile(body, tenantId), this::updateProfile,
                        removed -> { });
            } else if (path.startsWith(GROUPS_PATH)) {
                store(exchange, method, _groups.computeIfAbsent(tenantId, t -> new ConcurrentHashMap<>()),
                        path.substring(GROUPS_PATH.length()), body -> newGroup(body, tenantId), ToroPeopleStandIn::updateGroup,
                        removed -> announceDeletedGroup(removed.get("id").asString()));
            } else {
                reply(exchange, 404, null);
            }
        } catch (final RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        }
    }

    private void extensionAttributes(final HttpExchange exchange, final String method, final String tenantId)
            throws IOException {
        if (method.equals("PUT")) {
            _extensionAttributes.put(tenantId, read(exchange));
        }
        final ObjectNode empty = JSON.createObjectNode();
        empty.putArray("availableScimFields");
        empty.putArray("extensionScimFields");
        reply(exchange, 200, _extensionAttributes.getOrDefault(tenantId, empty));
    }

    /** GET lists the tenant's entries, POST creates one, PUT replaces and DELETE removes one by id (404 if unknown). */
    private void store(final HttpExchange exchange, final String method, final Map<String, ObjectNode> entries,
            final String idPath, final Function<JsonNode, ObjectNode> create, final BiConsumer<ObjectNode, JsonNode> update,
            final Consumer<ObjectNode> onDelete) throws IOException {
        final String id = idPath.isEmpty() ? null : shortId(URLDecoder.decode(idPath.substring(1), StandardCharsets.UTF_8));
        if (id == null && method.equals("GET")) {
            final ArrayNode list = JSON.createArrayNode();
            entries.values().forEach(list::add);
            reply(exchange, 200, list);
        } else if (id == null && method.equals("POST")) {
            final ObjectNode entry = create.apply(read(exchange));
            entries.put(shortId(entry.get("id").asString()), entry);
            reply(exchange, 200, entry);
        } else if (id == null || !entries.containsKey(id)) {
            reply(exchange, 404, null);
        } else if (method.equals("PUT")) {
            update.accept(entries.get(id), read(exchange));
            reply(exchange, 200, entries.get(id));
        } else if (method.equals("DELETE")) {
            onDelete.accept(entries.remove(id));
            reply(exchange, 204, null);
        } else {
            reply(exchange, 405, null);
        }
    }

    private ObjectNode newProfile(final JsonNode params, final String tenantId) {
        final ObjectNode profile = JSON.createObjectNode();
        profile.put("id", String.valueOf(_nextProfileId.incrementAndGet()));
        profile.put("uid", UUID.randomUUID().toString());
        profile.put("tenantId", tenantId);
        profile.put("blocked", false);
        profile.put("deleted", false);
        updateProfile(profile, params);
        return profile;
    }

    private void updateProfile(final ObjectNode profile, final JsonNode params) {
        profile.set("externalId", params.get("externalId"));
        profile.set("email", params.get("email"));
        profile.set("firstName", params.get("firstName"));
        profile.set("lastName", params.get("lastName"));
        profile.put("fullName", params.path("firstName").asString("") + " " + params.path("lastName").asString(""));
        profile.set("honorificPrefix", params.get("honorificPrefix"));
        profile.set("honorificSuffix", params.get("honorificSuffix"));
        profile.set("active", params.get("active"));
        profile.set("password", params.get("password"));
        final JsonNode picture = params.path("profilePicture");
        if (picture.path("delete").asBoolean(false)) {
            profile.putNull("imageUrl");
        } else if (picture.has("picture")) {
            profile.put("imageUrl", "/images/" + profile.get("uid").asString() + "."
                    + picture.path("picture").path("mimeType").asString("").replace("image/", ""));
        }
    }

    private static ObjectNode newGroup(final JsonNode params, final String tenantId) {
        final ObjectNode group = JSON.createObjectNode();
        group.set("id", params.get("id"));
        group.put("tenantId", tenantId);
        updateGroup(group, params);
        return group;
    }

    private static void updateGroup(final ObjectNode group, final JsonNode params) {
        group.set("name", params.get("name"));
        group.set("members", params.get("members"));
    }

    private void announceDeletedGroup(final String groupId) {
        synchronized (this) {
            if (_producer == null) {
                final Properties props = new Properties();
                props.put("bootstrap.servers", _bootstrapServers);
                _producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
            }
        }
        _producer.send(new ProducerRecord<>(GROUP_TOPIC, groupId, null));
        _producer.flush();
    }

    /** Ids arrive in the services' typed form ("PROFILE,1001", "USER_GROUP,&lt;uuid&gt;") or plain. */
    private static String shortId(final String id) {
        return id.substring(id.lastIndexOf(',') + 1);
    }

    private static String query(final HttpExchange exchange, final String name) {
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int split = pair.indexOf('=');
                if (split > 0 && pair.substring(0, split).equals(name)) {
                    return URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static JsonNode read(final HttpExchange exchange) throws IOException {
        return JSON.readTree(exchange.getRequestBody().readAllBytes());
    }

    private static void reply(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        final byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
