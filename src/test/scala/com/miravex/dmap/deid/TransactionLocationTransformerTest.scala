/*
 * Checks that TransactionLocationTransformer decodes a transaction's LOCATION_ID with its
 * TRANSACTION_DTM. It then takes location columns from the matching location row while keeping the
 * transactions' columns in order.
 */
package com.miravex.dmap.deid

import com.miravex.dmap.deid.transformers.TransactionLocationTransformer
import java.sql.Timestamp
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TransactionLocationTransformerTest extends SparkSessionWrapper {

  import spark.implicits._

  private val transformer = new TransactionLocationTransformer()

  @Test
  def decodesTheLocationId(): Unit = {
    // At this timestamp 1090 decodes to 1000, the ID held in the locations frame of the next test.
    assertEquals(1000L, transformer.decodeLocationID(1090L, Timestamp.valueOf("2020-03-15 10:30:45")))
  }

  @Test
  def takesTheMatchingLocationColumns(): Unit = {
    val transactions = Seq(
      (1L, 1090L, Timestamp.valueOf("2020-03-15 10:30:45"), 500, 0L, "x", "trx", "1", "1"),
      (2L, 5000L, Timestamp.valueOf("2020-03-15 10:30:45"), 501, 0L, "y", "trx", "1", "1"),
      (3L, 1090L, null, 502, 0L, "z", "trx", "1", "1")
    ).toDF("TRANSACTION_ID", "LOCATION_ID", "TRANSACTION_DTM", "OPERATOR_ID", "ROUTE_KEY", "STOP_POINT_KEY", "DEVICE_NAME", "LATITUDE", "LONGITUDE")
    val locations = Seq((1000L, 100, 0L, "", 11L, "0", "-0.1278"))
      .toDF("LOCATION_ID", "OPERATOR_ID", "ROUTE_KEY", "STOP_POINT_KEY", "DEVICE_KEY", "LATITUDE", "LONGITUDE")

    val result = transactions.transform(transformer.withLocationDimensionKeys(locations))
    val rows = result.orderBy("TRANSACTION_ID").collect()

    assertEquals(transactions.columns.toSeq, result.columns.toSeq)
    // Row 0 matches, and OPERATOR_ID and DEVICE_NAME stay the transaction's while LONGITUDE comes
    // from the location. Its ROUTE_KEY of 0, empty STOP_POINT_KEY and "0" LATITUDE come back null.
    assertEquals(1000L, rows(0).getAs[Long]("LOCATION_ID"))
    assertEquals(500, rows(0).getAs[Int]("OPERATOR_ID"))
    assertTrue(rows(0).isNullAt(rows(0).fieldIndex("ROUTE_KEY")))
    assertTrue(rows(0).isNullAt(rows(0).fieldIndex("STOP_POINT_KEY")))
    assertTrue(rows(0).isNullAt(rows(0).fieldIndex("LATITUDE")))
    assertEquals("-0.1278", rows(0).getAs[String]("LONGITUDE"))
    assertEquals("trx", rows(0).getAs[String]("DEVICE_NAME"))
    // 5000 finds no location, so LOCATION_ID is null but the row keeps its OPERATOR_ID; a null
    // TRANSACTION_DTM likewise leaves LOCATION_ID null.
    assertTrue(rows(1).isNullAt(rows(1).fieldIndex("LOCATION_ID")))
    assertEquals(501, rows(1).getAs[Int]("OPERATOR_ID"))
    assertTrue(rows(2).isNullAt(rows(2).fieldIndex("LOCATION_ID")))
  }
}
