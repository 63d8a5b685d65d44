package com.jalrolia.utils;

/**
 * A javax.activation DataSource over a byte array with the given content type.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource {

    public ByteArrayDataSource(byte[] data, String type) {
        super(data, type);
    }
}
