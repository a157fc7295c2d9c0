/*
 * Builds a string cache key from a Row's project, feature store, subject and feature group ids,
 * and parses such a string back into its parts. The ids live in a map keyed by SubKey. getKey
 * joins them with underscores in the enum's declared order, and the parsing constructor assigns
 * split parts in that same order.
 */
package com.ixlenex.onlinefs.hopsworks;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.ixlenex.onlinefs.handler.Row;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class HopsworksCacheKey {
  private static final String separator = "_";
  /**
   * Declaration order is the key format: getKey writes parts in this order, and the string
   * constructor maps the i-th part to the i-th constant.
   */
  public enum SubKey {
    PROJECT_ID, FEATURE_STORE_ID, SUBJECT_ID, FEATURE_GROUP_ID
  }
  
  private final Map<SubKey, String> keys = Maps.newHashMap();
  
  /**
   * Assigns parts by position and turns the literal "null" back into a real null, matching how
   * getIdString writes a missing id. For example, "5_7_null_12" gives PROJECT_ID "5",
   * FEATURE_STORE_ID "7", SUBJECT_ID null and FEATURE_GROUP_ID "12".
   */
  private HopsworksCacheKey(String key){
    String[] parts = key.split(separator);
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].equals("null")) {
        keys.put(SubKey.values()[i], null);
      } else {
        keys.put(SubKey.values()[i], parts[i]);
      }
    }
  }
  
  public HopsworksCacheKey(Row row){
    keys.put(SubKey.PROJECT_ID, getIdString(row.getProjectId()));
    keys.put(SubKey.FEATURE_STORE_ID, getIdString(row.getFeatureStoreDto().getFeaturestoreId()));
    keys.put(SubKey.SUBJECT_ID, getIdString(row.getSubjectId()));
    keys.put(SubKey.FEATURE_GROUP_ID, getIdString(row.getFeatureGroupId()));
  }
  
  /**
   * String.format writes a null id as "null" rather than failing.
   */
  private String getIdString(Integer id) {
    return String.format("%d", id);
  }

  public String getKey() {
    return Joiner.on(separator).join(Arrays.stream(SubKey.values())
      .map(keys::get)
      .collect(Collectors.toList()));
  }
  
  public String getSubKey(SubKey subKey) {
    return keys.get(subKey);
  }
  
  public static HopsworksCacheKey parseKey(String key) {
    return new HopsworksCacheKey(key);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HopsworksCacheKey cacheKey = (HopsworksCacheKey) o;
    return Objects.equals(separator, HopsworksCacheKey.separator) && Objects.equals(keys, cacheKey.keys);
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(separator, keys);
  }
}
