package org.gartelix.ime;

public final class R {
  public static final class xml { public static final int input_method = 0x7F010000; }
}
