package com.norlerio.data.iso2709;

public class ParseXMLFormat implements IParseFormat{

    private static final String CONTENT_TYPE = "application/marc21+xml";

    /**
     * Parse bytes into implemented format
     * @param bytes byte array source
     * @return String formated output
     */
    public String parse(byte[] bytes) {
        RecordParser Parser = new RecordParser(bytes);
        ToXMLRecordParserEvent handler = new ToXMLRecordParserEvent();
        Parser.setEventHandler(handler);
        Parser.parse();
        return handler.getRecordXML();
    }

    public String getMimeType() {
        return CONTENT_TYPE;
    }

}
