/*
 * Holds the broker client's connection settings as Optional strings, proxies and four booleans.
 * They are filled either one setter at a time or in bulk from a java.util.Properties through
 * setProperties. A setting that is absent is Optional.empty() rather than null, and the booleans
 * start as false. The original URI is kept apart from the other settings; the parsing helper sets
 * it, and later selectCoordinator takes the scheme, path, fragment and filtered query of the final
 * coordinator URI from it. Only setOriginalUri returns the instance for chaining; every other
 * setter returns nothing.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.guava.net.HostAndPort;

import java.net.URI;
import java.util.Optional;
import java.util.Properties;

public class HsBrokerClientConfig
{
    /**
     * Null until setOriginalUri is called, and it must be set before a coordinator is selected,
     * because selectCoordinator reads its scheme, path, fragment and query.
     */
    private URI originalUri;
    /**
     * Unwrapped by getTenant and passed to every coordinator query and creation call in
     * getUriFromHsBroker.
     */
    private Optional<String> tenant = Optional.empty();
    private Optional<HostAndPort> socksProxy = Optional.empty();
    private Optional<HostAndPort> httpProxy = Optional.empty();
    private Optional<String> keystorePath = Optional.empty();
    private Optional<String> keystorePassword = Optional.empty();
    private Optional<String> keyStoreType = Optional.empty();
    private Optional<String> truststorePath = Optional.empty();
    private Optional<String> truststorePassword = Optional.empty();
    private Optional<String> trustStoreType = Optional.empty();
    private Optional<String> accessToken = Optional.empty();
    private Optional<String> kerberosPrincipal = Optional.empty();
    /**
     * setProperties fills this with the ${SERVICE}@${HOST} pattern when the key is missing from
     * the properties.
     */
    private Optional<String> krb5ServicePrincipalPattern = Optional.empty();
    private Optional<String> kerberosRemoteServiceName = Optional.empty();
    private Optional<String> kerberosConfigPath = Optional.empty();
    private Optional<String> kerberosKeytabPath = Optional.empty();
    private Optional<String> kerberosCredentialCachePath = Optional.empty();
    private Optional<String> zooKeeperAuthType = Optional.empty();
    private Optional<String> zooKeeperSaslClientConfig = Optional.empty();
    private Optional<String> zooKeeperServerPrincipal = Optional.empty();
    private Optional<String> user = Optional.empty();
    private Optional<String> password = Optional.empty();
    private Optional<String> ssl = Optional.empty();
    /**
     * Stays false until setProperties runs on non-empty properties, which sets it to true unless
     * the value is exactly "false".
     */
    private boolean kerberosUseCanonicalHostname;
    /**
     * setProperties never touches this flag, the two system-store flags or the two store-type
     * fields, so they must be set directly.
     */
    private boolean delegatedKerberos;
    private boolean useSystemKeyStore;
    private boolean useSystemTrustStore;

    public URI getOriginalUri()
    {
        return originalUri;
    }

    /**
     * Returns this so the parser can chain it onto a freshly built instance.
     */
    public HsBrokerClientConfig setOriginalUri(URI originalUri)
    {
        this.originalUri = originalUri;
        return this;
    }

    public Optional<String> getKeyStoreType()
    {
        return keyStoreType;
    }

    public void setKeyStoreType(Optional<String> keyStoreType)
    {
        this.keyStoreType = keyStoreType;
    }

    public Optional<String> getTrustStoreType()
    {
        return trustStoreType;
    }

    public void setTrustStoreType(Optional<String> trustStoreType)
    {
        this.trustStoreType = trustStoreType;
    }

    public boolean isUseSystemKeyStore()
    {
        return useSystemKeyStore;
    }

    public void setUseSystemKeyStore(boolean useSystemKeyStore)
    {
        this.useSystemKeyStore = useSystemKeyStore;
    }

    public boolean isUseSystemTrustStore()
    {
        return useSystemTrustStore;
    }

    public void setUseSystemTrustStore(boolean useSystemTrustStore)
    {
        this.useSystemTrustStore = useSystemTrustStore;
    }

    public boolean isDelegatedKerberos()
    {
        return delegatedKerberos;
    }

    public void setDelegatedKerberos(boolean delegatedKerberos)
    {
        this.delegatedKerberos = delegatedKerberos;
    }

    /**
     * Unlike the other getters, this one unwraps the Optional and returns null when no tenant was
     * given.
     */
    public String getTenant()
    {
        return tenant.orElse(null);
    }

    public void setTenant(Optional<String> tenant)
    {
        this.tenant = tenant;
    }

    public Optional<HostAndPort> getSocksProxy()
    {
        return socksProxy;
    }

    public void setSocksProxy(Optional<HostAndPort> socksProxy)
    {
        this.socksProxy = socksProxy;
    }

    public Optional<HostAndPort> getHttpProxy()
    {
        return httpProxy;
    }

    public void setHttpProxy(Optional<HostAndPort> httpProxy)
    {
        this.httpProxy = httpProxy;
    }

    public Optional<String> getKeystorePath()
    {
        return keystorePath;
    }

    public void setKeystorePath(Optional<String> keystorePath)
    {
        this.keystorePath = keystorePath;
    }

    public Optional<String> getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(Optional<String> keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public Optional<String> getTruststorePath()
    {
        return truststorePath;
    }

    public void setTruststorePath(Optional<String> truststorePath)
    {
        this.truststorePath = truststorePath;
    }

    public Optional<String> getTruststorePassword()
    {
        return truststorePassword;
    }

    public void setTruststorePassword(Optional<String> truststorePassword)
    {
        this.truststorePassword = truststorePassword;
    }

    public Optional<String> getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(Optional<String> accessToken)
    {
        this.accessToken = accessToken;
    }

    public Optional<String> getKerberosPrincipal()
    {
        return kerberosPrincipal;
    }

    public void setKerberosPrincipal(Optional<String> kerberosPrincipal)
    {
        this.kerberosPrincipal = kerberosPrincipal;
    }

    public Optional<String> getKrb5ServicePrincipalPattern()
    {
        return krb5ServicePrincipalPattern;
    }

    public void setKrb5ServicePrincipalPattern(Optional<String> krb5ServicePrincipalPattern)
    {
        this.krb5ServicePrincipalPattern = krb5ServicePrincipalPattern;
    }

    public Optional<String> getKerberosRemoteServiceName()
    {
        return kerberosRemoteServiceName;
    }

    public void setKerberosRemoteServiceName(Optional<String> kerberosRemoteServiceName)
    {
        this.kerberosRemoteServiceName = kerberosRemoteServiceName;
    }

    public Optional<String> getKerberosConfigPath()
    {
        return kerberosConfigPath;
    }

    public void setKerberosConfigPath(Optional<String> kerberosConfigPath)
    {
        this.kerberosConfigPath = kerberosConfigPath;
    }

    public Optional<String> getKerberosKeytabPath()
    {
        return kerberosKeytabPath;
    }

    public void setKerberosKeytabPath(Optional<String> kerberosKeytabPath)
    {
        this.kerberosKeytabPath = kerberosKeytabPath;
    }

    public Optional<String> getKerberosCredentialCachePath()
    {
        return kerberosCredentialCachePath;
    }

    public void setKerberosCredentialCachePath(Optional<String> kerberosCredentialCachePath)
    {
        this.kerberosCredentialCachePath = kerberosCredentialCachePath;
    }

    public Optional<String> getZooKeeperAuthType()
    {
        return zooKeeperAuthType;
    }

    public void setZooKeeperAuthType(Optional<String> zooKeeperAuthType)
    {
        this.zooKeeperAuthType = zooKeeperAuthType;
    }

    public Optional<String> getZooKeeperSaslClientConfig()
    {
        return zooKeeperSaslClientConfig;
    }

    public void setZooKeeperSaslClientConfig(Optional<String> zooKeeperSaslClientConfig)
    {
        this.zooKeeperSaslClientConfig = zooKeeperSaslClientConfig;
    }

    public Optional<String> getZooKeeperServerPrincipal()
    {
        return zooKeeperServerPrincipal;
    }

    public void setZooKeeperServerPrincipal(Optional<String> zooKeeperServerPrincipal)
    {
        this.zooKeeperServerPrincipal = zooKeeperServerPrincipal;
    }

    public Optional<String> getSsl()
    {
        return ssl;
    }

    public void setSsl(Optional<String> ssl)
    {
        this.ssl = ssl;
    }

    public Optional<String> getUser()
    {
        return user;
    }

    public void setUser(Optional<String> user)
    {
        this.user = user;
    }

    public Optional<String> getPassword()
    {
        return password;
    }

    public void setPassword(Optional<String> password)
    {
        this.password = password;
    }

    public boolean isKerberosUseCanonicalHostname()
    {
        return kerberosUseCanonicalHostname;
    }

    public void setKerberosUseCanonicalHostname(boolean kerberosUseCanonicalHostname)
    {
        this.kerberosUseCanonicalHostname = kerberosUseCanonicalHostname;
    }

    /**
     * Copies the recognized keys into the fields, and key names must match case exactly. Null or
     * empty properties return at once and leave every field as it was. Otherwise most string
     * settings are overwritten, so a key missing from this call clears a value set earlier. The
     * proxies, user and password are the exceptions: they keep their earlier values when their key
     * is absent.
     */
    public void setProperties(Properties properties)
    {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        setTenant(Optional.ofNullable(properties.getProperty("tenant")));
        // containsKey does not look into the defaults of a Properties object, while getProperty
        // does, so a proxy given only as a default is ignored. HostAndPort.fromString turns a
        // value such as proxy:1080 into host proxy and port 1080, and it throws
        // IllegalArgumentException on a malformed value.
        if (properties.containsKey("socksProxy")) {
            setSocksProxy(Optional.of(HostAndPort.fromString(properties.getProperty("socksProxy"))));
        }

        if (properties.containsKey("httpProxy")) {
            setHttpProxy(Optional.of(HostAndPort.fromString(properties.getProperty("httpProxy"))));
        }
        setKeystorePath(Optional.ofNullable(properties.getProperty("SSLKeyStorePath")));
        setKeystorePassword(Optional.ofNullable(properties.getProperty("SSLKeyStorePassword")));
        setTruststorePath(Optional.ofNullable(properties.getProperty("SSLTrustStorePath")));
        setTruststorePassword(Optional.ofNullable(properties.getProperty("SSLTrustStorePassword")));
        setAccessToken(Optional.ofNullable(properties.getProperty("accessToken")));
        setKerberosRemoteServiceName(Optional.ofNullable(properties.getProperty("KerberosRemoteServiceName")));
        setKerberosPrincipal(Optional.ofNullable(properties.getProperty("KerberosPrincipal")));
        // Any explicit value, even an empty string, replaces the default pattern; only a missing
        // key selects it.
        if (properties.containsKey("KerberosServicePrincipalPattern")) {
            setKrb5ServicePrincipalPattern(Optional.ofNullable(properties.getProperty("KerberosServicePrincipalPattern")));
        }
        else {
            setKrb5ServicePrincipalPattern(Optional.of("${SERVICE}@${HOST}"));
        }

        // Only the exact lowercase string "false" turns canonical host names off; "FALSE", "no" or
        // a missing key all give true.
        if (properties.containsKey("KerberosUseCanonicalHostname") && properties.getProperty("KerberosUseCanonicalHostname").equals("false")) {
            setKerberosUseCanonicalHostname(false);
        }
        else {
            setKerberosUseCanonicalHostname(true);
        }

        setKerberosConfigPath(Optional.ofNullable(properties.getProperty("KerberosConfigPath")));
        setKerberosKeytabPath(Optional.ofNullable(properties.getProperty("KerberosKeytabPath")));
        setKerberosCredentialCachePath(Optional.ofNullable(properties.getProperty("KerberosCredentialCachePath")));
        setZooKeeperAuthType(Optional.ofNullable(properties.getProperty("ZooKeeperAuthType")));
        setZooKeeperSaslClientConfig(Optional.ofNullable(properties.getProperty("ZooKeeperSaslClientConfig")));
        setZooKeeperServerPrincipal(Optional.ofNullable(properties.getProperty("ZooKeeperServerPrincipal")));
        setSsl(Optional.ofNullable(properties.getProperty("SSL")));

        // An empty user or password counts as not given, so an earlier value survives. For
        // example, user= in the properties leaves the previous user in place.
        String user = properties.getProperty("user");
        if (user != null && !user.isEmpty()) {
            setUser(Optional.of(user));
        }
        String password = properties.getProperty("password");
        if (password != null && !password.isEmpty()) {
            setPassword(Optional.of(password));
        }
    }
}
