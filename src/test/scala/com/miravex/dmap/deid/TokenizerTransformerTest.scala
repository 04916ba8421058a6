/*
 * Checks TokenizerTransformer's three modes: plain, tweaked by a column, and tweaked by a
 * formatted timestamp. The frame holds three identical records that differ only in TWEAK and DTM.
 * Rows 0 and 2 share tweak t1, and rows 0 and 1 share a day, so which rows must yield equal tokens
 * tells the modes apart. Every mode must keep the schema, change each listed value and leave KEEP,
 * TWEAK and DTM alone.
 */
package com.miravex.dmap.deid

import com.miravex.dmap.deid.transformers.TokenizerTransformer
import java.sql.Timestamp
import java.util
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TokenizerTransformerTest extends SparkSessionWrapper {

  import spark.implicits._

  private val transformer = new TokenizerTransformer("AAECAwQFBgcICQoLDA0ODw==")
  private val listed = Seq("S", "I", "L", "F", "D", "M")

  private def frame: DataFrame =
    Seq(
      ("Jane Doe 42", 123456, 9876543210L, 1234.5f, 98765.4321, "12345.67", "keep me", "t1", Timestamp.valueOf("2020-03-15 10:30:45")),
      ("Jane Doe 42", 123456, 9876543210L, 1234.5f, 98765.4321, "12345.67", "keep me", "t2", Timestamp.valueOf("2020-03-15 23:59:00")),
      ("Jane Doe 42", 123456, 9876543210L, 1234.5f, 98765.4321, "12345.67", "keep me", "t1", Timestamp.valueOf("2020-03-16 10:30:45"))
    ).toDF("S", "I", "L", "F", "D", "M", "KEEP", "TWEAK", "DTM").withColumn("M", col("M").cast("decimal(10,2)"))

  private def assertTokenized(df: DataFrame): Array[Row] = {
    assertEquals(frame.schema, df.schema)
    val original = frame.collect()
    val rows = df.collect()
    rows.zip(original).foreach { case (row, plain) =>
      listed.foreach(c => assertNotEquals(plain.getAs[Any](c), row.getAs[Any](c), c))
      Seq("KEEP", "TWEAK", "DTM").foreach(c => assertEquals(plain.getAs[Any](c), row.getAs[Any](c), c))
    }
    rows
  }

  @Test
  def tokenizesListedColumnsKeepingTheirTypes(): Unit = {
    val rows = assertTokenized(frame.transform(transformer.withTokenizedColumns(listed)))

    // With no tweak, rows 0 and 1 hold the same values, so their tokens must match.
    listed.foreach(c => assertEquals(rows(0).getAs[Any](c), rows(1).getAs[Any](c), c))
    assertTokenized(frame.transform(transformer.withTokenizedColumns(listed, Seq(12, 12, 12, 12, 12, 12))))
    val javaList = new util.ArrayList[String]()
    listed.foreach(javaList.add)
    // The java.util.List overload must yield exactly the rows of the Seq overload.
    assertArrayEquals(rows.asInstanceOf[Array[AnyRef]], frame.transform(transformer.withTokenizedColumns(javaList)).collect().asInstanceOf[Array[AnyRef]])
    // each listed column takes the padding at its own position in the list
    val padded = Seq(("abc", "xyz")).toDF("A", "B").transform(transformer.withTokenizedColumns(Seq("B", "A"), Seq(10, 0))).collect()(0)
    // B is listed first and takes padding 10, reaching 9 characters; A takes 0 and keeps its 3.
    // The row itself stays in A, B order.
    assertEquals(Seq(3, 9), padded.toSeq.map(_.toString.length))
  }

  @Test
  def keepsANullIntNull(): Unit = {
    val withNull = Seq((Option.empty[Int], "t1", Timestamp.valueOf("2020-03-15 10:30:45"))).toDF("I", "TWEAK", "DTM")
    // The trailing underscores turn each curried method into a DataFrame => DataFrame function for
    // transform. A null Int must stay null under all three modes.
    Seq(transformer.withTokenizedColumns(Seq("I")) _, transformer.withTweakedTokenizedColumns(Seq("I"), "TWEAK") _,
      transformer.withTemporallyTokenizedColumns(Seq("I"), "DTM", "yyyyMMdd") _)
      .foreach(tokenize => assertTrue(withNull.transform(tokenize).collect()(0).isNullAt(0)))
  }

  @Test
  def tweaksWithTheTweakColumn(): Unit = {
    val rows = assertTokenized(frame.transform(transformer.withTweakedTokenizedColumns(listed, "TWEAK")))

    // Rows 0 and 2 share t1 and match though their days differ; row 1 with t2 must differ.
    listed.foreach { c =>
      assertEquals(rows(0).getAs[Any](c), rows(2).getAs[Any](c), c)
      assertNotEquals(rows(0).getAs[Any](c), rows(1).getAs[Any](c), c)
    }
  }

  @Test
  def tweaksWithTheFormattedDate(): Unit = {
    val rows = assertTokenized(frame.transform(transformer.withTemporallyTokenizedColumns(listed, "DTM", "yyyyMMdd")))

    // Under yyyyMMdd, rows 0 and 1 fall on the same day and match, while row 2, a day later,
    // differs.
    listed.foreach { c =>
      assertEquals(rows(0).getAs[Any](c), rows(1).getAs[Any](c), c)
      assertNotEquals(rows(0).getAs[Any](c), rows(2).getAs[Any](c), c)
    }
    val javaList = new util.ArrayList[String]()
    javaList.add("S")
    // The overload without a format must give row 2 the same S token as yyyyMMdd.
    assertEquals(rows(2).getAs[String]("S"),
      frame.transform(transformer.withTemporallyTokenizedColumns(javaList, "DTM")).collect()(2).getAs[String]("S"))
  }
}
