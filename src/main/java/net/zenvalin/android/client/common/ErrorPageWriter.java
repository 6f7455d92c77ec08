package net.zenvalin.android.client.common;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.zenvalin.store.StringHolder;

import org.apache.http.entity.ContentProducer;

/**
 * Writes the HTML page of a media request the proxy can't serve, naming the requested media.
 */
class ErrorPageWriter implements ContentProducer {
    final MediaRequestHandler handler;
    private final StringHolder message;

    ErrorPageWriter(MediaRequestHandler handler, StringHolder message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        String text = (message != null && message.text != null) ? message.text : "";
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write("<html><body><h1>File ");
        writer.write(TextUtils.htmlEncode(text));
        writer.write(" not found</h1></body></html>");
        writer.flush();
    }
}
