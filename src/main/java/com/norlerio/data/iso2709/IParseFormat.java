package com.norlerio.data.iso2709;

public interface IParseFormat {
    /**
     * parses a array of bytes into the implemented format.
     * @param bytes bytes
     * @return String string in the implemented forma
     */
    String parse(byte[] bytes);

    /**
     * Get the mime type for the output parsed data.
     * @return String
     */
    String getMimeType();

}
