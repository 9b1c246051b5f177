/*
 * Ordered, growable list of Record objects that can be filled from Record instances or raw record
 * bytes and exported as one MARC XML document. Export builds a new document whose root is a
 * collection element in the Record.MARC_SLIM_SCHEMA namespace. It then moves each record's own XML
 * root element into that collection in list order.
 */
package com.norlerio.data.iso2709;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordCollection
{
    private ArrayList<Record> store;

    public RecordCollection()
    {
        store = new ArrayList<Record>();
    }

    public void add(Record record)
    {
        store.add(record);
    }

    public void add(byte[] rawRecord)
    {
        // Wraps the raw bytes in a new Record before storing it.
        add(new Record(rawRecord));
    }

    public int size()
    {
        return store.size();
    }

    public Record get(int index)
    {
        return store.get(index);
    }

    public Document toMarcXml()
    {
        Document output;
        try
        {
            // Create document
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            output = db.newDocument();
            // Each record's root is adopted into this document and appended under this element, so
            // an empty collection yields a document with only an empty collection root.
            Element appendIntoElement = output.createElementNS(Record.MARC_SLIM_SCHEMA,"collection");
            output.appendChild(appendIntoElement);
            // add in the records
            for(int i = 0; i < store.size(); i++)
            {
                // get the document element of the marc xml
                Element addNode = (store.get(i)).toMarcXml().getDocumentElement();
                // add/transfer the node to the new document.
                output.adoptNode(addNode);
                // pull the node into the collection. Keeps the namespace :).
                appendIntoElement.appendChild(addNode);
            }
            return output;
        }
        catch (ParserConfigurationException e)
        {
            // A parser configuration failure is rethrown unchecked, so callers need no checked
            // handler.
            throw new RuntimeException(e);
        }
    }
}
