/*
 * Extends BouncyCastle's typed stream so that content read through this package can be copied out
 * in one call, either to a named file or to an open stream.
 */
package com.lorvatix.util.pki.cms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.util.io.Streams;

/**
 * 带内容类型的数据流（BouncyCastle CMSTypedStream），另可把内容读出到文件或输出流。
 */
public class CMSTypedStream extends org.bouncycastle.cms.CMSTypedStream {
    /**
     * 32 KiB read buffer for every wrapped stream.
     */
    private static final int BUF_SIZE = 32 * 1024;

    public CMSTypedStream(String oid, InputStream in, int bufSize) {
        super(oid, in, bufSize);
    }

    static CMSTypedStream wrap(org.bouncycastle.cms.CMSTypedStream stream) {
        if (stream == null) {
            return null;
        }
        // Rebuilds the stream from the dotted content-type OID and the same content stream, so
        // reading the wrapper consumes the original.
        return new CMSTypedStream(stream.getContentType().getId(), stream.getContentStream(), BUF_SIZE);
    }

    /**
     * 读出全部内容写入文件。
     */
    public void drain(String fileName) throws IOException {
        OutputStream out = new FileOutputStream(fileName);
        try {
            drain(out);
        } finally {
            out.close();
        }
    }

    /**
     * 读出全部内容写入输出流（不关闭该输出流）。
     */
    public void drain(OutputStream out) throws IOException {
        InputStream in = getContentStream();
        Streams.pipeAll(in, out);
        in.close();
    }
}
