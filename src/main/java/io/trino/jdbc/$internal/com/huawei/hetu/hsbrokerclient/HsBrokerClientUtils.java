/*
 * Turns a discovery-style connection URI into a concrete coordinator URI.
 * parseHsBrokerClientConfig checks the discovery keys and wraps the URI in a config.
 * getCoordinatorFromHsBroker then gets broker endpoints, either from the ZooKeeper helper or from
 * a list the caller passes, and asks one broker at a time for coordinator URLs. getUriFromHsBroker
 * walks the cluster through its states, creating the cluster and polling while it starts.
 * selectCoordinator then picks one URL and grafts its host and port onto the original URI.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.airlift.log.Logger;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityUtils;
import io.trino.jdbc.$internal.guava.base.Joiner;

import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class HsBrokerClientUtils
{
    private static final Logger LOGGER = Logger.get(HsBrokerClientUtils.class);

    /**
     * With a one-second sleep per attempt, 300 attempts cap the wait for a starting cluster at
     * about five minutes, plus the time the queries take.
     */
    private static final int MAX_RETRY = 300;
    /**
     * Number of random broker picks made by the overload that takes an explicit broker list.
     */
    private static final int MAX_HSBROKER_RETRY_TIMES = 3;
    private static final int MILLS_ONE_SECOND = 1000;
    /**
     * Pause before querying again a cluster that still reports STOPPED or ERROR right after the
     * creation call.
     */
    private static final int WAIT_HSBROKER_SERVER_INITIATE_MS = 3000;

    private HsBrokerClientUtils()
    {
    }

    /**
     * Requires the query to name both the discovery mode and the namespace, both non-empty, and
     * requires the mode to equal the ZooKeeper constant, matching case. The returned config holds
     * only the URI; every other setting stays at its default.
     */
    public static HsBrokerClientConfig parseHsBrokerClientConfig(URI uri) throws Exception
    {
        final Map<String, String> urlProperties = HighAvailabilityUtils.getParametersFromUriQuery(uri.getQuery());
        final String serviceDiscoveryMode = urlProperties.getOrDefault(HsBrokerClientOptions.SERVICE_DISCOVERY_MODE, null);
        final String zookeeperNameSpace = urlProperties.getOrDefault(HsBrokerClientOptions.ZOOKEEPER_NAMESPACE, null);

        if (serviceDiscoveryMode == null || zookeeperNameSpace == null || serviceDiscoveryMode.isEmpty() || zookeeperNameSpace.isEmpty()) {
            throw new HsBrokerClientException(
                    String.format("%s and %s are required.", HsBrokerClientOptions.SERVICE_DISCOVERY_MODE, HsBrokerClientOptions.ZOOKEEPER_NAMESPACE));
        }

        if (!serviceDiscoveryMode.equals(HsBrokerClientOptions.SERVICE_DISCOVERY_MODE_ZOOKEEPER)) {
            throw new HsBrokerClientException("Unsupported service mode: " + serviceDiscoveryMode);
        }

        LOGGER.info("Getting server instance url from hsbroker...");

        return new HsBrokerClientConfig()
                .setOriginalUri(uri);
    }

    /**
     * Tries each broker once, going round from a random start; with 3 brokers and start 2, start++
     * % 3 gives indices 2, 0 and 1. A failure in either the broker query or selectCoordinator
     * moves on to the next broker, and the last failure is rethrown.
     */
    public static URI getCoordinatorFromHsBroker(HsBrokerClientConfig config) throws Exception
    {
        List<URI> hsBrokerUris = getHsBrokerUris(config);

        if (hsBrokerUris == null || hsBrokerUris.isEmpty()) {
            throw new HsBrokerClientException("Got hsbroker uri is empty");
        }
        Random random = new Random();

        int start = random.nextInt(hsBrokerUris.size());
        int num = 0;
        URI coordinatorUri = null;
        while (num < hsBrokerUris.size()) {
            URI selectedUri = hsBrokerUris.get(start++ % hsBrokerUris.size());
            try {
                coordinatorUri = selectCoordinator(getUriFromHsBroker(selectedUri, config), config);
                break;
            }
            catch (Exception e) {
                num++;
                if (num == hsBrokerUris.size()) {
                    throw e;
                }
            }
        }
        return coordinatorUri;
    }

    /**
     * Makes up to three random picks and removes each failing broker from the caller's list, so
     * the list must be modifiable and stays shorter for later calls. A failure is rethrown at once
     * if the list is then empty, and otherwise on the third attempt. Only the broker query is
     * retried; a selectCoordinator failure propagates directly.
     */
    public static URI getCoordinatorFromHsBroker(HsBrokerClientConfig config, List<URI> hsBrokerUris) throws Exception
    {
        if (hsBrokerUris == null || hsBrokerUris.isEmpty()) {
            throw new HsBrokerClientException("Got hsbroker uri is empty");
        }

        String[] coordinators = null;
        URI selectedUri = null;

        for (int i = 0; i < MAX_HSBROKER_RETRY_TIMES; i++) {
            try {
                selectedUri = hsBrokerUris.get(new Random().nextInt(hsBrokerUris.size()));
                coordinators = getUriFromHsBroker(selectedUri, config);
                break;
            }
            catch (Exception e) {
                LOGGER.warn("get coordinator failed, message is " + e.getMessage());
                if (selectedUri != null) {
                    LOGGER.warn("The failed Hsbroker url is " + selectedUri.toString());
                    hsBrokerUris.remove(selectedUri);
                }

                if (i != MAX_HSBROKER_RETRY_TIMES - 1 && !hsBrokerUris.isEmpty()) {
                    continue;
                }

                throw e;
            }
        }

        // Covers a broker call that succeeded but returned null URLs.
        if (coordinators == null) {
            throw new SQLException("cannot get coordinator url");
        }
        return selectCoordinator(coordinators, config);
    }

    private static List<URI> getHsBrokerUris(HsBrokerClientConfig config) throws Exception
    {
        HsBrokerClientZooKeeper zooKeeperHelper = HsBrokerClientZooKeeper.createHsBrokerClientZooKeeper(config);

        List<HsBrokerDescriptor> hsBrokers;
        // Closed before the emptiness check so the connection is released even when no broker is
        // found, and also when getAllHsBrokers throws.
        try {
            hsBrokers = zooKeeperHelper.getAllHsBrokers();
        }
        finally {
            zooKeeperHelper.close();
        }

        // An empty registry is reported as an error rather than returned as an empty list, so both
        // callers can count on at least one entry.
        if (hsBrokers == null || hsBrokers.isEmpty()) {
            throw new HsBrokerClientException("Got hsbroker from zookeeper is empty.");
        }

        List<URI> uriList = new ArrayList<>();
        for (HsBrokerDescriptor descriptor : hsBrokers) {
            uriList.add(descriptor.getUri());
        }

        return uriList;
    }

    private static URI selectCoordinator(String[] coordinators, HsBrokerClientConfig config) throws Exception
    {
        URI selectedUri;
        String selected;
        URI originalUri = config.getOriginalUri();
        String uriQuery = getOriginalUriQuery(originalUri);

        if (coordinators == null || coordinators.length == 0) {
            throw new HsBrokerClientException("Got coordinator uri empty.");
        }

        URI finalUri;

        if (coordinators.length == 1) {
            selectedUri = new URI(coordinators[0]);
            finalUri = new URI(originalUri.getScheme(), selectedUri.getAuthority(), originalUri.getPath(), uriQuery, originalUri.getFragment());
            LOGGER.info("The final connection url is: %s", finalUri.toString());
            return finalUri;
        }

        Random random = new Random();
        selected = coordinators[random.nextInt(coordinators.length)];

        selectedUri = new URI(selected);
        finalUri = new URI(originalUri.getScheme(), selectedUri.getAuthority(), originalUri.getPath(), uriQuery, originalUri.getFragment());

        LOGGER.info("The final connection url is: %s", finalUri.toString());
        return finalUri;
    }

    /**
     * Removes the three discovery keys and joins the remaining pairs as key=value separated by &,
     * in the map's iteration order. When no pairs remain it returns null, so the five-argument URI
     * constructor leaves out the query and its ? entirely.
     */
    public static String getOriginalUriQuery(URI originalUri) throws Exception
    {
        Map<String, String> urlProperties = HighAvailabilityUtils.getParametersFromUriQuery(originalUri.getQuery());
        urlProperties.remove(HsBrokerClientOptions.SERVICE_DISCOVERY_MODE);
        urlProperties.remove(HsBrokerClientOptions.ZOOKEEPER_NAMESPACE);
        urlProperties.remove(HsBrokerClientOptions.ZOOKEEPER_SERVER_PRICIPAL);

        String uriQuery = null;
        if (!urlProperties.isEmpty()) {
            uriQuery = Joiner.on("&").withKeyValueSeparator("=").join(urlProperties);
        }

        return uriQuery;
    }

    /**
     * Asks one broker about the tenant's cluster and acts on the state it reports. An available
     * cluster returns its URLs at once. An initial or unavailable cluster is created and queried
     * again, with one extra 3-second wait if it still reports STOPPED or ERROR. Waiting states are
     * then polled once a second. At the end, an available state returns its URLs, ERROR with
     * details throws its code and message, and any other state throws with the state in the
     * message.
     */
    private static String[] getUriFromHsBroker(URI hsBrokerUri, HsBrokerClientConfig config) throws Exception
    {
        AtomicInteger tryTime = new AtomicInteger(0);
        // The same client serves every query and the creation call made for this broker.
        HsBrokerClient client = new HsBrokerClient(hsBrokerUri, config);

        // get coordinator info
        PrestoInfoResult prestoInfo = client.getCoordinatorsInfo(config.getTenant());

        if (ServerState.getServerAvailableState().contains(prestoInfo.getState())) {
            return prestoInfo.getUrls();
        }

        // A state outside the available, initial, unavailable and waiting groups skips both blocks
        // and goes straight to the final checks.
        if (prestoInfo.getState() == ServerState.INIT || ServerState.getServerUnAvailableState().contains(prestoInfo.getState())) {
            // create cluster
            client.createCoordinators(config.getTenant());

            // Urls of an initial cluster from the query made before the creation call are returned
            // as-is if present; those of a stopped or failed cluster are stale.
            if (prestoInfo.getState() == ServerState.INIT && prestoInfo.getUrls() != null) {
                return prestoInfo.getUrls();
            }

            // query coordinator info again; if stopped or in error, wait and query once more
            prestoInfo = client.getCoordinatorsInfo(config.getTenant());
            if (prestoInfo.getState() == ServerState.STOPPED || prestoInfo.getState() == ServerState.ERROR) {
                Thread.sleep(WAIT_HSBROKER_SERVER_INITIATE_MS);
                prestoInfo = client.getCoordinatorsInfo(config.getTenant());
            }
        }

        // tryTime counts sleeps, so the first waiting result after 300 sleeps throws.
        while (ServerState.getServerWaitingState().contains(prestoInfo.getState())) {
            if (tryTime.get() < MAX_RETRY) {
                tryTime.getAndAdd(1);
                LOGGER.info("Cluster is CREATING. Attempts:%s", tryTime.get());
                Thread.sleep(MILLS_ONE_SECOND);
            }
            else {
                throw new HsBrokerClientException("Cluster is CREATING, please try again later.");
            }

            prestoInfo = client.getCoordinatorsInfo(config.getTenant());
        }

        if (ServerState.getServerAvailableState().contains(prestoInfo.getState())) {
            return prestoInfo.getUrls();
        }

        // An ERROR state that carries no error details falls through to the generic message below.
        if (prestoInfo.getState() == ServerState.ERROR && prestoInfo.getError() != null) {
            throw new HsBrokerClientException("Get uri from hsbroker error. Error code : " + prestoInfo.getError().getErrorCode()
                    + " Message : " + prestoInfo.getError().getErrorMessage());
        }
        else {
            throw new HsBrokerClientException("Get uri from hsbroker failed. Server state : " + prestoInfo.getState());
        }
    }
}
