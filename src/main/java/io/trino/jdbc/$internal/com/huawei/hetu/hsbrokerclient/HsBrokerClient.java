/*
 * Talks to an hsbroker HTTP endpoint to read the state of coordinator clusters and to request the
 * creation of one, optionally for a tenant. The constructor builds a single OkHttpClient for all
 * requests, with timeouts, a cookie jar, proxies, one authentication scheme chosen by precedence,
 * two custom headers and SSL. getCoordinatorsInfo sends a GET and decodes a PrestoInfoResult on
 * status 200. createCoordinators POSTs a JSON body and checks only the status. Both turn 401, 403,
 * 500 and any other non-200 status into an HsBrokerClientException whose message names the case.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.airlift.log.Logger;
import io.trino.jdbc.$internal.client.JsonCodec;
import io.trino.jdbc.$internal.client.JsonResponse;
import io.trino.jdbc.$internal.client.OkHttpUtil;
import io.trino.jdbc.$internal.com.huawei.hetu.client.SocketChannelSocketFactory;
import io.trino.jdbc.$internal.guava.base.Preconditions;
import io.trino.jdbc.$internal.okhttp3.HttpUrl;
import io.trino.jdbc.$internal.okhttp3.MediaType;
import io.trino.jdbc.$internal.okhttp3.OkHttpClient;
import io.trino.jdbc.$internal.okhttp3.Request;
import io.trino.jdbc.$internal.okhttp3.RequestBody;

import java.io.File;
import java.net.URI;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The class to interact with hsbroker
 */
public class HsBrokerClient
{
    private static final Logger LOGGER = Logger.get(HsBrokerClient.class);
    /**
     * In seconds, as passed to setupTimeouts.
     */
    private static final int DEFAULT_CONNECT_TIME = 30;

    private static final String PARAM_TENANT = "tenant";
    /**
     * Query parameter names, added together and only when a tenant is given.
     */
    private static final String PARAM_MULTI = "isMulti";

    /**
     * Suffix removed from the package version before it is sent in the version header.
     */
    private static final String SNAPSHOTTAG = "-SNAPSHOT";
    private static final String INFO_URI = "/v1/hsbroker/computer_cluster/state";
    private static final String CLUSTER_URI = "/v1/hsbroker/computer_cluster/create";
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    private static final JsonCodec<PrestoInfoResult> PRESTO_INFO_RESULT_JSON_CODEC =
            JsonCodec.jsonCodec(PrestoInfoResult.class);

    /**
     * 128 << 10 is 131072 bytes (128 KiB), the cap passed to JsonResponse.execute for the response
     * it reads into memory.
     */
    private static final long MAX_MATERIALIZED_JSON_RESPONSE_SIZE = 128 << 10;

    private final HsBrokerClientConfig hsBrokerClientConfig;
    private final OkHttpClient httpClient;
    /**
     * Each request keeps this URI's scheme, host and port and replaces only its path.
     */
    private final URI selectedUri;

