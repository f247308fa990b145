package com.gallaza.stub;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The server side of the charge server's frames: reads what its RequestEncoder writes and writes
 * what its ResponseDecoder reads. Every frame is [0x91201314][length][body];
 * a request body is sn, time (double), object type, auth code (FNV of the rest), module, cmd, value;
 * a response body is sn, object type, module, cmd, time (double), status, value.
 */
class FrameCodec implements ProtocolCodecFactory {

    static final int HEADER_ID = 0x91201314;

    /** One decoded request or one response to encode; the value is still in bytes. */
    static class Frame {
        final int sn, module, cmd, objectType;
        final byte[] value;

        Frame(int sn, int module, int cmd, int objectType, byte[] value) {
            this.sn = sn;
            this.module = module;
            this.cmd = cmd;
            this.objectType = objectType;
            this.value = value;
        }
    }

    private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            if (in.remaining() < 8) {
                return false;
            }
            in.mark();
            if (in.getInt() != HEADER_ID) {
                throw new ProtocolDecoderException("bad frame header");
            }
            int len = in.getInt();
            if (in.remaining() < len) {
                in.reset();
                return false;
            }
            int sn = in.getInt();
            in.getDouble();
            int objectType = in.getInt();
            int authCode = in.getInt();
            byte[] rest = new byte[len - 20];
            in.get(rest);
            if (fnvHash(rest) != authCode) {
                throw new ProtocolDecoderException("bad auth code, sn " + sn);
            }
            IoBuffer body = IoBuffer.wrap(rest);
            int module = body.getInt();
            int cmd = body.getInt();
            byte[] value = new byte[body.remaining()];
            body.get(value);
            out.write(new Frame(sn, module, cmd, objectType, value));
            return true;
        }
    };

    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
            Frame f = (Frame) message;
            IoBuffer buf = IoBuffer.allocate(36 + f.value.length);
            buf.putInt(HEADER_ID).putInt(28 + f.value.length);
            buf.putInt(f.sn).putInt(f.objectType).putInt(f.module).putInt(f.cmd);
            buf.putDouble(System.currentTimeMillis()).putInt(0).put(f.value);
            buf.flip();
            out.write(buf);
        }
    };

    /** 32-bit FNV-1, as the client signs its requests. */
    static int fnvHash(byte[] data) {
        int hash = 0x811C9DC5;
        for (byte b : data) {
            hash = (hash * 0x01000193) ^ (b & 0xFF);
        }
        return hash;
    }

    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

}
