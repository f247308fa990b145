/*
 * MINA cumulative decoder that splits the incoming byte stream into frames and turns each into a
 * Response. It scans for the int frame marker and reads an int body length. When the body has not
 * fully arrived, it stores the length in a per-session Context so the next call reads the body
 * without rereading the header. decodeBuffer parses each body into sn, object type, module, cmd,
 * time and status, and converts any trailing bytes into the response value.
 */
package com.gallaza.commons.socket.client;

import com.gallaza.commons.socket.Response;
import com.gallaza.commons.util.ObjectConverter;

import java.nio.charset.Charset;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResponseDecoder extends CumulativeProtocolDecoder {

    enum DecoderState {
        WAITING_FOR_DATA,
        READY
    }

    private static final Logger log = LoggerFactory.getLogger(ResponseDecoder.class);

    public static final Charset charset = Charset.forName("UTF-8");

    /**
     * Instance field, so the stored context is tied to both the session and this decoder instance.
     */
    private final AttributeKey DECODER_CONTEXT = new AttributeKey(ResponseDecoder.class, "context");

    /**
     * Marker plus length: two 4-byte ints ahead of every body.
     */
    public static final int PACKAGE_HEADER_LEN = 8;
    public static final int PACKAGE_HEADER_ID  = 0x91201314;

    /**
     * Fixed body header of sn, objectType, module, cmd and status as 4-byte ints plus an 8-byte
     * double time: 4*5+8 = 28 bytes.
     */
    private static final int HEADER_LEN = 28;

    /**
     * The decoder context for holding sub state, etc.
     *
     */
    private static class Context {

        public int          bytesNeeded = 0;
        public DecoderState state = DecoderState.WAITING_FOR_DATA;

        public Context(int bytesNeeded, DecoderState state) {
            this.bytesNeeded = bytesNeeded;
            this.state = state;
        }
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        Context ctx = (Context) session.getAttribute(DECODER_CONTEXT);

        // A pending context means an earlier call already consumed the 8 header bytes and returned
        // false, leaving the buffer at the body start. It keeps returning false until bytesNeeded
        // bytes are present.
        if ((ctx != null) && (ctx.state == DecoderState.WAITING_FOR_DATA)) {
            if (in.remaining() < ctx.bytesNeeded) {
                return false;
            }
            byte[] buffer = new byte[ctx.bytesNeeded];
            in.get(buffer);
            Response res = decodeBuffer(buffer, session);
            if (res != null) {
                out.write(res);
            }
            ctx.state = DecoderState.READY;
            // Removing the context sends the next call back to marker scanning.
            session.removeAttribute(DECODER_CONTEXT);
            return true;
        }

        while (in.remaining() >= PACKAGE_HEADER_LEN) {
            in.mark();
            // On a mismatch the buffer is reset to the mark and advanced one byte, so the decoder
            // resynchronises byte by byte; two junk bytes before a frame cost two iterations.
            if (in.getInt() == PACKAGE_HEADER_ID) {
                int len = in.getInt();
                // Lengths outside 1..65535 are logged with the 8 header bytes left consumed.
                // Returning true makes the base class call doDecode again on what remains.
                if (len > 0 && len < 65536) {
                    if (in.remaining() < len) {
                        ctx = new Context(len, DecoderState.WAITING_FOR_DATA);
                        session.setAttribute(DECODER_CONTEXT, ctx);
                        return false;
                    }
                    byte[] buffer = new byte[len];
                    in.get(buffer);
                    Response res = decodeBuffer(buffer, session);
                    if (res != null) {
                        out.write(res);
                    }
                    // Returning true after one frame lets CumulativeProtocolDecoder loop for
                    // further frames in the same buffer.
                    return true;
                } else {
                    log.error("Body length: {} invalid.", len);
                    return true;
                }
            } else {
                in.reset();
                in.get();
            }
        }

        // With fewer than 8 bytes left, the base class keeps them for the next read.
        return false;
    }

    protected Response decodeBuffer(byte[] buffer, IoSession session) {
        int bufferSize = buffer.length;
        // A body shorter than 28 bytes yields no Response and is dropped after logging.
        if (bufferSize < HEADER_LEN) {
            log.error("Resolving protocol error, bufferSize less than HEADER_LEN [bufferSize: {}, HEADER_LEN: {}]",
                    bufferSize,
                    HEADER_LEN);
            return null;
        }

        IoBuffer input = IoBuffer.wrap(buffer);
        try {
            int sn = input.getInt();
            int objectType = input.getInt();
            int module = input.getInt();
            int cmd = input.getInt();
            double time = input.getDouble();
            int status = input.getInt();

            if (log.isDebugEnabled()) {
                log.debug("SN:{} MOD:{} CMD:{} - {}",
                        sn,
                        module,
                        cmd,
                        new Date((long) time));
            }

            Response res = new Response(sn, module, cmd, objectType, status);

            // Bytes past the 28-byte header form the value; a 40-byte body leaves a 12-byte
            // payload. If conversion yields null, the Response is still emitted with a null value.
            if (bufferSize > HEADER_LEN) {
                byte[] b = new byte[bufferSize - HEADER_LEN];
                input.get(b);
                Object obj = transferObject(module, cmd, objectType, b);
                if (obj == null) {
                    log.error("Resolving protocol error: [sn: {}, module: {}, cmd: {}]", sn, module, cmd);
                }
                res.setValue(obj);
            }

            return res;
        } catch (Exception ex) {
            log.error("decodeBuffer error: " + ex);
        } finally {
            input.clear();
            input = null;
        }
        return null;
    }

    protected Object transferObject(int module, int cmd, int objectType, byte[] b) {
        if (objectType == 0) {
            return ObjectConverter.byteArray2ASObject(b);
        } else {
            return ObjectConverter.byteArray2Object(b);
        }
    }

}
