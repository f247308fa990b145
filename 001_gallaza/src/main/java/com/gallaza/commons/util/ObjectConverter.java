/*
 * Turns objects into bytes and back in two formats, Java serialization and AMF3, with one writer
 * and one reader for each. Every method catches any exception, logs it and returns null. A caller
 * therefore cannot tell a failed conversion from a reader that decoded a stored null.
 */
package com.gallaza.commons.util;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对象与字节数组互转：数据类型 1 为 Java 序列化，0 为 AMF3。转换失败时记录日志并返回 null
 */
public class ObjectConverter {

    private static final Logger log = LoggerFactory.getLogger(ObjectConverter.class);

    public static byte[] object2ByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            // Closing flushes the stream's buffer into bos, so it must come before toByteArray.
            out.close();
            return bos.toByteArray();
        } catch (Exception e) {
            log.error("Java 序列化失败", e);
            return null;
        }
    }

    public static Object byteArray2Object(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                // Closed in finally, so a failing readObject still releases the stream before the
                // outer catch logs it.
                in.close();
            }
        } catch (Exception e) {
            log.error("Java 反序列化失败", e);
            return null;
        }
    }

    public static byte[] asObject2ByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A fresh context per call, so no state carries over between conversions.
            Amf3Output out = new Amf3Output(new SerializationContext());
            out.setOutputStream(bos);
            out.writeObject(obj);
            // Pushes buffered AMF3 output into bos before its bytes are taken.
            out.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            log.error("AMF3 序列化失败", e);
            return null;
        }
    }

    public static Object byteArray2ASObject(byte[] bytes) {
        try {
            Amf3Input in = new Amf3Input(new SerializationContext());
            // Reads only the first AMF3 value; any bytes after it are ignored.
            in.setInputStream(new ByteArrayInputStream(bytes));
            return in.readObject();
        } catch (Exception e) {
            log.error("AMF3 反序列化失败", e);
            return null;
        }
    }

}
