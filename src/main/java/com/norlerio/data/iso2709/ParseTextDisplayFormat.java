/*
 * Converts one raw record to text by driving a RecordParser with a ToTextRecordParserEvent
 * handler, then returns that handler's collected text.
 */
package com.norlerio.data.iso2709;

public class ParseTextDisplayFormat implements IParseFormat{

    private static final String CONTENT_TYPE = "application/marc21+mrk";

    public String parse(byte[] bytes) {
        RecordParser Parser = new RecordParser(bytes);
        ToTextRecordParserEvent handler = new ToTextRecordParserEvent();
        Parser.setEventHandler(handler);
        Parser.parse();
        return handler.getRecordText();
    }

    public String getMimeType() {
        return CONTENT_TYPE;
    }
    
}
