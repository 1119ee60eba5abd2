/*
 * Stand-in for the connection class of the maker's key-value database, which can't be had here.
 * It reads the folder store that FastCache describes, one database per connection.
 */
package com.caltarex.dbase.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Vector;
import java.util.stream.Stream;

public class DbaseLib {

  private final int database;
  private FastCache cache = null;

  public DbaseLib(int database) {
    this.database = database;
  }

  public void connect() {
    cache = new FastCache();
  }

  /** Every key of the database whose expiry has not come; the callers pass null for all keys. */
  public Vector<byte[]> list(byte[] filter) throws IOException {
    Vector<byte[]> keys = new Vector<>();
    Path folder = FastCache.folder(database);
    if (!Files.isDirectory(folder)) {
      return keys;
    }
    try (Stream<Path> records = Files.list(folder)) {
      for (Path record : (Iterable<Path>) records::iterator) {
        String name = record.getFileName().toString();
        if (!name.endsWith(FastCache.EXPIRY_SUFFIX) && !FastCache.expired(record)) {
          keys.add(HexFormat.of().parseHex(name));
        }
      }
    }
    return keys;
  }

  public byte[] get(byte[] key) throws IOException {
    return cache.get(database, key);
  }

  public void disconnect() {
    cache = null;
  }
}
