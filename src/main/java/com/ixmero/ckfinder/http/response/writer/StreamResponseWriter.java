/*
 * Copies InputStream bodies unchanged to the servlet output stream after copying headers and
 * status. No content type is set here, so it must come from the entity headers.
 */
package com.ixmero.ckfinder.http.response.writer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.http.ResponseEntity;

public class StreamResponseWriter extends ResponseWriter {

  @Override
  public boolean canWrite(Class<?> clazz) {
      return InputStream.class.isAssignableFrom(clazz);
  }

  @Override
  public void write(ResponseEntity responseEntity, HttpServletResponse response) throws Exception {
      Object body = responseEntity.getBody();

      if (!(body instanceof InputStream)) {
          throw new IllegalArgumentException("Unsupported type");
      }

      // Headers and status are set before the output stream is written, since writing body data
      // can commit the response.
      writeHeaders(responseEntity.getHeaders(), response);
      response.setStatus(responseEntity.getStatusCodeValue());

      // The body stream is closed also when writing fails.
      try (InputStream in = (InputStream) body; OutputStream out = response.getOutputStream()) {
          // Copies in 4096-byte chunks until read signals the end of the stream.
          byte[] buffer = new byte[4096];
          int length;
          while ((length = in.read(buffer)) > 0) {
              out.write(buffer, 0, length);
          }

          out.flush();
      }
  }
}
