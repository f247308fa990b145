/*
 * Supplies the client side's MINA codec pair.
 */
package com.gallaza.commons.socket.client;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 客户端编解码：发送 Request，接收 Response
 */
public class ClientCodecFactory implements ProtocolCodecFactory {

    /**
     * Created once and returned for every session, so all sessions share these two instances.
     */
    private final RequestEncoder encoder = new RequestEncoder();
    private final ResponseDecoder decoder = new ResponseDecoder();

    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }

}
