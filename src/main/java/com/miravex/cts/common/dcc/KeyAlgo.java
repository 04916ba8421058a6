package com.miravex.cts.common.dcc;

import com.miravex.cts.common.dcc.util.StringUtil;

/**
 * Class contains algorithm, mode and padding details to form up the
 * cipher. Algorithm, mode, padding are cipher dependent pieces of data
 */
public class KeyAlgo {

    private static final String FORWARD_SLASH_SEPERATOR = "/";

    private String algorithm;

    private String mode;

    private String paddingFormat;

    public KeyAlgo(){
        //Default constructor
    }
    
    public KeyAlgo(final String algorithm){
        this.algorithm = algorithm;
    }
    
    public KeyAlgo(final String algorithm, final String mode, final String paddingFormat){
        this.algorithm = algorithm;
        this.mode = mode;
        this.paddingFormat = paddingFormat;
    }

    /**
     * Form up the cipher using algorithm, mode, padding
     * 
     * @return cipher as string
     */
    public String getCipher() {
        // Example: "AES", "CBC", "PKCS5Padding" gives "AES/CBC/PKCS5Padding". With no mode the
        // result is just "AES", and the padding is left out as well.
        return (StringUtil.isEmpty(algorithm) ? "" : algorithm) +
                (StringUtil.isEmpty(mode) ? "" : FORWARD_SLASH_SEPERATOR + mode) +
                (StringUtil.isEmpty(mode) ? "" : FORWARD_SLASH_SEPERATOR + paddingFormat);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getMode() {
        return mode;
    }

    public String getPaddingFormat() {
        return paddingFormat;
    }

    
    public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setPaddingFormat(String paddingFormat) {
		this.paddingFormat = paddingFormat;
	}

}
