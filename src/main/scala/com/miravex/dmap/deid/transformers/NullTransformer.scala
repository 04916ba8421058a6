package com.miravex.dmap.deid.transformers

import java.util
import org.apache.spark.sql
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import scala.collection.JavaConverters._

// This is a null column transformer class that can be invoked in trasformers method of our pipeline
class NullTransformer {

  // Description:
  // The below statements user defined functions for each data type that we are processing in this transformer
  // These user defined functions are will be invoked for each row for a specific column and column type that
  // is passed as input to this transformer

  val nullStringColumnUDF = udf(() => { None : Option[String] } )
  /**
   * As with the string UDF, Spark takes each column's result type from the Option's element type,
   * so the nulled column keeps its original type.
   */
  val nullLongColumnUDF = udf(() => { None : Option[Long] } )
  val nullIntegerColumnUDF = udf(() => { None : Option[Integer] } )
  val nullFloatColumnUDF = udf(() => { None : Option[Float] } )
  val nullDoubleColumnUDF = udf(() => { None : Option[Double] } )
  val nullBooleanColumnUDF = udf(() => { None : Option[Boolean] } )
  /**
   * A Scala BigDecimal result is read as DecimalType(38,18), so a nulled decimal column such as
   * DECIMAL(10,2) comes back with that precision and scale.
   */
  val nullDecimalUDF = udf(() => { None : Option[BigDecimal] } )

  // Description:
  // Thus method is invoked by the transformers method of the pipeline
  // This method will process a given raw zone dataframe to nullify the data in the columns specified as arguments
  // The columns that are not specified in the arguments are to be retained as they are in the returned dataframe

  def withNullColumns(columns: Seq[String])(df: sql.DataFrame): sql.DataFrame = {

    // Collecting columns belonging to different data types in separate variables
    val stringColumns = df.schema.fields.filter(_.dataType == StringType).map(_.name)
    val longColumns = df.schema.fields.filter(_.dataType == LongType).map(_.name)
    val floatColumns = df.schema.fields.filter(_.dataType == FloatType).map(_.name)
    val doubleColumns = df.schema.fields.filter(_.dataType == DoubleType).map(_.name)
    val integerColumns = df.schema.fields.filter(_.dataType == IntegerType).map(_.name)
    val booleanColumns = df.schema.fields.filter(_.dataType == BooleanType).map(_.name)
    // Decimal types carry precision and scale, so a type check catches every DecimalType where an
    // equality test would not.
    val decimalColumns = df.schema.fields.filter(_.dataType.isInstanceOf[DecimalType]).map(_.name)

    // Looping to over the list columns that are in the input
    // If the column's datatype is differentiated a relevant user defined function to nullify data is invoked for each row
    // If the column's datatype is not differentiated a null value is assigned to it
    // If the column is not in the input list then the same column is returned in the dataframe with no changes
    df.columns.foldLeft(df) {
      // Names in columns are matched exactly, case included; names not present in df are ignored,
      // and repeats have no extra effect.
      case (memoDF, colName) =>
        if (columns.contains(colName) && stringColumns.contains(colName))
          memoDF.withColumn(colName, nullStringColumnUDF())
        else if (columns.contains(colName) && longColumns.contains(colName))
          memoDF.withColumn(colName, nullLongColumnUDF())
        else if (columns.contains(colName) && integerColumns.contains(colName))
          memoDF.withColumn(colName, nullIntegerColumnUDF())
        else if (columns.contains(colName) && floatColumns.contains(colName))
          memoDF.withColumn(colName, nullFloatColumnUDF())
        else if (columns.contains(colName) && doubleColumns.contains(colName))
          memoDF.withColumn(colName, nullDoubleColumnUDF())
        else if (columns.contains(colName) && booleanColumns.contains(colName))
          memoDF.withColumn(colName, nullBooleanColumnUDF())
        else if (columns.contains(colName) && decimalColumns.contains(colName))
          memoDF.withColumn(colName, nullDecimalUDF())
        else if (columns.contains(colName))
          // lit(null) has NullType, so a column of any other type, such as a date or timestamp,
          // loses its type here.
          memoDF.withColumn(colName, lit(null))
        else
          // Replacing a column with itself keeps its values and its position.
          memoDF.withColumn(colName, col(colName))
    }
  }

  // Overload for Java callers
  def withNullColumns(columns: util.ArrayList[String])(df: sql.DataFrame): sql.DataFrame = withNullColumns(collectionAsScalaIterableConverter(columns).asScala.toSeq)(df)

}
