package com.miravex.dmap.deid.transformers

import java.util

import com.miravex.dmap.deid.tokenizers.AlphaNumericTokenizer
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, date_format, lit, udf, when}
import org.apache.spark.sql.types.{DecimalType, DoubleType, FloatType, IntegerType, LongType, StringType}

import scala.collection.JavaConverters._

/**
 * Holds the key for the tokenizer. Serializable because every UDF below reads the tokenizer field,
 * so its closure captures this instance and Spark ships it to the executors.
 */
class TokenizerTransformer(key: String) extends Serializable {

  /**
   * Built on first use. A copy of this object serialized before any call builds its own tokenizer
   * from key wherever it runs.
   */
  lazy val tokenizer = new AlphaNumericTokenizer(key)

  val tokenizeStringUDF = udf((value: String) => tokenizer.tokenize(value))
  /**
   * Long, Int, Float, Double and the Int padding are primitive parameters, so Spark returns null
   * for a null input without calling the tokenizer. String inputs reach the tokenizer as null.
   */
  val tokenizeLongUDF = udf((value: Long) => tokenizer.tokenize(value))
  val tokenizeIntegerUDF = udf((value: Int) => tokenizer.tokenize(value))
  val tokenizeFloatUDF = udf((value: Float) => tokenizer.tokenize(value))
  val tokenizeDoubleUDF = udf((value: Double) => tokenizer.tokenize(value))
  val tokenizeDecimalUDF = udf((value: BigDecimal) => tokenizer.tokenize(value))

  val tokenizeStringWithPaddingUDF = udf((value: String, padding: Int) => tokenizer.tokenize(value, padding = padding))
  val tokenizeLongWithPaddingUDF = udf((value: Long, padding: Int) => tokenizer.tokenize(value, padding))
  val tokenizeIntegerWithPaddingUDF = udf((value: Int, padding: Int) => tokenizer.tokenize(value, padding))
  val tokenizeFloatWithPaddingUDF = udf((value: Float, padding: Int) => tokenizer.tokenize(value, padding))
  val tokenizeDoubleWithPaddingUDF = udf((value: Double, padding: Int) => tokenizer.tokenize(value, padding))
  val tokenizeDecimalWithPaddingUDF = udf((value: BigDecimal, padding: Int) => tokenizer.tokenize(value, padding))

  val tokenizeStringWithTweakUDF = udf((value: String, tweak: String) => tokenizer.tokenize(value, tweak))
  val tokenizeLongWithTweakUDF = udf((value: Long, tweak: String) => tokenizer.tokenize(value, tweak))
  val tokenizeIntegerWithTweakUDF = udf((value: Int, tweak: String) => tokenizer.tokenize(value, tweak))
  val tokenizeFloatWithTweakUDF = udf((value: Float, tweak: String) => tokenizer.tokenize(value, tweak))
  val tokenizeDoubleWithTweakUDF = udf((value: Double, tweak: String) => tokenizer.tokenize(value, tweak))
  val tokenizeDecimalWithTweakUDF = udf((value: BigDecimal, tweak: String) => tokenizer.tokenize(value, tweak))

  val tokenizeStringWithTweakWithPaddingUDF = udf((value: String, tweak: String, padding: Int) => tokenizer.tokenize(value, tweak, padding))
  val tokenizeLongWithTweakWithPaddingUDF = udf((value: Long, tweak: String, padding:Int) => tokenizer.tokenize(value, tweak, padding))
  val tokenizeIntegerWithTweakWithPaddingUDF = udf((value: Int, tweak: String, padding: Int) => tokenizer.tokenize(value, tweak, padding))
  val tokenizeFloatWithTweakWithPaddingUDF = udf((value: Float, tweak: String, padding: Int) => tokenizer.tokenize(value, tweak, padding))
  val tokenizeDoubleWithTweakWithPaddingUDF = udf((value: Double, tweak: String, padding: Int) => tokenizer.tokenize(value, tweak, padding))
  val tokenizeDecimalWithTweakWithPaddingUDF = udf((value: BigDecimal, tweak: String, padding: Int) => tokenizer.tokenize(value, tweak, padding))

