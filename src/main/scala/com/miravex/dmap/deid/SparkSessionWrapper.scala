/*
 * Mixers-in share one local Spark session, built lazily on first use.
 */
package com.miravex.dmap.deid

import org.apache.spark.sql.SparkSession

trait SparkSessionWrapper extends Serializable {

  lazy val spark: SparkSession = {
    SparkSession.builder().master("local").appName("dmap").getOrCreate()
  }
}
