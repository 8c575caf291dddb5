/*
 * Base class for consumers that poll one Kafka topic on a RepeatingThread and pass each non-empty
 * batch to the subclass's process method. start subscribes and builds the thread around
 * pollConsumer, and destroy cancels it. A synchronous commit follows only a batch that processed
 * without error, plus an idle commit after an hour without one. Poll failures and batch failures
 * each drive an unsubscribe, a growing back-off sleep and a resubscribe, and health reports DOWN
 * while batches keep failing.
 */
package de.braretix.justimport.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.kafka.client.RepeatingThread;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.InterruptException;
import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

import tools.jackson.databind.json.JsonMapper;

public abstract class AbstractKafkaConsumer<K, V> implements HealthIndicator {
    protected static final JsonMapper JSON_MAPPER = new JsonMapper();
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);
    /**
     * If an hour passes without any commit, pollConsumer commits even when no records arrive.
     */
    private static final org.joda.time.Duration IDLE_COMMIT_INTERVALL = org.joda.time.Duration.standardHours(1);
    /**
     * Back-off starts at one second and doubles per consecutive error, capped at five minutes; see
     * sleepTime.
     */
    private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

    private final Logger _logger = LoggerFactory.getLogger(getClass());

    private final @Nullable Consumer<K, V> _consumer;

    /**
     * Consecutive-failure counts, each reset by its own success; only the process counter affects
     * health.
     */
    private final AtomicInteger _pollErrorCount = new AtomicInteger(0);
    private final AtomicInteger _processErrorCount = new AtomicInteger(0);

    /**
     * Set at construction, so with no traffic the first idle commit comes an hour after the object
     * is built.
     */
    private volatile DateTime _lastCommit = DateTime.now();

    private final String _topic;
    private @Nullable RepeatingThread _thread;
    private final String _name;
    private final KafkaConfigurationProvider _configurationProvider;
    /**
     * Not cleared on success, but health shows it only while the process error count is nonzero.
     */
    private @Nullable RuntimeException _lastProcessingError;

    public AbstractKafkaConsumer(
            final @Nullable Consumer<K, V> consumer,
            final KafkaConfigurationProvider configurationProvider,
            final String topic
    ) {
        _configurationProvider = configurationProvider;
        _topic = topic;
        _consumer = consumer;
        _name = "KafkaConsumer-" + topic;
    }

    private void subscribe() {
        if (_consumer != null) {
            _consumer.subscribe(ImmutableList.of(_topic));
        }
    }

    protected void onException(final Throwable e) {
        getLog().error("error during polling:", e);
    }

    @PostConstruct
    public void start() {
        // With Kafka disabled this returns before any state check, and no thread is created.
        if (!_configurationProvider.isKafkaEnabled()) {
            return;
        }
        if (_thread != null) {
            throw new IllegalStateException("thread is already started");
        }
        if (_consumer == null) {
            getLog().warn("not starting thread {} because consumer is not configured", _name);
            return;
        }
        subscribe();
        // Subscribing first means the first pollConsumer call already has a topic; consumer wakeup
        // is the finish action.
        _thread = new RepeatingThread(_name, this::pollConsumer)
                .onException(this::onException)
                .onFinish(_consumer::wakeup);
    }

    @PreDestroy
    public void destroy() {
        if (_thread != null) {
            getLog().info("shutting down thread {}", _name);
            _thread.cancel();
        }
    }

    @VisibleForTesting
    public final void pollConsumer() {
        if (_lastCommit.plus(IDLE_COMMIT_INTERVALL).isBeforeNow()) {
            getLog().debug("Idle commit for {}", _topic);
            commit();
        }
        final ConsumerRecords<K, V> records = this.poll();
        if (records == null || records.isEmpty()) {
            return;
        }

        try {
            process(records);
            // Commit follows only a process call that returned, so a failing batch leaves its
            // offsets uncommitted.
            this.commit();
            _processErrorCount.set(0);
        } catch (RuntimeException e) {
            // The error is kept for health, then handleException unsubscribes, sleeps and
            // resubscribes; Kafka then resumes from committed offsets, so the failed batch can
            // arrive again.
            _lastProcessingError = e;
            handleException("Could not process events", e, _processErrorCount);
        }
    }

    private @Nullable ConsumerRecords<K, V> poll() {
        try {
            final ConsumerRecords<K, V> p;
            if (_consumer != null) {
                p = _consumer.poll(POLL_TIMEOUT);
            } else {
                p = null;
            }
            _pollErrorCount.set(0);
            return p;
        } catch (InterruptException interrupt) {
            this.getLog().warn("Received interrupt exception. This is expected when stopping the service.");
            return ConsumerRecords.empty();
        } catch (RuntimeException e) {
            this.handleException("Could not poll kafka", e, _pollErrorCount);
            return ConsumerRecords.empty();
        }
    }

    /**
     * The sleep comes from the incremented counter, so the third consecutive failure sleeps four
     * seconds.
     */
    private void handleException(final String msg, final Throwable throwable, final AtomicInteger errorCounter) {
        getLog().error(msg, throwable);
        if (_consumer != null) {
            _consumer.unsubscribe();
        }
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        subscribe();
    }

    @Override
    public Health health() {
        // Only batch-processing failures mark DOWN; poll failures never change health.
        final int currentProcessErrorCount = _processErrorCount.get();
        if (currentProcessErrorCount != 0) {
            final Health.Builder health = Health.down().withDetail("processErrorCount", currentProcessErrorCount);
            if (_lastProcessingError != null) {
                health.withException(_lastProcessingError);
            }
            return health.build();
        } else {
            return Health.up().build();
        }
    }

    /**
     * Doubles the one-second step errorCount-1 times: 1 gives 1000 ms, 9 gives 256000 ms, and from
     * 10 on the value passes 300000 ms and the cap is returned.
     */
    private static long sleepTime(final int errorCount) {
        long current = WAIT_ON_ERROR_MILLIS_STEP;
        for (int i = 1; i < errorCount; i++) {
            current += current; // double it each iteration
            if (current > MAX_WAIT_ON_ERROR_MILLIS) {
                return MAX_WAIT_ON_ERROR_MILLIS;
            }
        }
        return current;
    }

    private void commit() {
        _lastCommit = DateTime.now();
        if (_consumer != null) {
            _consumer.commitSync();
        }
    }

    protected Logger getLog() {
        return _logger;
    }

    protected abstract void process(final ConsumerRecords<K, V> records);
}