  /**
   * Applies tokenization on give list of columns of a data frame
   *
   * @param columns list of column names as List[String]
   * @param df      data frame on which the tokenization is applied
   * @param padding list of paddings to used for each column. This seq is expected to be the equal size of the # of cols
   *                and each element in padding corresponds to each column in cols
   * @return transformed data frame
   */
  def withTokenizedColumns(columns: Seq[String], padding: Seq[Int])(df: DataFrame): DataFrame = {
    // Type lists come from the input schema. Names are matched exactly, case included, so a listed
    // name that differs only in case is left untouched.
    val stringColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[StringType]).map(s => s.name)
    val longColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[LongType]).map(s => s.name)
    val floatColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[FloatType]).map(s => s.name)
    val doubleColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DoubleType]).map(s => s.name)
    val integerColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[IntegerType]).map(s => s.name)
    val decimalColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DecimalType]).map(s => s.name)

    var pad = 0
    df.columns.foldLeft(df) {
      (memoDF, columnName: String) => {
        // Each listed column takes the padding at its own position in columns, whatever the
        // frame's order. If the lengths differ, pad stays 0 for every column.
        if (columns.contains(columnName) && padding.length == columns.length) {
          pad = padding(columns.indexOf(columnName))
        }

        if (columns.contains(columnName) && stringColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeStringWithPaddingUDF(col(columnName), lit(pad)))
        } else if (columns.contains(columnName) && longColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeLongWithPaddingUDF(col(columnName), lit(pad)))
        } else if (columns.contains(columnName) && integerColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeIntegerWithPaddingUDF(col(columnName), lit(pad)))
        } else if (columns.contains(columnName) && floatColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeFloatWithPaddingUDF(col(columnName), lit(pad)))
        } else if (columns.contains(columnName) && doubleColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeDoubleWithPaddingUDF(col(columnName), lit(pad)))
        } else if (columns.contains(columnName) && decimalColumns.contains(columnName)) {
          // The UDF returns a Scala BigDecimal, which Spark types as its default decimal. The cast
          // restores the column's own precision and scale. The when guard keeps nulls away from
          // the tokenizer for decimals only.
          val currentType = df.schema(columnName).dataType.asInstanceOf[DecimalType]
          memoDF.withColumn(columnName,
            when(col(columnName).isNotNull, tokenizeDecimalWithPaddingUDF(col(columnName), lit(pad)) cast DecimalType(currentType.precision, currentType.scale))
              .otherwise(lit(null)))
        } else {
          // Columns that are not selected, or are of other types, pass through unchanged.
          memoDF.withColumn(columnName, col(columnName))
        }
      }
    }
  }

  def withTokenizedColumns(columns: Seq[String])(df: DataFrame): DataFrame = {
    // An empty padding list never matches a non-empty column list, so every column is tokenized
    // with padding 0.
    withTokenizedColumns(columns, Seq())(df)
  }

  /**
   * Overloaded method to accept java.util.ArrayList[String] as input
   *
   * @param columns java.util.ArrayList[String]
   * @return transformed data frame
   */
  def withTokenizedColumns(columns: util.ArrayList[String], padding: util.ArrayList[Int])(df: DataFrame): DataFrame = {
    withTokenizedColumns(columns.asScala.toSeq, padding.asScala.toSeq)(df)
  }

  def withTokenizedColumns(columns: util.ArrayList[String])(df: DataFrame): DataFrame = {
    withTokenizedColumns(columns.asScala.toSeq, Seq())(df)
  }

  /**
   * Applies tweakable tokenization on give list of columns of a data frame
   *
   * @param columns list of column names as List[String]
   * @param tweakCol name of tweak column
   * @param df      data frame on which the tokenization is applied
   * @return transformed data frame
   */
  def withTweakedTokenizedColumns(columns: Seq[String], tweakCol: String)(df: DataFrame): DataFrame = {
    val stringColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[StringType]).map(s => s.name)
    val longColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[LongType]).map(s => s.name)
    val floatColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[FloatType]).map(s => s.name)
    val doubleColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DoubleType]).map(s => s.name)
    val integerColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[IntegerType]).map(s => s.name)
    val decimalColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DecimalType]).map(s => s.name)

    // col(tweakCol) resolves against memoDF. tweakCol comes last, so even when it is itself listed
    // every column is tweaked with its original value.
    df.columns.sortBy(_ == tweakCol).foldLeft(df) {
      (memoDF, columnName: String) => {
        if (columns.contains(columnName) && stringColumns.contains(columnName)) {
          // The cast keeps each column at its original type, whatever the tokenizer returns.
          memoDF.withColumn(columnName, tokenizeStringWithTweakUDF(col(columnName), col(tweakCol)) cast StringType)
        } else if (columns.contains(columnName) && longColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeLongWithTweakUDF(col(columnName), col(tweakCol)) cast LongType)
        } else if (columns.contains(columnName) && integerColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeIntegerWithTweakUDF(col(columnName), col(tweakCol)) cast IntegerType)
        } else if (columns.contains(columnName) && floatColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeFloatWithTweakUDF(col(columnName), col(tweakCol)) cast FloatType)
        } else if (columns.contains(columnName) && doubleColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeDoubleWithTweakUDF(col(columnName), col(tweakCol)) cast DoubleType)
        } else if (columns.contains(columnName) && decimalColumns.contains(columnName)) {
          val currentType = df.schema(columnName).dataType.asInstanceOf[DecimalType]
          memoDF.withColumn(columnName,
            when(col(columnName).isNotNull, tokenizeDecimalWithTweakUDF(col(columnName), col(tweakCol)) cast DecimalType(currentType.precision, currentType.scale))
              .otherwise(lit(null)))
        } else {
          memoDF.withColumn(columnName, col(columnName))
        }
      }
    }
  }

  def withTweakedTokenizedColumns(columns: util.ArrayList[String], tweakCol: String)(df: DataFrame): DataFrame = {
    withTweakedTokenizedColumns(columns.asScala.toSeq, tweakCol)(df)
  }

  /**
   * Applies temporal tokenization on give list of columns of a data frame. The formatted value of the
   * date/datetime/timestamp column is used as the tweak.
   *
   * @param columns list of column names as List[String]
   * @param dtmCol the name of the date/datetime/timestamp column
   * @param dtmFormat the format of the date/datetime/timestamp. This is needed as during transformation we convert to
   *                  string type and format influences the output.
   * @param df      data frame on which the tokenization is applied
   * @return transformed data frame
   */
  def withTemporallyTokenizedColumns(columns: Seq[String], dtmCol: String, dtmFormat: String)(df: DataFrame): DataFrame = {
    val stringColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[StringType]).map(s => s.name)
    val longColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[LongType]).map(s => s.name)
    val floatColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[FloatType]).map(s => s.name)
    val doubleColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DoubleType]).map(s => s.name)
    val integerColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[IntegerType]).map(s => s.name)
    val decimalColumns = df.schema.fields.filter(x => x.dataType.isInstanceOf[DecimalType]).map(s => s.name)

    df.columns.sortBy(_ == dtmCol).foldLeft(df) {
      (memoDF, columnName: String) => {
        // The tweak is only as fine as the format. With yyyyMMdd, all times within one day give
        // the same tweak. A null or unparseable dtmCol gives a null tweak. As in the tweak method,
        // dtmCol comes last, so every column sees its original value.
        val dateCol = date_format(col(dtmCol).cast("string"), dtmFormat)
        if (columns.contains(columnName) && stringColumns.contains(columnName)) {
          // Unlike the tweak method, no cast is applied here, so the column takes whatever type
          // the UDF returns.
          memoDF.withColumn(columnName, tokenizeStringWithTweakUDF(col(columnName), dateCol))
        } else if (columns.contains(columnName) && longColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeLongWithTweakUDF(col(columnName), dateCol))
        } else if (columns.contains(columnName) && integerColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeIntegerWithTweakUDF(col(columnName), dateCol))
        } else if (columns.contains(columnName) && floatColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeFloatWithTweakUDF(col(columnName), dateCol))
        } else if (columns.contains(columnName) && doubleColumns.contains(columnName)) {
          memoDF.withColumn(columnName, tokenizeDoubleWithTweakUDF(col(columnName), dateCol))
        } else if (columns.contains(columnName) && decimalColumns.contains(columnName)) {
          val currentType = df.schema(columnName).dataType.asInstanceOf[DecimalType]
          memoDF.withColumn(columnName,
            when(col(columnName).isNotNull, tokenizeDecimalWithTweakUDF(col(columnName), dateCol) cast DecimalType(currentType.precision, currentType.scale))
              .otherwise(lit(null)))
        } else {
          memoDF.withColumn(columnName, col(columnName))
        }
      }
    }
  }

  /**
   * Overloaded method to accept java.util.ArrayList[String] as input
   *
   * @param columns java.util.ArrayList[String]
   * @param dtmCol the name of the date/datetime/timestamp column
   * @param dtmFormat the format of the date/datetime/timestamp. This is needed as during transformation we convert to
   *                  string type and format influences the output.
   * @return a reusable operator that can used with dataframe.transform()
   */
  def withTemporallyTokenizedColumns(columns: util.ArrayList[String], dtmCol: String, dtmFormat: String = "yyyyMMdd")(df: DataFrame): DataFrame = {
    withTemporallyTokenizedColumns(columns.asScala.toSeq, dtmCol, dtmFormat)(df)
  }
}
