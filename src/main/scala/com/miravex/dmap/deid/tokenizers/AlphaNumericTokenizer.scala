package com.miravex.dmap.deid.tokenizers

/**
  * Tokenize alphanumeric values (upper/lower case preserving)
  * @param key base64-encoded secret key shared by the lower case, upper case and number tokenizers
  */
class AlphaNumericTokenizer(val key: String) extends Tokenizer {
  /**
   * All three share one key. Order matters: each step's tweak includes the characters outside its
   * own alphabet as they stand at that point. The upper case step therefore sees lower case
   * letters that are already tokenized, and reordering changes every token.
   */
  private var tokenizers: Seq[GenericTokenizer] = Seq(
    new LowerCaseTokenizer(key),
    new UpperCaseTokenizer(key),
    new NumberTokenizer(key)
  )

  /*
   * tokenize _ such that the same plainText will always return the same ciphertext
   * @param plainText cleartext to tokenize
   *                  no data inflation will occur - alphabetic characters will remain alphabetic and numeric remain numeric, preserving position
   *
   * @param tweak tweak for the encryption, given as a byte array or a string
   * @param padding passed on to each tokenizer, which pads the characters of its own alphabet
   */
  override def tokenize(plainText: String, tweak: Any = None, padding: Int = 0): String = {
    tokenizers.foldLeft(plainText)((curText, tokenizer) => tokenizer.tokenize(curText, tweak, padding))
  }

  /**
   * Numbers round-trip through toString. An Int or Long token is kept within its type (see
   * tokenizeWithin). A Float, Double or BigDecimal in exponent notation such as "1.5E10" is
   * written out in plain digits first, as the upper case step would change its 'E'.
   */
  def tokenize(plainNumber: Int, tweak: Any, padding: Int): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue, tweak, padding).toInt
  def tokenize(plainNumber: Long, tweak: Any, padding: Int): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue, tweak, padding).toLong
  def tokenize(plainNumber: Float, tweak: Any, padding: Int): Float = tokenize(digits(plainNumber), tweak, padding).toFloat
  def tokenize(plainNumber: Double, tweak: Any, padding: Int): Double = tokenize(digits(plainNumber), tweak, padding).toDouble
  def tokenize(plainNumber: BigDecimal, tweak: Any, padding: Int): BigDecimal = BigDecimal(tokenize(digits(plainNumber), tweak, padding))

  def tokenize(plainNumber: Int): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue).toInt
  def tokenize(plainNumber: Long): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue).toLong
  def tokenize(plainNumber: Float): Float= tokenize(digits(plainNumber)).toFloat
  def tokenize(plainNumber: Double): Double = tokenize(digits(plainNumber)).toDouble
  def tokenize(plainNumber: BigDecimal): BigDecimal =  BigDecimal(tokenize(digits(plainNumber)))

  def tokenize(plainNumber: Int, padding: Int): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue, padding = padding).toInt
  def tokenize(plainNumber: Long, padding: Int): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue, padding = padding).toLong
  def tokenize(plainNumber: Float, padding: Int): Float = tokenize(digits(plainNumber), padding = padding).toFloat
  def tokenize(plainNumber: Double, padding: Int): Double = tokenize(digits(plainNumber), padding = padding).toDouble
  def tokenize(plainNumber: BigDecimal, padding: Int): BigDecimal = BigDecimal(tokenize(digits(plainNumber), padding = padding))

  /**
   * A tweak that is neither an Array[Byte] nor a String becomes a single zero byte.
   */
  def tokenize(plainNumber: Int, tweak: Any): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue, tweak).toInt
  def tokenize(plainNumber: Long, tweak: Any): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue, tweak).toLong
  def tokenize(plainNumber: Float, tweak: Any): Float = tokenize(digits(plainNumber), tweak).toFloat
  def tokenize(plainNumber: Double, tweak: Any): Double = tokenize(digits(plainNumber), tweak).toDouble
  def tokenize(plainNumber: BigDecimal, tweak: Any): BigDecimal = BigDecimal(tokenize(digits(plainNumber), tweak))

  private def digits(plainNumber: Any): String = plainNumber.toString match {
    case text if text.contains('E') => new java.math.BigDecimal(text).toPlainString
    case text => text
  }
}
