/*
 * Maps internal effect identifiers to the names shown for them, for example "bars" to "Dash". The
 * map is filled once in a static initializer and exposed read-only.
 */
package com.elmeno.legend.datas;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Effects {

    /**
     * Keys are lowercase ids, and a lookup for an unknown id returns null. Because the map is
     * wrapped as unmodifiable, put or remove throws UnsupportedOperationException.
     */
    public static final Map<String, String> marketMap;
    static {
        HashMap<String, String> tmpMarketMap = new HashMap<>();

        tmpMarketMap.put("bars", "Dash");
        tmpMarketMap.put("blink", "Blink");
        tmpMarketMap.put("cascade", "Point Blank");
        tmpMarketMap.put("cross", "Lines");
        tmpMarketMap.put("dandy", "Cast");
        tmpMarketMap.put("falling", "Trailer");
        tmpMarketMap.put("focus", "Focus");
        tmpMarketMap.put("framed", "Framed");
        tmpMarketMap.put("hatches", "Daring");
        tmpMarketMap.put("stopmo", "Stopmo");
        tmpMarketMap.put("initial", "Letter");
        tmpMarketMap.put("label", "Tag");
        tmpMarketMap.put("layered", "Joy");
        tmpMarketMap.put("masking", "Mask");
        tmpMarketMap.put("meme", "Meme");
        tmpMarketMap.put("mtv", "Trend");
        tmpMarketMap.put("number", "Number");
        tmpMarketMap.put("quote", "Quoted");
        tmpMarketMap.put("radical", "Display");
        tmpMarketMap.put("slicing", "Sliced");
        tmpMarketMap.put("spatter", "Splash");
        tmpMarketMap.put("whoosh", "In & Out");

        // Wrapping happens after every entry is added, and the temporary HashMap is not reachable
        // anywhere else.
        marketMap = Collections.unmodifiableMap(tmpMarketMap);
    }
}
