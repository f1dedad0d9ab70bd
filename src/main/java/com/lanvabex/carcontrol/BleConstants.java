/*
 * Holds shared constants: two string keys and five GATT UUIDs. The UUIDs are one service and four
 * characteristics, each a 16-bit short value ACC0 to ACC4 on the standard Bluetooth base UUID.
 */
package com.lanvabex.carcontrol;

import java.util.UUID;

public class BleConstants {
	public static String CAR_ID_KEY  = "carid";
	public static String BT_ADDR_KEY = "btaddr";

   public static final UUID UUID_SERVICE =
               UUID.fromString("0000ACC0-0000-1000-8000-00805F9B34FB");

   public static final UUID UUID_CHAR_1  =
               UUID.fromString("0000ACC1-0000-1000-8000-00805F9B34FB");

   public static final UUID UUID_CHAR_2  =
               UUID.fromString("0000ACC2-0000-1000-8000-00805F9B34FB");

   public static final UUID UUID_CHAR_3  =
               UUID.fromString("0000ACC3-0000-1000-8000-00805F9B34FB");

   public static final UUID UUID_CHAR_4  =
               UUID.fromString("0000ACC4-0000-1000-8000-00805F9B34FB");
}
