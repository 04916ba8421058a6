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
   * @param padding not passed on to the tokenizers
   */
  override def tokenize(plainText: String, tweak: Any = None, padding: Int = 0): String = {
    // padding is not forwarded, so each step uses its default of 0.
    tokenizers.foldLeft(plainText)((curText, tokenizer) => tokenizer.tokenize(curText, tweak))
  }

  /**
   * Numbers round-trip through toString. "2147483647" can come back as a ten-digit string above
   * Int.MaxValue, and then toInt throws. In a Double such as "1.5E10", the 'E' is changed by the
   * upper case step, so parsing back can throw NumberFormatException.
   */
  def tokenize(plainNumber: Int, tweak: Any, padding: Int): Int = tokenize(plainNumber.toString, tweak, padding).toInt
  def tokenize(plainNumber: Long, tweak: Any, padding: Int): Long = tokenize(plainNumber.toString, tweak, padding).toLong
  def tokenize(plainNumber: Float, tweak: Any, padding: Int): Float = tokenize(plainNumber.toString, tweak, padding).toFloat
  def tokenize(plainNumber: Double, tweak: Any, padding: Int): Double = tokenize(plainNumber.toString, tweak, padding).toDouble
  def tokenize(plainNumber: BigDecimal, tweak: Any, padding: Int): BigDecimal = BigDecimal(tokenize(plainNumber.toString, tweak, padding))

  def tokenize(plainNumber: Int): Int = tokenize(plainNumber.toString).toInt
  def tokenize(plainNumber: Long): Long = tokenize(plainNumber.toString).toLong
  def tokenize(plainNumber: Float): Float= tokenize(plainNumber.toString).toFloat
  def tokenize(plainNumber: Double): Double = tokenize(plainNumber.toString).toDouble
  def tokenize(plainNumber: BigDecimal): BigDecimal =  BigDecimal(tokenize(plainNumber.toString))

  def tokenize(plainNumber: Int, padding: Int): Int = tokenize(plainNumber.toString, padding).toInt
  def tokenize(plainNumber: Long, padding: Int): Long = tokenize(plainNumber.toString, padding).toLong
  def tokenize(plainNumber: Float, padding: Int): Float = tokenize(plainNumber.toString, padding).toFloat
  def tokenize(plainNumber: Double, padding: Int): Double = tokenize(plainNumber.toString, padding).toDouble
  def tokenize(plainNumber: BigDecimal, padding: Int): BigDecimal = BigDecimal(tokenize(plainNumber.toString, padding))

  /**
   * A tweak that is neither an Array[Byte] nor a String becomes a single zero byte.
   */
  def tokenize(plainNumber: Int, tweak: Any): Int = tokenize(plainNumber.toString, tweak).toInt
  def tokenize(plainNumber: Long, tweak: Any): Long = tokenize(plainNumber.toString, tweak).toLong
  def tokenize(plainNumber: Float, tweak: Any): Float = tokenize(plainNumber.toString, tweak).toFloat
  def tokenize(plainNumber: Double, tweak: Any): Double = tokenize(plainNumber.toString, tweak).toDouble
  def tokenize(plainNumber: BigDecimal, tweak: Any): BigDecimal = BigDecimal(tokenize(plainNumber.toString, tweak))
}
