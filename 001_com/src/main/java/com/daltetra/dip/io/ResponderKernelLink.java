/*
 * Kernel link that sends commands and waits for typed replies, and generates a secret when none is
 * given. Each public execute method builds its call through one private executeAsync. That method
 * puts together a SocketBlockLinkInteraction and starts it at once. The synchronous variants call
 * the returned callable straight away, so they block until the reply arrives.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ResponderKernelLink extends SecretProtectedKernelLink {
    public ResponderKernelLink(String secret, PortRangeParams portRangeParams) throws IOException {
        super(secret, portRangeParams);
    }

    public ResponderKernelLink(PortRangeParams portRangeParams) throws IOException {
        // The secret comes from SecretKeyGenerator with an argument of 16; getSecret exposes it
        // for the peer to echo back.
        super(SecretKeyGenerator.generate(16), portRangeParams);
    }

    public ResponderKernelLink(String secret) throws IOException {
        super(secret);
    }

    public ResponderKernelLink() throws IOException {
        super(SecretKeyGenerator.generate(16));
    }

    public <TReq, TResp> TResp execute(TReq command, Class<? extends TResp> clazz) throws IOException {
        // A null message means no exception-if-null message is set, because the private builder
        // only applies non-blank text.
        return executeAsync(command, clazz, null).call();
    }

    public <TReq, TResp> TResp execute(TReq command, TypeToken<? extends TResp> clazz) throws IOException {
        return executeAsync(command, clazz, null).call();
    }

    public <TReq> String executeString(TReq command) throws IOException {
        return executeStringAsync(command, null).call();
    }

    public <TReq, TResp> TResp execute(TReq command, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, clazz, exceptionIfNullMessage).call();
    }

    /**
     * The returned callable only waits for the result: the request has already been started by the
     * time this returns.
     */
    public <TReq, TResp> SingleCommandKernelLink.IOCallable<TResp> executeAsync(TReq command, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, clazz, null, false, exceptionIfNullMessage);
    }
    
    public <TReq, TResp> SingleCommandKernelLink.IOCallable<TResp> executeAsync(TReq command, TypeToken<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, null, clazz, false, exceptionIfNullMessage);
    }
    public <TReq> SingleCommandKernelLink.IOCallable<String> executeStringAsync(TReq command, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, null, null, true, exceptionIfNullMessage);
    }

     /**
      * The expectation is picked in order: a Class first, then a TypeToken, then a plain string.
      * When none of these is given, no expectation is set. A null request is simply not attached,
      * and a blank exception-if-null message is ignored.
      */
     private <TReq, TResp> SingleCommandKernelLink.IOCallable<TResp> executeAsync(TReq req, Class<? extends TResp> clazz, TypeToken<? extends TResp> typeToken, boolean isString, String exceptionIfNullMessage) throws IOException {
        SocketBlockLinkInteraction<TResp> interaction = newInteraction();
        if (StringUtils.isNotBlank(exceptionIfNullMessage)) {
            interaction.withExceptionIfNullMessage(exceptionIfNullMessage);
        }
        if (req != null) {
            interaction.withRequest(req);
        }
        if (clazz != null) {
            interaction.expectsObject(clazz);
        } else if(typeToken != null) {
            interaction.expectsObject(typeToken);
        } else if (isString) {
            interaction.expectsString();
        }

        // Started here, before the callable is returned, so a caller may do other work before
        // calling call().
        final SocketBlockLinkInteraction.AsyncResult<TResp> execution = interaction.executeAsync();
        
        return new SingleCommandKernelLink.IOCallable<TResp>() {
            @Override
            public TResp call() throws IOException {
                return execution.get();
            }
        };
    }
}