    /**
     * Constructor of HsBrokerClient
     *
     * @param hsBrokerUri the uri of hsbroker
     * @param config config for the hsbrokerClient
     * @throws Exception exception
     */
    public HsBrokerClient(URI hsBrokerUri, HsBrokerClientConfig config) throws Exception
    {
        // Only null is checked here; a URI that OkHttp cannot convert is caught later, when a
        // request builds its URL.
        if (hsBrokerUri == null) {
            throw new HsBrokerClientException("Got hsbroker uri is empty");
        }

        selectedUri = hsBrokerUri;
        LOGGER.info("hsbroker finalUri is " + selectedUri.toString());

        hsBrokerClientConfig = config;
        // Held as a lambda and applied only after every interceptor has been added, just before
        // build.
        Consumer<OkHttpClient.Builder> sslSetup = builder -> OkHttpUtil.setupSsl(
                builder,
                config.getKeystorePath(),
                config.getKeystorePassword(),
                config.getKeyStoreType(),
                config.isUseSystemKeyStore(),
                config.getTruststorePath(),
                config.getTruststorePassword(),
                config.getTrustStoreType(),
                config.isUseSystemTrustStore());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // A keystore path switches the client to SocketChannelSocketFactory; without one, OkHttp's
        // default socket factory stays.
        if (config.getKeystorePath().isPresent()) {
            builder.socketFactory(new SocketChannelSocketFactory());
        }

        OkHttpUtil.setupTimeouts(builder, DEFAULT_CONNECT_TIME, TimeUnit.SECONDS);
        OkHttpUtil.setupCookieJar(builder);
        OkHttpUtil.setupSocksProxy(builder, config.getSocksProxy());
        OkHttpUtil.setupHttpProxy(builder, config.getHttpProxy());

        // if has auth token, use it. else if has kerberos auth set,use it.
        // else if has basic auth ,use it.
        if (config.getAccessToken().isPresent()) {
            builder.addInterceptor(OkHttpUtil.tokenAuth(
                    config.getAccessToken().get(),
                    config.getUser().orElse(null)));
        }
        else if (config.getKerberosRemoteServiceName().isPresent()) {
            // Kerberos is refused for any scheme but https, compared case-insensitively; the
            // principal pattern must be present, since get() is called on it.
            Preconditions.checkArgument(selectedUri.getScheme().equalsIgnoreCase("https"),
                    "Authentication using Kerberos requires HTTPS to be enabled");
            OkHttpUtil.setupKerberos(
                    builder,
                    config.getKrb5ServicePrincipalPattern().get(),
                    config.getKerberosRemoteServiceName().get(),
                    config.isKerberosUseCanonicalHostname(),
                    config.getKerberosPrincipal(),
                    config.getKerberosConfigPath().map(File::new),
                    config.getKerberosKeytabPath().map(File::new),
                    config.getKerberosCredentialCachePath().map(File::new),
                    config.isDelegatedKerberos(),
                    Optional.empty(),
                    config.getUser(),
                    config.getPassword());
        }
        else {
            // setup basic auth.
            // Without a token or Kerberos, a user is required; the constructor fails early instead
            // of sending unauthenticated requests. A password is refused over plain HTTP.
            Preconditions.checkArgument(
                    hsBrokerClientConfig.getUser().isPresent(),
                    "Authentication using Basic requires User to be provided");
            Preconditions.checkArgument(!hsBrokerClientConfig.getPassword().isPresent() || selectedUri.getScheme().equalsIgnoreCase("https"),
                    "Authentication using username/password requires HTTPS to be enabled");
            // Once the checks above pass, a user is present, so setupBasicAuth always adds the
            // interceptor.
            setupBasicAuth(builder, hsBrokerClientConfig.getUser(), hsBrokerClientConfig.getPassword());
        }
        // set customised header.
        builder.addInterceptor(OkHttpUtil.customisedHead("version", getVersion()));
        // set source identify header
        builder.addInterceptor(OkHttpUtil.customisedHead(RequestSource.getSourceKey(), RequestSource.JDBCDRIVER.getSource()));

        // SSL is set up last, on a builder that already holds the socket factory, proxies and
        // interceptors.
        sslSetup.accept(builder);
        // One client per instance, reused by both request methods.
        httpClient = builder.build();
    }

    /**
     * get coordinators from hsbroker.
     *
     * @param tenant is tenant
     * @return coordinator information
     */
    protected PrestoInfoResult getCoordinatorsInfo(String tenant)
    {
        // HttpUrl.get returns null for a URI it cannot convert, such as one without an http or
        // https scheme, and that is reported together with the URI.
        HttpUrl url = HttpUrl.get(selectedUri);
        if (url == null) {
            throw new HsBrokerClientException("Invalid hsbroker url : " + selectedUri);
        }
        // encodedPath replaces the whole path of the configured URI.
        url = url.newBuilder().encodedPath(INFO_URI).build();
        if (tenant != null && !tenant.isEmpty()) {
            // setQueryParameter replaces any existing value, so tenant "t1" gives the state path
            // with ?tenant=t1&isMulti=true; a null or empty tenant adds neither parameter.
            url = url.newBuilder().setQueryParameter(PARAM_TENANT, tenant).build();
            url = url.newBuilder().setQueryParameter(PARAM_MULTI, "true").build();
        }

        // No body is set, so this is a GET; the response is decoded with the PrestoInfoResult
        // codec under the size cap.
        Request request = new Request.Builder()
                .url(url)
                .build();
        LOGGER.debug("url:%s", url.toString());
        JsonResponse<PrestoInfoResult> response =
                JsonResponse.execute(PRESTO_INFO_RESULT_JSON_CODEC, httpClient, request,
                        OptionalLong.of(MAX_MATERIALIZED_JSON_RESPONSE_SIZE));
        LOGGER.debug(response.toString());
        if (response.getResponseBody().isPresent()) {
            LOGGER.debug(response.getResponseBody().get());
        }
        // Only 200 returns a value; every other status throws, including other 2xx codes.
        if (response.getStatusCode() == 200) {
            return response.getValue();
        }
        else if (response.getStatusCode() == 401) {
            throw new HsBrokerClientException("Get cluster failed for Kerberos unauthorized error");
        }
        else if (response.getStatusCode() == 500) {
            throw new HsBrokerClientException("Get cluster failed for Internal error");
        }
        else if (response.getStatusCode() == 403) {
            // The 403 message lists the likely causes, including strict tenant mode with an empty
            // tenant.
            throw new HsBrokerClientException("Get cluster failed, the reasons may be:\n" +
                    "1. user does not belong to the specified tenant\n" +
                    "2. user is not bound to any tenant\n" +
                    "3. the tenant can't be empty when " +
                    "tenant.strict.mode.enabled is set to true\n");
        }
        else {
            throw new HsBrokerClientException("Get coordinators form hsbroker failed.");
        }
    }

