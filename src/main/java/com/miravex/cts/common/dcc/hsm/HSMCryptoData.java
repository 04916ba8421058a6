/*
 * Immutable pair of a key reference and hex-encoded data, passed into HSM encrypt or decrypt
 * calls. The constructor is package-private, so code outside this package creates instances only
 * through the builder, and there are no setters.
 */
package com.miravex.cts.common.dcc.hsm;

public class HSMCryptoData {

    private String kekRef;
    private String dataHex;

    HSMCryptoData(String kekRef, String dataHex) {
        this.kekRef = kekRef;
        this.dataHex = dataHex;
    }

    public static HSMCryptoDataBuilder builder() {
        return new HSMCryptoDataBuilder();
    }

    /**
     * @return the kekRef
     */
    public String getKekRef() {
        return kekRef;
    }

    /**
     * @return the dataHex
     */
    public String getDataHex() {
        return dataHex;
    }

    /**
     * Mutable builder: fields not set stay null and are passed as null to the new object. build
     * can be called more than once, and each call gives a separate object.
     */
    public static class HSMCryptoDataBuilder {
        private String kekRef;
        private String dataHex;

        HSMCryptoDataBuilder() {

        }

        public HSMCryptoDataBuilder kekRef(String kekRef) {
            this.kekRef = kekRef;
            return this;
        }

        public HSMCryptoDataBuilder dataHex(String dataHex) {
            this.dataHex = dataHex;
            return this;
        }

        public HSMCryptoData build() {
            return new HSMCryptoData(kekRef, dataHex);
        }

        @Override
        public String toString() {
            return "HSMCryptoData.HSMCryptoDataBuilder(kekRef=" + kekRef + ", dataHex=" + dataHex + ")";
        }

    }
}
