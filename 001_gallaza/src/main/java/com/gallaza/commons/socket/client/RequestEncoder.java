/*
 * MINA client encoder that turns outgoing messages into bytes. IoBuffers pass through unchanged
 * and raw byte arrays are sent as they are without framing. Request objects are serialised and
 * wrapped in a frame of an int marker, an int body length and the body. The body carries sn, send
 * time, object type and a hash check code ahead of module, cmd and the serialised value. The
 * marker and header-length constants are shared with ResponseDecoder, so both ends frame alike.
 */
package com.gallaza.commons.socket.client;

import com.gallaza.commons.socket.Request;
import com.gallaza.commons.util.HashAlgorithms;
import com.gallaza.commons.util.ObjectConverter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestEncoder extends ProtocolEncoderAdapter {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        if (message == null) {
            return;
        }
        if (message instanceof IoBuffer) {
            out.write(message);
        } else if (message instanceof byte[]) {
            byte[] bytes = (byte[]) message;
            IoBuffer buffer = IoBuffer.allocate(bytes.length);
            buffer.setAutoExpand(true);
            buffer.put(bytes);
            buffer.flip();
            out.write(buffer);
        } else {
            // Anything other than a Request makes encodeRequest return null, and then nothing is
            // written.
            IoBuffer buf = transform(message);
            if (buf != null) {
                out.write(buf);
            }
        }
    }

    public IoBuffer transform(final Object message) {
        byte[] bytes = encodeRequest(message);
        if (bytes != null) {
            int msgLen = bytes.length;
            // Initial capacity is body length plus the 8 frame-header bytes; a 40-byte body gives
            // a 48-byte frame.
            IoBuffer buf = IoBuffer.allocate(msgLen + ResponseDecoder.PACKAGE_HEADER_LEN);
            buf.setAutoExpand(true);
            buf.putInt(ResponseDecoder.PACKAGE_HEADER_ID);
            buf.putInt(msgLen);
            buf.put(bytes);
            buf.flip();
            return buf;
        } else {
            return null;
        }
    }

    protected byte[] encodeRequest(Object message) {
        if (message instanceof Request) {
            Request req = (Request) message;
            // Overwrites the request's time with the moment of sending, in epoch milliseconds,
            // which is later written as a double.
            req.setTime(System.currentTimeMillis());
            IoBuffer buf = IoBuffer.allocate(1024);
            buf.setAutoExpand(true);

            try {
                buf.putInt(req.getModule());
                buf.putInt(req.getCmd());
                if (req.getValue() != null) {
                    byte[] bytes = transferByteArray(req.getModule(), req.getCmd(), req.getObjectType(),
                            req.getValue());
                    buf.put(bytes);
                }

                // Copies out the module, cmd and value bytes written so far, with position marking
                // their end. They can then be hashed and placed after the header in the same
                // buffer once it is cleared.
                byte[] bytes = new byte[buf.position()];
                buf.rewind();
                buf.get(bytes);

                buf.clear();
                // The check code covers only module, cmd and value, not sn, time or object type.
                // Body layout is sn 4, time 8, objectType 4, authCode 4, then module 4, cmd 4 and
                // the value, so a request with no value is 28 bytes.
                int authCode = HashAlgorithms.fnvHash(bytes);
                buf.putInt(req.getSn());
                buf.putDouble(req.getTime());
                buf.putInt(req.getObjectType());
                buf.putInt(authCode);
                buf.put(bytes);
                bytes = new byte[buf.position()];
                buf.rewind();
                buf.get(bytes);
                return bytes;
            } catch (Exception ex) {
                log.error("ERROR", ex);
            } finally {
                buf.clear();
                buf = null;
            }
        }
        return null;
    }

    /**
     * objectType 0 selects asObject2ByteArray and any other value selects object2ByteArray.
     * ResponseDecoder.transferObject makes the matching reverse choice.
     */
    protected byte[] transferByteArray(int module, int cmd, int objectType, Object obj) {
        if (objectType == 0) {
            return ObjectConverter.asObject2ByteArray(obj);
        } else {
            return ObjectConverter.object2ByteArray(obj);
        }
    }

}
