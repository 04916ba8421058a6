package com.miravex.dmap.deid.transformers

import java.sql.{Timestamp=>SQLTimestamp}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, udf, when}

/** Decodes LOCATION_ID and adds location dimension keys to transactions
  *
  * An encoded LOCATION_ID has the day, minute, and second of TRANSACTION_DTM added to it.
  *
  *@constructor creates a new transformer
  *
  */
class TransactionLocationTransformer() extends Serializable {

  /** Subtracts day, minute, and second from LOCATION_ID
    *
	*/
  def decodeLocationID(locationID: Long, transactionDTM: SQLTimestamp): Long = {
    val dtm = transactionDTM.toLocalDateTime()
    // Example: TRANSACTION_DTM 2020-03-15 10:30:45 subtracts 15 + 30 + 45 = 90, so an encoded 1090
    // decodes to 1000.
    locationID - dtm.getDayOfMonth - dtm.getMinute - dtm.getSecond
  }

  /** User defined function version of decodeLocationID for DataFrame API calls
    *
	*/
  val decodeLocationIDUDF = udf(decodeLocationID _)

  /** Custom transformation that decodes LOCATION_ID with the udf; a null TRANSACTION_DTM gives a null LOCATION_ID
    *
	*/
  def withDecodedLocationID()(df: DataFrame): DataFrame = {
    df.withColumn(
      "LOCATION_ID",
      when(col("TRANSACTION_DTM").isNotNull, decodeLocationIDUDF(col("LOCATION_ID").cast("long"),col("TRANSACTION_DTM")).cast("decimal"))
    )
  }

  /** Custom transformation that decodes LOCATION_ID and then adds dimension keys to the TRANSACTION table
    *
    * Columns found in the location table (except OPERATOR_ID) are taken from it, with 0 and empty values turned into null.
	*/
  def withLocationDimensionKeys(locationDF: DataFrame)(transactionDF: DataFrame): DataFrame = {
    val transactionCols = transactionDF.columns
    // Keeps only location columns that transactions also have, so each selected name resolves
    // under "loc".
    val locationWithMatchingColsDF = locationDF
      .drop(locationDF.columns.toSet.diff(transactionCols.toSet).toSeq: _*)
      .alias("loc")

    // Decoding must run before the join, because the join key is the decoded LOCATION_ID.
    transactionDF
      .transform(withDecodedLocationID())
      .alias("trx")
      .join(locationWithMatchingColsDF, col("trx.LOCATION_ID") === col("loc.LOCATION_ID"), "left_outer")
      .select(
        transactionCols.map(
          c => {
            // Columns present in both tables, LOCATION_ID included, come from the location side,
            // so a transaction with no matching location gets null there. OPERATOR_ID always keeps
            // the transaction value. A string is compared with 0.0 as a double, so "-0.1278" is
            // not truncated to 0.
            if (locationDF.columns.contains(c) && c != "OPERATOR_ID") {
              when(col(s"loc.$c") === 0.0 || col(s"loc.$c") === "", lit(null))
                .otherwise(col(s"loc.$c"))
                .alias(c)
            } else {
              col(s"trx.$c").alias(c)
            }
          }
        ): _*
      )
  }

}
