package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility helper functions for manipulating data from the MoPub ad system.
 */
public class MoPubUtils {

    private static final String KEYWORDS_SEPARATOR = ",";

    private static final String KEY_VALUE_SEPARATOR = ":";

    /**
     * Converts a map to a MoPub keyword string.
     *
     * @param keywordsMap String Map of keywords.
     * @return A comma separated string of keyword key-value pairs
     *         in the format "key1:value1,key2:value2, ..., keyX:valueX".
     */
    public static String convertMapToMoPubKeywords(Map<String, String> keywordsMap) {
        // A null map gives null, but an empty map gives "" because the loop appends nothing.
        if (keywordsMap == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Pair order follows the map's key iteration order, so a HashMap gives no fixed order. A
        // null value is appended as the text "null". Separators inside keys or values are not
        // escaped.
        for (String key : keywordsMap.keySet()) {
            builder.append(key);
            builder.append(KEY_VALUE_SEPARATOR);
            builder.append(keywordsMap.get(key));
            builder.append(KEYWORDS_SEPARATOR);
        }
        // Removes the trailing separator, e.g. "a:1,b:2," becomes "a:1,b:2". The length check
        // keeps an empty map from deleting at index -1.
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }

        return builder.toString();
    }

    /**
     * Converts a MoPub keyword string to a Map.
     *
     * @param mopubKeywords A comma separated string of keyword key-value pairs
     *         in the format "key1:value1,key2:value2".
     * @return A String HashMap of keywords.
     */
    public static Map<String, String> convertMoPubKeywordsToMap(String mopubKeywords) {
        // Null or "" gives null rather than an empty map. A string with no valid pairs gives an
        // empty map.
        if (mopubKeywords == null || mopubKeywords.isEmpty()) {
            return null;
        }
        Map<String, String> keywordsMap = new HashMap<>();

        // String.split drops trailing empty entries, and the isEmpty check below skips empty
        // entries such as the one in "a:1,,b:2".
        String[] keywords = mopubKeywords.split(KEYWORDS_SEPARATOR);
        for (String keyword : keywords) {
            if (!TextUtils.isEmpty(keyword) && keyword.contains(KEY_VALUE_SEPARATOR)) {
                // Only entries that split into exactly two parts are kept. "a:b:c" (3 parts) and
                // "a:" (trailing empty part dropped, 1 part) are skipped, but ":b" keeps the key
                // "". For a repeated key, the later value wins.
                String[] pair = keyword.split(KEY_VALUE_SEPARATOR);
                if (pair.length == 2) {
                    keywordsMap.put(pair[0], pair[1]);
                }
            }
        }

        return keywordsMap;
    }

    /**
     * Extracts a keyword pair using the given keyword key from the given keywords string.
     *
     * @param keywords A keywords string in the format
     *         "keyword1key:keyword1value,keyword2key:keyword2value,keyword3key:keyword3value".
     * @param keywordKey The keyword key to find in the given keywords string.
     * @return A pair in the format "keyword:value" for the given key if found in the given
     *         keywords string. Null, otherwise.
     */
    public static String extractKeywordPairFromString(String keywords, String keywordKey) {
        if (isEmpty(keywords) || isEmpty(keywordKey)) {
            return null;
        }

        try {
            // Takes the first pair whose whole key matches, not the key inside a longer key or a
            // value. A separator put in front of the string shifts its indices by the one the
            // match's separator takes, so the index found is the key's start in keywords. For
            // "x:1,hb_size:320x50" and "hb_size", the result is "hb_size:320x50".
            int keywordKeyStartIndex = (KEYWORDS_SEPARATOR + keywords)
                    .indexOf(KEYWORDS_SEPARATOR + keywordKey + KEY_VALUE_SEPARATOR);
            if (keywordKeyStartIndex != -1) {
                int keywordPairEndIndex = keywords.indexOf(KEYWORDS_SEPARATOR, keywordKeyStartIndex);
                // The last pair has no trailing separator, so the pair ends at the end of the
                // string.
                if (keywordPairEndIndex == -1) {
                    keywordPairEndIndex = keywords.length();
                }

                return keywords.substring(keywordKeyStartIndex, keywordPairEndIndex);
            }
        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    /**
     * Returns true if the given string is null or empty.
     *
     * @param keywords String to validate.
     * @return True if the given string is null or empty.
     */
    public static boolean isEmpty(CharSequence keywords) {
        return keywords == null || keywords.length() == 0;
    }

    /**
     * Joins a collection of Strings into a comma-separated CharSequence.
     *
     * @param values An iterable of Strings to join.
     * @return A comma-separated string concatenating the elements of
     *         values.
     */
    public static String joinKeywords(Iterable<String> values) {
        if (values == null) {
            return null;
        }

        // An empty iterable gives "", not null.
        return TextUtils.join(KEYWORDS_SEPARATOR, values);
    }

    /**
     * Joins a MoPub keywords string with a collection of Strings into a comma-separated
     * CharSequence. Key pairs in the MoPub keywords string will be appended to the beginning
     * of the given iterable.
     *
     * @param mopubKeywords A MoPub keywords comma separated string in the format "key:value,key:value, ..., key:value".
     * @param values An iterable of Strings to join.
     * @return A comma-separated concatenation of the MoPub keyword pairs and elements of
     *         the values iterable.
     */
    public static String joinKeywords(String mopubKeywords, Iterable<String> values) {
        // When values is null, the inner call returns null and mopubKeywords is returned
        // unchanged.
        return joinKeywords(mopubKeywords, joinKeywords(values));
    }

    /**
     * Joins a MoPub keywords string with a String comprised of comma-separated values.
     *
     * @param mopubKeywords A MoPub keywords comma separated string in the format "key:value,key:value, ..., key:value".
     * @param valuesString A comma-separated string of values
     *         in the format "value1,value2, ..., valueX".
     * @return A comma-separated concatenation of the MoPub keyword pairs and the comma-separated
     *         values string.
     */
    public static String joinKeywords(String mopubKeywords, String valuesString)
    {
        // Null and "" count as empty here. If both inputs are empty, valuesString is returned as
        // is, so the result may be null or "".
        if(TextUtils.isEmpty(mopubKeywords))
        {
            return valuesString;
        }
        if(TextUtils.isEmpty(valuesString))
        {
            return mopubKeywords;
        }

        return new StringBuilder(mopubKeywords).append(KEYWORDS_SEPARATOR).append(valuesString).toString();
    }
}
