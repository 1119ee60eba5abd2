/*
 * Stand-in for the client of the maker's key-value database, which can't be had here. Database N
 * is the folder N under the folder named by the system property dbase.dir (default "dbase" in the
 * working directory); a record is a file named by the hex of its key, holding the value bytes, and
 * its expiry, where it has one, is the epoch seconds written in a file beside it ending ".expiry".
 * A record whose expiry is now or past is neither listed nor read.
 */
package com.caltarex.dbase.api;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;

public class FastCache {

  static final String EXPIRY_SUFFIX = ".expiry";

  private static final SecureRandom random = new SecureRandom();

  /** The value stored under key, or null where there is none. */
  public byte[] get(int database, byte[] key) throws IOException {
    Path record = record(database, key);
    return Files.exists(record) && !expired(record) ? Files.readAllBytes(record) : null;
  }

  /** Stores value under a new key, unique in that database, expiring at expiry (epoch seconds). */
  public byte[] getKey(int database, int maxKeySize, byte[] value, int expiry) throws IOException {
    Files.createDirectories(folder(database));
    byte[] key = new byte[maxKeySize];
    while (true) {
      random.nextBytes(key);
      Path record = record(database, key);
      try {
        Files.createFile(record);
      } catch (FileAlreadyExistsException e) {
        continue;
      }
      Files.writeString(expiryOf(record), Integer.toString(expiry));
      Files.write(record, value);
      return key;
    }
  }

  /** Stores value under key with no expiry, as the management host sets its settings. */
  public void put(int database, byte[] key, byte[] value) throws IOException {
    Files.createDirectories(folder(database));
    Path record = record(database, key);
    Files.deleteIfExists(expiryOf(record));
    Files.write(record, value);
  }

  static Path folder(int database) {
    return Paths.get(System.getProperty("dbase.dir", "dbase"), Integer.toString(database));
  }

  static boolean expired(Path record) throws IOException {
    Path expiry = expiryOf(record);
    return Files.exists(expiry) && Long.parseLong(Files.readString(expiry).trim()) <= System.currentTimeMillis() / 1000;
  }

  private static Path record(int database, byte[] key) {
    return folder(database).resolve(HexFormat.of().formatHex(key));
  }

  private static Path expiryOf(Path record) {
    return record.resolveSibling(record.getFileName() + EXPIRY_SUFFIX);
  }
}
