/*
 * Turns one ProxySettings value into the proxy configuration each HTTP client, cloud SDK and JDBC
 * driver expects. Most methods test hasProxy() first and leave the target untouched when it is
 * false, then add credentials only when hasAuthentication() is true; null settings are tolerated
 * only where a method tests for null. Credentials reach the proxy in whatever form the target
 * accepts: a credentials provider, a Basic Proxy-Authorization header, a JVM-wide Authenticator,
 * username and password setters, map entries or connection-string fragments. The only shared state
 * is the TRUST_ALL_CERTS trust manager, which the OkHttp and AWS SDK v2 paths install when their
 * trustAllCerts flag is set.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.com.amazonaws.ClientConfiguration;
import com.daltetra.dss.shadelib.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelib.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.httpjson.InstantiatingHttpJsonChannelProvider;
import com.daltetra.dss.shadelib.com.microsoft.azure.storage.OperationContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.io.grpc.HttpConnectProxiedSocketAddress;
import com.daltetra.dss.shadelib.io.grpc.ManagedChannelBuilder;
import com.daltetra.dss.shadelib.okhttp3.Credentials;
import com.daltetra.dss.shadelib.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelib.okhttp3.Response;
import com.daltetra.dss.shadelib.okhttp3.Route;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsSyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ProxyConfiguration;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ProxyUtils {

    /**
     * Configures a DefaultHttpClient in place: the proxy becomes the default route in the client's
     * parameters, and the credentials are scoped with AuthScope to the proxy's host and port, so
     * they match only that endpoint.
     */
    public static void applyProxySettings(ProxySettings proxySettings, DefaultHttpClient client) {
        // Set proxy if needed
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            client.getParams().setParameter("http.route.default-proxy", proxyHost);
            if (proxySettings.hasAuthentication())
                client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username, proxySettings.password));
        }
    }

    /**
     * Builder variant that returns the same builder for chaining. With authentication, a new
     * BasicCredentialsProvider holding only the proxy credentials becomes the builder's default
     * credentials provider, replacing any provider set on it earlier.
     */
    public static HttpClientBuilder applyProxySettings(ProxySettings proxySettings, HttpClientBuilder builder) {
        // TODO Preemptive authentication?
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            builder.setProxy(proxyHost);
            if (proxySettings.hasAuthentication()) {
                BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username, proxySettings.password));
                builder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        return builder;
    }

    /**
     * The credentials are sent up front as a Basic Proxy-Authorization header on this one request,
     * not in answer to a challenge; for username u and password p the value is "Basic " followed
     * by the Base64 of "u:p".
     */
    public static void applyProxySettings(ProxySettings proxySettings, HTTPRequest httpRequest) {

        if (proxySettings != null && proxySettings.hasProxy()) {
            httpRequest.setProxy(proxySettings.getProxy());
            if (proxySettings.hasAuthentication())
                httpRequest.setHeader("Proxy-Authorization",
                        "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
        }
    }

    /**
     * Without credentials the builder only gets the proxy. With credentials a connection factory
     * opens each URL through getProxy() and sets the Basic Proxy-Authorization header before
     * returning the connection, so every request from the transport carries it; the lambda reads
     * proxySettings each time a connection is opened.
     */
    public static void applyProxySettings(@Nullable ProxySettings proxySettings, NetHttpTransport.Builder builder) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                builder.setConnectionFactory(url -> {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    httpURLConnection.setRequestProperty("Proxy-Authorization",
                            "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
                    return httpURLConnection;
                });
            }
            else {
                builder.setProxy(proxySettings.getProxy());
            }
        }
    }

    /**
     * Returns a NetHttpTransport with the given proxySettings
     */
    public static NetHttpTransport getNetHttpTransport(@Nullable ProxySettings proxySettings) {
        // Null or proxy-less settings give a transport built without any proxy configuration.
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        applyProxySettings(proxySettings, builder);
        return builder.build();
    }

    /**
     * Register a basic authenticator used in URLConnection e.g. new URL("http://google.com").getContent()
     */
    public static void registerProxyAuthenticator(Supplier<ProxySettings> proxySettingsSupplier) {
        // Replaces the JVM-wide default Authenticator, which affects every URLConnection in the
        // process. The supplier is consulted on each challenge, so settings changed after
        // registration are picked up.
        Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                // Credentials go only to proxy challenges whose host equals the settings' host
                // ignoring case and whose port matches exactly; with host H and port 3128, a
                // challenge from h:3128 gets them, while one from H:8080 or any server challenge
                // gets null, meaning nothing is supplied.
                if (getRequestorType() == RequestorType.PROXY) {
                    ProxySettings proxySettings = proxySettingsSupplier.get();
                    if (proxySettings != null && proxySettings.hasProxy() && proxySettings.hasAuthentication()
                            && getRequestingHost().equalsIgnoreCase(proxySettings.host)
                            && (proxySettings.port == getRequestingPort()))
                        return new PasswordAuthentication(proxySettings.username, proxySettings.password.toCharArray());
                }
                return null;
            }
        });
    }

    /**
     * Sets only the header. The proxy itself must already have been chosen when the connection was
     * opened, and this must run before the connection connects, since HttpURLConnection rejects
     * request properties after that.
     */
    public static void applyProxyAuthentication(ProxySettings proxySettings, HttpURLConnection httpURLConnection) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                httpURLConnection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
            }
        }
    }

    /**
     * Unlike the methods above, proxySettings must not be null here. Returns null when there is no
     * proxy; otherwise a freshly initialized context carries the proxy and, when set, its username
     * and password.
     */
    public static OperationContext getOperationContextForAzure(ProxySettings proxySettings) {
        OperationContext ctx = null;
        if (proxySettings.hasProxy()) {
            ctx = new OperationContext();
            ctx.initialize();
            ctx.setProxy(proxySettings.getProxy());
            if (proxySettings.hasAuthentication()) {
                ctx.setProxyUsername(proxySettings.username);
                ctx.setProxyPassword(proxySettings.password);
            }
        }
        return ctx;
    }

    /**
     * Copies host, port and credentials into separate fields of the AWS SDK v1 configuration;
     * settings must not be null.
     */
    public static void applyProxySettings(ProxySettings proxySettings, ClientConfiguration awsConfig) {
        if (proxySettings.hasProxy()) {
            awsConfig.setProxyHost(proxySettings.host);
            awsConfig.setProxyPort(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                awsConfig.setProxyUsername(proxySettings.username);
                awsConfig.setProxyPassword(proxySettings.password);
            }
        }
    }

    /**
     * The configurator casts the channel builder it is given to ManagedChannelBuilder and installs
     * a proxy detector that returns an HTTP CONNECT address at the proxy for every target, so all
     * gRPC connections tunnel through it; each target must be an InetSocketAddress or the cast
     * throws.
     */
    public static void applyProxySettings(
            ProxySettings proxySettings,
            InstantiatingGrpcChannelProvider.Builder channelProviderBuilder) {
        if (proxySettings.hasProxy()) {
            channelProviderBuilder.setChannelConfigurator(givenBuilder -> {
                ManagedChannelBuilder managedChannelBuilder = (ManagedChannelBuilder) givenBuilder;
                return managedChannelBuilder.proxyDetector(
                        socketAddress -> {
                            HttpConnectProxiedSocketAddress.Builder addressBuilder = HttpConnectProxiedSocketAddress.newBuilder();
                            // A new InetSocketAddress is built on every detection, so the proxy
                            // host name is resolved at connect time rather than once when
                            // configured.
                            addressBuilder.setProxyAddress(new InetSocketAddress(proxySettings.host, proxySettings.port)).setTargetAddress(
                                    (InetSocketAddress) socketAddress);
                            if (proxySettings.hasAuthentication()) {
                                addressBuilder.setUsername(proxySettings.username).setPassword(proxySettings.password);
                            }
                            return addressBuilder.build();
                        }
                        );
            });
        }
    }

    /**
     * Delegates to getNetHttpTransport, so authenticated proxies take the connection-factory path
     * that attaches the Proxy-Authorization header.
     */
    public static void applyProxySettings(ProxySettings proxySettings,
            InstantiatingHttpJsonChannelProvider.Builder channelProviderBuilder) {
        if (proxySettings.hasProxy()) {
            NetHttpTransport httpTransport = getNetHttpTransport(proxySettings);
            channelProviderBuilder.setHttpTransport(httpTransport);
        }
    }

    /**
     * Writes into the caller's map, overwriting existing values under these keys; the port is
     * stored as its decimal string, so 8080 becomes "8080". With no proxy nothing is added or
     * removed.
     */
    public static void applyProxySettings(ProxySettings proxySettings, Map<String, String> accessInfo) {
        if (proxySettings.hasProxy()) {
            accessInfo.put("proxyHost", proxySettings.host);
            accessInfo.put("proxyPort", Integer.toString(proxySettings.port));
            if (proxySettings.hasAuthentication()) {
                accessInfo.put("proxyUser", proxySettings.username);
                accessInfo.put("proxyPassword", proxySettings.password);
            }
        }
    }

    /**
     * Returns an empty string when there is no proxy, so the result can always be appended. Host
     * h, port 8080, user u and password p give
     * ";ProxyHost=h;ProxyPort=8080;ProxyUid=u;ProxyPwd=p", with values appended unchanged.
     */
    public static String getJdbcUrlProxySettings(ProxySettings proxySettings) {
        StringBuilder jdbcUrlProxySettings = new StringBuilder();
        if (proxySettings.hasProxy()) {
            jdbcUrlProxySettings.append(";ProxyHost=").append(proxySettings.host).append(";ProxyPort=").append(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                jdbcUrlProxySettings
                        .append(";ProxyUid=")
                        .append(proxySettings.username)
                        .append(";ProxyPwd=")
                        .append(proxySettings.password);
            }
        }

        return jdbcUrlProxySettings.toString();
    }

    /**
     * Same values as driver properties: UseProxy and ProxyAuth are "1" only when their parts are
     * present, and an empty map means no proxy.
     */
    public static Map<String, String> getSimbaLikeProxyProperties(ProxySettings proxySettings) {
        Map<String, String> props = new HashMap<String, String>();
        if (proxySettings.hasProxy()) {
            props.put("UseProxy", "1");
            props.put("ProxyHost", proxySettings.host);
            props.put("ProxyPort", proxySettings.port + "");
            if (proxySettings.hasAuthentication()) {
                props.put("ProxyAuth", "1");
                props.put("ProxyUID", proxySettings.username);
                props.put("ProxyPWD", proxySettings.password);
            }
        }
        return props;
    }
    
    /**
     * Unlike the other methods, this does not test for null settings or hasProxy(); it always
     * installs an HTTP proxy from host and port, so callers must check first.
     */
    public static void applyToOkHttpClient(ProxySettings proxySettings, boolean trustAllCerts, OkHttpClient.Builder clientBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        InetSocketAddress proxyInetAddress = new InetSocketAddress(proxySettings.host, proxySettings.port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
        clientBuilder.proxy(proxy);
        if (proxySettings.hasAuthentication()) {
            // OkHttp calls this when the proxy sends a challenge: returning a request retries it
            // with the header, returning null stops and hands the challenge response back to the
            // caller.
            com.daltetra.dss.shadelib.okhttp3.Authenticator proxyAuthenticator = (Route route, Response response) -> {
                String credential = Credentials.basic(proxySettings.username, proxySettings.password);
                // Only attempt once with the credentials, give up if they were already rejected
                if (response.request().header("Proxy-Authorization") == null) {
                    return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                }
                return null;
            };
            clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
        if (trustAllCerts) {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{TRUST_ALL_CERTS}, new SecureRandom());
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) TRUST_ALL_CERTS);
        }
    }

    /** Gives an AWS SDK v2 client an Apache HTTP client going through the proxy (and trusting all certificates if asked). */
    public static void addHttpClientBuilderAndApplyProxySettings(ProxySettings proxySettings, AwsSyncClientBuilder<?, ?> clientBuilder, boolean trustAllCerts) {
        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        if (proxySettings != null && proxySettings.hasProxy()) {
            // The scheme is always http, with host and port joined by a colon; URI.create throws
            // IllegalArgumentException if the host makes that string an invalid URI.
            ProxyConfiguration.Builder proxy = ProxyConfiguration.builder().endpoint(URI.create("http://" + proxySettings.host + ":" + proxySettings.port));
            if (proxySettings.hasAuthentication()) {
                proxy.username(proxySettings.username).password(proxySettings.password);
            }
            httpClientBuilder.proxyConfiguration(proxy.build());
        }
        if (trustAllCerts) {
            httpClientBuilder.tlsTrustManagersProvider(() -> new TrustManager[]{TRUST_ALL_CERTS});
        }
        // Attached even when neither proxy nor trust override applies, so this builder always
        // replaces the HTTP client builder the SDK client had.
        clientBuilder.httpClientBuilder(httpClientBuilder);
    }

    static TrustManager TRUST_ALL_CERTS = new X509TrustManager() {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[]{};
        }
    };
}
