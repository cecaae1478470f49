/*
 * Plugs a "torrent" URI scheme into JGit's transport registry and gives each opened transport the
 * process-wide swarm client. That client lives in a volatile static field. It starts as a
 * LocalSwarmClient and can be replaced directly or by naming a class in a system property.
 * register() adds the one shared instance to JGit at most once. Because open reads the field at
 * call time, transports opened before a swap keep the client they were built with.
 */
package org.elneno.git.torrent;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportProtocol;
import org.eclipse.jgit.transport.URIish;

/**
 * JGit transport protocol registration for {@code torrent://<name>} URIs.
 * Registers a {@link TransportProtocol} instance with JGit.
 */
public class TorrentTransportProtocol extends TransportProtocol {
    public static final String SCHEME = "torrent";
    public static final String SWARM_CLIENT_PROPERTY = "tf.swarm.client";

    /**
     * Volatile so a client set on one thread is seen by open on another thread without locking.
     */
    protected static volatile SwarmClient fieldSwarmClient = new LocalSwarmClient();
    protected static final AtomicBoolean REGISTERED = new AtomicBoolean();
    protected static final TorrentTransportProtocol INSTANCE = new TorrentTransportProtocol();

    /** The shared swarm client used by all torrent transports in this runtime. */
    public static SwarmClient getSwarmClient() {
        return fieldSwarmClient;
    }

    public static void setSwarmClient(final SwarmClient inSwarmClient) {
        fieldSwarmClient = inSwarmClient;
    }

    /**
     * Idempotently register the torrent protocol with JGit.
     */
    public static synchronized void register() {
        // compareAndSet turns repeated calls into no-ops, so JGit is handed INSTANCE only once.
        if (REGISTERED.compareAndSet(false, true)) {
            Transport.register(INSTANCE);
        }
    }

    /**
     * Reads a {@link #SWARM_CLIENT_PROPERTY} system property (a SwarmClient
     * class name) and instantiates/installs it (-Dtf.swarm.client=...).
     */
    public static void configureFromSystemProperty() {
        final String className = System.getProperty(SWARM_CLIENT_PROPERTY);
        if (className == null || className.trim().isEmpty()) {
            return;
        }
        try {
            // The named class must have an accessible no-argument constructor. Any failure,
            // including a class that is not a SwarmClient, is rethrown as IllegalStateException
            // carrying the property value.
            final SwarmClient client = (SwarmClient) Class.forName(className.trim())
                    .getDeclaredConstructor().newInstance();
            setSwarmClient(client);
        } catch (Throwable e) {
            throw new IllegalStateException("Could not instantiate " + SWARM_CLIENT_PROPERTY + "=" + className, e);
        }
    }

    @Override
    public String getName() {
        return "torrent";
    }

    @Override
    public Set<String> getSchemes() {
        return Collections.singleton(SCHEME);
    }

    @Override
    public boolean canHandle(final URIish inUri) {
        return inUri != null && inUri.getScheme() != null
                && SCHEME.equalsIgnoreCase(inUri.getScheme());
    }

    @Override
    public boolean canHandle(final URIish inUri, final org.eclipse.jgit.lib.Repository inLocal, final String inRemoteName) {
        return canHandle(inUri);
    }

    @Override
    public Transport open(final URIish inUri, final org.eclipse.jgit.lib.Repository inLocal, final String inRemoteName) {
        return new TorrentTransport(inLocal, inUri, fieldSwarmClient);
    }
}
