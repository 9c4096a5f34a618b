/*
 * Wraps one shared OkHttpClient that follows no redirects, makes no automatic retries and uses
 * short timeouts. It counts its users through leases: closing the last open lease evicts pooled
 * connections, and closing a lease twice is ignored.
 */
package icu.cicilc.codexpocket;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class PocketHttp {
    private final OkHttpClient client;
    private int users;

    private static final PocketHttp SHARED = new PocketHttp(new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).build());

    PocketHttp(OkHttpClient client) { this.client = client; }
    static PocketHttp shared() { return SHARED; }
    OkHttpClient client() { return client; }

    /**
     * Each retain must be paired with one close of the returned lease, or the count never reaches
     * zero.
     */
    synchronized Lease retain() { users++; return new Lease(); }

    final class Lease implements AutoCloseable {
        private boolean closed;
        public void close() {
            synchronized (PocketHttp.this) {
                if (closed) return;
                closed = true;
                if (--users == 0) client.connectionPool().evictAll();
            }
        }
    }
}
