/*
 * Holds a deserialized JSON response whose record sits under one of several kind-named keys, and
 * getRecord returns whichever one is set.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.mobile.record.Intraday;
import com.belnovel.mobile.record.Nutrition;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Sleep;
import com.belnovel.mobile.record.Weight;

final class SingleRecordResponse {


  /**
   * Each JSON key maps to its own typed field, which stays null when that key is absent.
   */
  @Expose @SerializedName("biometrics") private Biometrics biometrics = null;
  @Expose @SerializedName("diabetes") private Diabetes diabetes = null;
  @Expose @SerializedName("routine") private Routine routine = null;
  @Expose @SerializedName("nutrition") private Nutrition nutrition = null;
  @Expose @SerializedName("fitness") private Fitness fitness = null;
  @Expose @SerializedName("weight") private Weight weight = null;
  @Expose @SerializedName("sleep") private Sleep sleep = null;
  @Expose @SerializedName("intraday") private Intraday intraday = null;
  /**
   * Has no JSON key annotation and is checked only after all eight typed fields.
   */
  private Record otherTypeRecord;

  /**
   * Checks the fields in this fixed order and returns the first non-null, so "biometrics" wins
   * over "sleep" if both are present. Returns null when none are set.
   */
  public Record getRecord() {
    if (biometrics != null) return biometrics;
    if (diabetes != null) return diabetes;
    if (routine != null) return routine;
    if (nutrition != null) return nutrition;
    if (fitness != null) return fitness;
    if (weight != null) return weight;
    if (sleep != null) return sleep;
    if (intraday != null) return intraday;
    if (otherTypeRecord != null) return otherTypeRecord;
    return null;
  }
}
