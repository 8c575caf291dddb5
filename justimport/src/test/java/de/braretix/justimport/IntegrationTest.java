/*
 * Gives subclasses helpers for the running application: SCIM requests signed with a tenant's token
 * through MockMvc, user creation, access to the ToroPeopleStandIn server, and raw produce and read
 * on the embedded Kafka broker. A static RSA key pair made at class load is handed to the
 * application as its JWT key properties, and the injected JwtGenerator makes the tenant tokens.
 * The ToroPeopleStandIn server starts lazily, the first time the dynamic properties are read or a
 * helper needs it. It keeps its port across restarts, so the URLs given to the application still
 * point at it.
 */
package de.braretix.justimport;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.stubs.ToroPeopleStandIn;
import de.braretix.jwtfilter.generator.JwtGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The whole application against PostgreSQL (database justimport_test), spring-kafka-test's embedded broker, the
 * embedded UnboundID LDAP server with stubs/ldap/justimport.ldif and the Toro/People stand-in. One context serves
 * all test classes; each test works in tenants of its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrapServers")
public abstract class IntegrationTest {

    /**
     * One key pair per JVM, so every token in every test class is signed with the same key.
     */
    protected static final KeyPair KEYS = rsaKeyPair();
    /**
     * Used both as an entry of schemas and as the key of the extension object in user().
     */
    protected static final String EXTENSION = "urn:ietf:params:scim:schemas:extension:acme:2.0:User";

    private static @Nullable ToroPeopleStandIn standIn;
    /**
     * 0 until the first start, then the port that start reported; a restart passes that port back
     * to the constructor.
     */
    private static int standInPort;

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private JwtGenerator _jwtGenerator;

    /**
     * The suppliers run when Spring reads the properties, which starts the ToroPeopleStandIn
     * server before its URL is resolved. The Toro and People settings both point at that one
     * server.
     */
    @DynamicPropertySource
    static void properties(final DynamicPropertyRegistry registry) {
        registry.add("just.common.jwt.publicKey", () -> base64(KEYS.getPublic().getEncoded()));
        registry.add("just.common.jwt.privateKey", () -> base64(KEYS.getPrivate().getEncoded()));
        registry.add("just.toro.internal.baseurl", () -> "http://localhost:" + standIn().port());
        registry.add("just.people.internal.apiurl", () -> "http://localhost:" + standIn().port());
    }

    /** The Toro/People stand-in; started on first use, on the same port after {@link #stopStandIn()}. */
    protected static synchronized ToroPeopleStandIn standIn() {
        // synchronized, so concurrent callers cannot start two servers. The broker list comes from
        // the system property that the embedded Kafka broker sets.
        if (standIn == null) {
            try {
                standIn = new ToroPeopleStandIn(standInPort, System.getProperty("spring.embedded.kafka.brokers"));
            } catch (final IOException e) {
                // The constructor's IOException is rethrown unchecked so that the property
                // suppliers can call this method.
                throw new UncheckedIOException(e);
            }
            standInPort = standIn.port();
        }
        return standIn;
    }

    protected static synchronized void stopStandIn() {
        // Clearing the field makes the next standIn() call start a new server on the remembered
        // port; calling this while stopped does nothing.
        if (standIn != null) {
            standIn.close();
            standIn = null;
        }
    }

    /** The body of a GET on the Toro/People stand-in, to see what it stored. */
    protected static String standInGet(final String pathAndQuery) throws IOException, InterruptedException {
        // Blocking GET with a new client. The status code is not checked; only the body is
        // returned.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + standIn().port() + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    protected String token(final TenantId tenantId) {
        // The token carries the tenant's id as its tenantId claim and is valid for one hour.
        return _jwtGenerator.generate(Map.of("tenantId", tenantId.getId().toString()), Duration.ofHours(1));
    }

    /** A SCIM request of the tenant. */
    protected MockHttpServletRequestBuilder scim(final MockHttpServletRequestBuilder request, final TenantId tenantId) {
        return request.header("Authorization", "Bearer " + token(tenantId))
                .contentType(MediaType.parseMediaType("application/scim+json"));
    }

    /** Creates a user of the tenant with the extension attribute costCenter and answers its id. */
    protected String createUser(final TenantId tenantId, final String name, final String costCenter) throws Exception {
        // Fails the test unless the POST answers 201, then reads id from the response body.
        final String body = mvc.perform(scim(post("/api/scim/v2/Users"), tenantId).content(user(name, costCenter)))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    protected static String user(final String name, final String costCenter) {
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\",\"" + EXTENSION + "\"],"
                + "\"userName\":\"" + name + "@example.com\",\"externalId\":\"ext-" + name + "\","
                + "\"name\":{\"givenName\":\"" + name + "\",\"familyName\":\"Doe\"},\"active\":true,"
                + "\"password\":\"secret-password\",\"" + EXTENSION + "\":{\"costCenter\":\"" + costCenter + "\"}}";
    }

    /**
     * Opens a producer per call. Closing it at the end of the try waits for the send to complete,
     * so the record is on the topic when this returns. A null value produces a record with no
     * value.
     */
    protected static void send(final String topic, final String key, final @Nullable String value) {
        final Properties props = new Properties();
        props.put("bootstrap.servers", System.getProperty("spring.embedded.kafka.brokers"));
        try (KafkaProducer<String, String> producer =
                new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, key, value));
        }
    }

    /** All records the topic holds now. */
    protected static List<ConsumerRecord<String, String>> readTopic(final String topic) {
        final Properties props = new Properties();
        props.put("bootstrap.servers", System.getProperty("spring.embedded.kafka.brokers"));
        final List<ConsumerRecord<String, String>> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer =
                new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            // No consumer group is used: all partitions are assigned directly and read from the
            // start.
            final List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(info -> new TopicPartition(topic, info.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // Reading stops once every partition reaches the end offset taken here, so records
            // written later are not waited for, and an empty topic returns at once.
            final Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(partition -> consumer.position(partition) < end.get(partition))) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
        }
        return records;
    }

    /**
     * Every Java platform must support RSA, so the exception is wrapped rather than declared.
     */
    private static KeyPair rsaKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String base64(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
