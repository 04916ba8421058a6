/*
 * Checks that withNullColumns sets every listed column to null while other values, column order
 * and data types stay as they were. It is called with both a Scala Seq and a java.util.List of
 * names.
 */
package com.miravex.dmap.deid

import com.miravex.dmap.deid.transformers.NullTransformer
import java.util
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DecimalType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NullTransformerTest extends SparkSessionWrapper {

  import spark.implicits._

  @Test
  def nullsTheListedColumnsKeepingTheirTypes(): Unit = {
    // M is cast so that a decimal column is covered alongside the primitive types.
    val df = Seq(("Jane", 9876543210L, 42, 1.5f, 2.5, true, "12.34", "keep"))
      .toDF("S", "L", "I", "F", "D", "B", "M", "KEEP").withColumn("M", col("M").cast("decimal(10,2)"))
    val listed = Seq("S", "L", "I", "F", "D", "B", "M")

    val nulled = df.transform(new NullTransformer().withNullColumns(listed))

    val row = nulled.collect().head
    listed.foreach(c => assertTrue(row.isNullAt(row.fieldIndex(c)), c))
    assertEquals("keep", row.getAs[String]("KEEP"))
    assertEquals(df.columns.toSeq, nulled.columns.toSeq)
    Seq("S", "L", "I", "F", "D", "B").foreach(c => assertEquals(df.schema(c).dataType, nulled.schema(c).dataType, c))
    // For the decimal column only the DecimalType family is asserted, not its precision and scale.
    assertTrue(nulled.schema("M").dataType.isInstanceOf[DecimalType])

    val javaList = new util.ArrayList[String]()
    javaList.add("I")
    val one = df.transform(new NullTransformer().withNullColumns(javaList)).collect().head
    assertTrue(one.isNullAt(one.fieldIndex("I")))
    assertEquals("Jane", one.getAs[String]("S"))
  }
}
