/*
 * Decrypts an encrypted location column with a UDF, reads JSON fields from the decrypted text into
 * typed columns, and left-joins the device, stop point and route tables to add their keys.
 * withDecryptedLocationColumns must run first, because it creates DEVICE_ID, BUS_ID, FACILITY_ID,
 * STOP_POINT_ID and LINE_ROUTE_ID, which the joins match on.
 */
package com.miravex.dmap.deid.transformers

import com.miravex.cts.util.DccUtil
import com.miravex.dmap.deid.settings.LocationCryptoSettings
import javax.crypto.BadPaddingException
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

class LocationTransformer extends Serializable {
  /**
   * Because these fields are transient, they are left out when the transformer is serialized to
   * executors. Being lazy, each JVM builds its own copy the first time it uses them.
   */
  @transient lazy val cryptoSettings: LocationCryptoSettings = new LocationCryptoSettings
  @transient lazy val dccUtil: DccUtil = new DccUtil(cryptoSettings)

  val decryptLocationUDF: org.apache.spark.sql.expressions.UserDefinedFunction =
    udf(
      (encryptedData: String) => decryptLocation(encryptedData)
    )

  /**
   * A BadPaddingException returns null, so DECRYPTED_DATA is null and every JSON column taken from
   * it is null too; any other exception propagates.
   */
  def decryptLocation(data: String): String =
    try {
      dccUtil.decrypt(cryptoSettings.getKeyAlias, data, cryptoSettings.getKeyIV)
    } catch {
      case _: BadPaddingException =>
        println("Cannot decrypt: Out of date encryption key")
        null
    }

  def withDecryptedLocation(df: DataFrame): DataFrame =
    df.withColumn("DECRYPTED_DATA", decryptLocationUDF(col("ENCRYPTED_DATA")))

  /**
   * get_json_object gives null when a path is missing, and the cast to string or decimal is
   * applied to each extracted value.
   */
  def withDecryptedLocationColumns(df: DataFrame) : DataFrame =
    df.transform(withDecryptedLocation)
      .select(
        col("LOCATION_ID"),
        get_json_object(col("DECRYPTED_DATA"), "$.DeviceId").alias("DEVICE_ID").cast("string"),
        get_json_object(col("DECRYPTED_DATA"), "$.RunId").alias("RUN_ID").cast("string"),
        get_json_object(col("DECRYPTED_DATA"), "$.BusId").alias("BUS_ID").cast("decimal"),
        get_json_object(col("DECRYPTED_DATA"), "$.RouteNum").alias("ROUTE_NUM").cast("decimal"),
        get_json_object(col("DECRYPTED_DATA"), "$.Latitude").alias("LATITUDE").cast("string"),
        get_json_object(col("DECRYPTED_DATA"), "$.Longitude").alias("LONGITUDE").cast("string"),
        get_json_object(col("DECRYPTED_DATA"), "$.FacilityId").alias("FACILITY_ID").cast("decimal"),
        get_json_object(col("DECRYPTED_DATA"), "$.StopSystemId").alias("STOP_POINT_ID").cast("decimal"),
        get_json_object(col("DECRYPTED_DATA"), "$.RouteSystemId").alias("LINE_ROUTE_ID").cast("decimal")
      )

  /**
   * Only device rows with CURRENT_FLAG 1 can match, and the outer join keeps unmatched locations
   * with null DEVICE_KEY and OPERATOR_ID. A location matching several current devices appears once
   * per match. Re-aliasing the result as "location" lets the next join refer to location.*.
   */
  def withDeviceKey(deviceDF: DataFrame)(locationDF: DataFrame): DataFrame =
    locationDF.alias("location").join(
      deviceDF.alias("device"),
      col("location.DEVICE_ID") === col("device.DEVICE_ID") &&
        col("location.BUS_ID") === col("device.BUS_ID") &&
        col("location.FACILITY_ID") === col("device.FACILITY_ID") &&
        col("device.CURRENT_FLAG") === 1,
      "left_outer"
    ).select("location.*", "device.DEVICE_KEY", "device.OPERATOR_ID")
      .alias("location")

  def withStopPointKey(stopPointDF: DataFrame)(locationDF: DataFrame): DataFrame =
    locationDF.alias("location").join(
      stopPointDF.alias("stop_point"),
      col("location.STOP_POINT_ID") === col("stop_point.STOP_POINT_ID"),
      "left_outer"
    ).select("location.*", "stop_point.STOP_POINT_KEY")
      .alias("location")

  def withRouteKey(routeDF: DataFrame)(locationDF: DataFrame): DataFrame =
    locationDF.alias("location").join(
      routeDF.alias("route"),
      col("location.LINE_ROUTE_ID") === col("route.LINE_ROUTE_ID"),
      "left_outer"
    ).select("location.*", "route.ROUTE_KEY")
      .alias("location")

  /**
   * Each step adds key columns to the previous result, so a location row gains DEVICE_KEY,
   * OPERATOR_ID, STOP_POINT_KEY and ROUTE_KEY, any of which may be null.
   */
  def withLocationDimensionKeys(deviceDF: DataFrame, stopPointDF: DataFrame, routeDF: DataFrame)(locationDF: DataFrame): DataFrame =
    locationDF.transform(withDeviceKey(deviceDF))
      .transform(withStopPointKey(stopPointDF))
      .transform(withRouteKey(routeDF))
}
