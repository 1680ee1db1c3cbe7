/*
 * Stand-in: the driver's own OkHttpUtil, of which trino-client has only a part. It holds the
 * members that the back end calls, each handed on to trino-client's io.trino.client.OkHttpUtil
 * (kept unrelocated in the shaded jar, on the relocated okhttp3 types) where that does the work.
 */
package io.trino.jdbc.$internal.client;

import io.trino.jdbc.$internal.guava.net.HostAndPort;
import io.trino.jdbc.$internal.okhttp3.Interceptor;
import io.trino.jdbc.$internal.okhttp3.OkHttpClient;
import io.trino.jdbc.$internal.okhttp3.Request;
import org.ietf.jgss.GSSCredential;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import static io.trino.jdbc.$internal.client.ProtocolHeaders.TRINO_HEADERS;
import static java.util.Objects.requireNonNull;

public final class OkHttpUtil
{
    private OkHttpUtil()
    {
    }

    public static Interceptor basicAuth(String user, String password)
    {
        return io.trino.client.OkHttpUtil.basicAuth(user, password);
    }

    /**
     * Bearer token authentication; a user, when given, is sent beside it as the request user.
     */
    public static Interceptor tokenAuth(String accessToken, String user)
    {
        requireNonNull(accessToken, "accessToken is null");
        return chain -> {
            Request.Builder request = chain.request().newBuilder().header("Authorization", "Bearer " + accessToken);
            if (user != null) {
                request.header(TRINO_HEADERS.requestUser(), user);
            }
            return chain.proceed(request.build());
        };
    }

    /**
     * Sets the given header on every request.
     */
    public static Interceptor customisedHead(String name, String value)
    {
        return chain -> chain.proceed(chain.request().newBuilder().header(name, value).build());
    }

    public static void setupTimeouts(OkHttpClient.Builder clientBuilder, int timeout, TimeUnit unit)
    {
        io.trino.client.OkHttpUtil.setupTimeouts(clientBuilder, timeout, unit);
    }

    public static void setupCookieJar(OkHttpClient.Builder clientBuilder)
    {
        io.trino.client.OkHttpUtil.setupCookieJar(clientBuilder);
    }

    public static void setupSocksProxy(OkHttpClient.Builder clientBuilder, Optional<HostAndPort> socksProxy)
    {
        io.trino.client.OkHttpUtil.setupSocksProxy(clientBuilder, socksProxy);
    }

    public static void setupHttpProxy(OkHttpClient.Builder clientBuilder, Optional<HostAndPort> httpProxy)
    {
        io.trino.client.OkHttpUtil.setupHttpProxy(clientBuilder, httpProxy);
    }

    public static void setupSsl(
            OkHttpClient.Builder clientBuilder,
            Optional<String> keyStorePath,
            Optional<String> keyStorePassword,
            Optional<String> keyStoreType,
            boolean useSystemKeyStore,
            Optional<String> trustStorePath,
            Optional<String> trustStorePassword,
            Optional<String> trustStoreType,
            boolean useSystemTrustStore)
    {
        io.trino.client.OkHttpUtil.setupSsl(clientBuilder, keyStorePath, keyStorePassword, keyStoreType, useSystemKeyStore,
                trustStorePath, trustStorePassword, trustStoreType, useSystemTrustStore);
    }

    /**
     * trino-client logs in from a keytab or a credential cache: the user stands in for a missing
     * principal, and the password is not used.
     */
    public static void setupKerberos(
            OkHttpClient.Builder clientBuilder,
            String servicePrincipalPattern,
            String remoteServiceName,
            boolean useCanonicalHostname,
            Optional<String> principal,
            Optional<File> kerberosConfig,
            Optional<File> keytab,
            Optional<File> credentialCache,
            boolean delegatedKerberos,
            Optional<GSSCredential> gssCredential,
            Optional<String> user,
            Optional<String> password)
    {
        io.trino.client.OkHttpUtil.setupKerberos(clientBuilder, servicePrincipalPattern, remoteServiceName, useCanonicalHostname,
                principal.or(() -> user), kerberosConfig, keytab, credentialCache, delegatedKerberos, gssCredential);
    }
}
