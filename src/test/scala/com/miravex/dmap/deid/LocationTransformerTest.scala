/*
 * Tests LocationTransformer on AES-encrypted JSON location records. Before any test runs, the
 * companion object makes one 256-bit AES key. It stores the key in a JCEKS keystore whose path,
 * alias and password come from the environment, so the transformer can load the same key. encrypt
 * then uses that key and the DCC_KEY_IV value to build the ENCRYPTED_DATA column. One test checks
 * decryption into typed columns, the other the join with device, stop point and route dimensions.
 */
package com.miravex.dmap.deid

import com.miravex.dmap.deid.transformers.LocationTransformer
import java.io.FileOutputStream
import java.security.KeyStore
import java.util.Base64
import javax.crypto.{Cipher, KeyGenerator, SecretKey}
import javax.crypto.spec.IvParameterSpec
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

object LocationTransformerTest {

  var key: SecretKey = _

  /** The JCEKS store that the DCC_KEY_* environment of the test run names. */
  @BeforeAll
  def createKeyStore(): Unit = {
    val generator = KeyGenerator.getInstance("AES")
    generator.init(256)
    key = generator.generateKey()
    val password = sys.env("DCC_KEY_STORE_PASSWORD").toCharArray
    val keyStore = KeyStore.getInstance("JCEKS")
    // Loading from a null stream creates an empty keystore, and a KeyStore must be loaded before
    // setEntry will accept an entry.
    keyStore.load(null, null)
    keyStore.setEntry(sys.env("DCC_KEY_ALIAS"), new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password))
    val out = new FileOutputStream(sys.env("DCC_KEY_STORE_FILE_PATH"))
    try keyStore.store(out, password) finally out.close()
  }

  def encrypt(json: String): String = {
    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Base64.getDecoder.decode(sys.env("DCC_KEY_IV"))))
    // AES/CBC/NoPadding only accepts whole 16-byte blocks, so trailing spaces fill the last one. A
    // 150-character JSON gets (16 - 6) % 16 = 10 spaces for 160, and a length already a multiple
    // of 16 gets (16 - 0) % 16 = 0.
    val padded = json + " " * ((16 - json.length % 16) % 16)
    Base64.getEncoder.encodeToString(cipher.doFinal(padded.getBytes))
  }
}

class LocationTransformerTest extends SparkSessionWrapper {

  import LocationTransformerTest.encrypt
  import spark.implicits._

  /**
   * A def, so each call encrypts afresh; D1 is the location the dimension test can match, D9 the
   * one it cannot.
   */
  private def locations =
    Seq(
      (1L, encrypt("""{"DeviceId":"D1","RunId":"R1","BusId":"501","RouteNum":"12","Latitude":"-33.86","Longitude":"151.2","FacilityId":"7","StopSystemId":"3001","RouteSystemId":"4001"}""")),
      (2L, encrypt("""{"DeviceId":"D9","RunId":"R9","BusId":"509","RouteNum":"19","Latitude":"1.5","Longitude":"2.5","FacilityId":"9","StopSystemId":"3009","RouteSystemId":"4009"}"""))
    ).toDF("LOCATION_ID", "ENCRYPTED_DATA")

  @Test
  def decryptsTheLocationColumns(): Unit = {
    val rows = locations.transform(new LocationTransformer().withDecryptedLocationColumns).orderBy("LOCATION_ID").collect()

    assertEquals(Seq("LOCATION_ID", "DEVICE_ID", "RUN_ID", "BUS_ID", "ROUTE_NUM", "LATITUDE", "LONGITUDE", "FACILITY_ID",
      "STOP_POINT_ID", "LINE_ROUTE_ID"), rows(0).schema.fieldNames.toSeq)
    assertEquals(Row(1L, "D1", "R1", BigDecimal(501).bigDecimal, BigDecimal(12).bigDecimal, "-33.86", "151.2",
      BigDecimal(7).bigDecimal, BigDecimal(3001).bigDecimal, BigDecimal(4001).bigDecimal), rows(0))
    assertEquals("D9", rows(1).getAs[String]("DEVICE_ID"))
  }

  @Test
  def addsTheDimensionKeysKeepingLocationsWithoutAMatch(): Unit = {
    val transformer = new LocationTransformer()
    // Two device rows share D1, and only the CURRENT_FLAG 1 row carries DEVICE_KEY 11 and
    // OPERATOR_ID 100, which the assertions expect. Two result rows means D1 is not doubled and D9
    // survives with null keys.
    val devices = Seq(("D1", 501, 7, 1, 11L, 100), ("D1", 501, 7, 0, 10L, 99))
      .toDF("DEVICE_ID", "BUS_ID", "FACILITY_ID", "CURRENT_FLAG", "DEVICE_KEY", "OPERATOR_ID")
    val stopPoints = Seq((3001, 21L)).toDF("STOP_POINT_ID", "STOP_POINT_KEY")
    val routes = Seq((4001, 31L)).toDF("LINE_ROUTE_ID", "ROUTE_KEY")

    val rows = locations.transform(transformer.withDecryptedLocationColumns)
      .transform(transformer.withLocationDimensionKeys(devices, stopPoints, routes))
      .orderBy("LOCATION_ID").collect()

    assertEquals(2, rows.length)
    assertEquals(Seq(11L, 100, 21L, 31L), Seq("DEVICE_KEY", "OPERATOR_ID", "STOP_POINT_KEY", "ROUTE_KEY").map(rows(0).getAs[Any]))
    assertTrue(Seq("DEVICE_KEY", "OPERATOR_ID", "STOP_POINT_KEY", "ROUTE_KEY").forall(c => rows(1).isNullAt(rows(1).fieldIndex(c))))
    assertEquals("D9", rows(1).getAs[String]("DEVICE_ID"))
  }
}