    /**
     * create the coordinator.
     *
     * @param tenant is tenant
     * @return create the coordinator result
     */
    public boolean createCoordinators(String tenant)
    {
        HttpUrl url = HttpUrl.get(selectedUri);
        if (url == null) {
            throw new HsBrokerClientException("Invalid hsbroker url : " + selectedUri);
        }
        url = url.newBuilder().encodedPath(CLUSTER_URI).build();

        // escape the tenant so it stays a single JSON string value
        String useTenant = tenant == null ? null : tenant.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes {"tenant":"a\"b"}.
        String content = "{\"tenant\":\"" + useTenant + "\"}";
        // use an empty json object as the request body when no tenant is given.
        if (tenant == null || tenant.isEmpty()) {
            // This also replaces the string built above, which for a null tenant would hold the
            // word null.
            content = "{}";
        }
        LOGGER.debug("content:%s", content);
        LOGGER.debug("url:%s", url.toString());
        // The content is sent as application/json, and post makes this a POST to the create path.
        RequestBody body = RequestBody.create(MEDIA_TYPE, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        LOGGER.debug("request:%s", request.toString());
        LOGGER.debug("request.body:%s", request.body().contentType().toString());
        // The body is decoded with the same codec but never read; the outcome depends only on the
        // status code.
        JsonResponse<PrestoInfoResult> response = JsonResponse.execute(
                PRESTO_INFO_RESULT_JSON_CODEC, httpClient,
                request, OptionalLong.of(MAX_MATERIALIZED_JSON_RESPONSE_SIZE));
        // The method only ever returns true: every non-200 status throws, so callers see failure
        // as an exception, not as false.
        if (response.getStatusCode() == 200) {
            return true;
        }

        if (response.getStatusCode() == 401) {
            throw new HsBrokerClientException("Create cluster failed for Kerberos unauthorized error");
        }

        if (response.getStatusCode() == 500) {
            throw new HsBrokerClientException("Create cluster failed for Internal error");
        }

        if (response.getStatusCode() == 403) {
            throw new HsBrokerClientException("Create cluster failed for user does not belong to the specified" +
                    "tenant or user is not bound to any tenant.");
        }
        // Only unrecognised statuses log the full response before throwing.
        LOGGER.debug(response.toString());
        throw new HsBrokerClientException("Create cluster failed for unKnown error.");
    }

    /**
     * Adds nothing when user is empty; a missing password is sent as the fixed string "@".
     */
    private static void setupBasicAuth(OkHttpClient.Builder clientBuilder, Optional<String> user, Optional<String> password)
    {
        if (user.isPresent()) {
            clientBuilder.addInterceptor(OkHttpUtil.basicAuth(user.get(), password.orElse("@")));
        }
    }

    private static String getVersion()
    {
        // Reads the Specification-Version of the package; it is null when the class was loaded
        // from a jar without one, which gives an empty header value.
        String specificationVersion = HsBrokerClient.class.getPackage().getSpecificationVersion();
        if (specificationVersion == null || specificationVersion.trim().isEmpty()) {
            return "";
        }

        specificationVersion = specificationVersion.trim();
        // A version ending in -SNAPSHOT loses those nine characters, so a snapshot build reports
        // the same version as its release.
        if (specificationVersion.endsWith(SNAPSHOTTAG)) {
            return specificationVersion.substring(0, specificationVersion.length() - SNAPSHOTTAG.length());
        }
        return specificationVersion;
    }
}
