/*
 * Supplies settings for a JCE key store with fixed AES, 256-bit, CBC entries under a "1." prefix,
 * while the key alias, IV, store path and password come from environment variables.
 */
package com.miravex.dmap.deid.settings

import com.miravex.cts.util.ICryptoSettings
import java.util

class LocationCryptoSettings extends ICryptoSettings {

  override def isInitialiseDcc(): Boolean = {
    true
  }

  override def getJceKeyStoreDetailsMap(): util.HashMap[String, String] = {
    val keyStoreDetailsMap: util.HashMap[String, String] = new util.HashMap[String, String]()
    keyStoreDetailsMap.put("1.key.alias", this.getKeyAlias())
    keyStoreDetailsMap.put("1.algorithm", "AES")
    keyStoreDetailsMap.put("1.key.size", "256")
    keyStoreDetailsMap.put("1.cipher.mode", "CBC")
    keyStoreDetailsMap.put("1.padding.scheme", "NOPADDING")
    keyStoreDetailsMap.put("1.key.policies", "mobility-data")

    return keyStoreDetailsMap
  }

  def getKeyAlias(): String = {
    // sys.env apply throws NoSuchElementException when the variable is unset, so each of these
    // getters fails instead of returning null.
    sys.env("DCC_KEY_ALIAS")
  }

  def getKeyIV(): String = {
    sys.env("DCC_KEY_IV")
  }

  override def getJceKeyStoreFilePath(): String = {
    sys.env("DCC_KEY_STORE_FILE_PATH")
  }

  override def getJceKeyStorePassword(): String = {
    sys.env("DCC_KEY_STORE_PASSWORD")
  }
}
